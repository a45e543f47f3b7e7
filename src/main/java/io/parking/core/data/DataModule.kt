/*
 * Gives Dagger the app's threading and networking graph. It provides schedulers and executors, one
 * OkHttp client per token kind, each wrapped in a Retrofit of the same name, and services created
 * from the Retrofit whose token their calls need. Clients, Retrofits, the cache and the event
 * provider are singletons, so all services on one name share an interceptor chain and cache.
 * Services, the factory and AuthClient are unscoped and made anew on each injection. Changing
 * which Retrofit a service is built from changes the credentials its requests carry.
 */
package io.parking.core.data

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.http.HttpClientFactory
import com.passportparking.mobile.parkomaha.R
import dagger.Module
import dagger.Provides
import io.parking.core.data.api.AddAuthCodesHeaderInterceptor
import io.parking.core.data.api.AddAuthorizationHeaderInterceptor
import io.parking.core.data.api.AddPCITokenAuthHeaderInterceptor
import io.parking.core.data.api.AuthorizationEventProvider
import io.parking.core.data.api.CheckAuthorizationInterceptor
import io.parking.core.data.api.GlobalHeaderInterceptor
import io.parking.core.data.api.LiveDataCallAdapterFactory
import io.parking.core.data.api.RxAuthorizationEventProvider
import io.parking.core.data.api.SingleCallAdapterFactory
import io.parking.core.data.auth.AuthClient
import io.parking.core.data.auth.AuthService
import io.parking.core.data.auth.BlockingTokenRefresher
import io.parking.core.data.auth.PCITokenRepository
import io.parking.core.data.auth.TokenClient
import io.parking.core.data.auth.TokenRepository
import io.parking.core.data.auth.TokenService
import io.parking.core.data.db.ParkingDb
import io.parking.core.data.termsconditions.TermsAndConditionsRepository
import io.parking.core.data.termsconditions.TermsAndConditionsService
import io.parking.core.data.user.UserRepository
import io.parking.core.data.user.UserService
import io.parking.core.data.usersettings.UserSettingsProvider
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.Cache
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.io.File
import java.util.concurrent.Executors
import javax.inject.Named
import javax.inject.Singleton

/**
 * The data layer's bindings: the HTTP clients of [HttpClientFactory] against the API at
 * R.string.apiUrl, the Retrofit services on them, the token plumbing and the auth client.
 *
 * Four clients, by name: "authorized" (the user's id token, refreshed on 401), "authCodes" (the
 * access token, for the sign-in calls), "pci" (the PCI token, for cards) and "basic" (the token
 * endpoint). Each has a Retrofit of the same name.
 *
 * A class, not an object: with an object module kapt leaves out the factories of @Inject classes here.
 */
@Module
class DataModule {

    /**
     * A singleton, so CheckAuthorizationInterceptor and AuthClient get one instance and see the
     * same authorization events.
     */
    @Provides
    @Singleton
    fun authorizationEventProvider(): AuthorizationEventProvider = RxAuthorizationEventProvider()

    /**
     * Maps the pool's three roles onto RxJava's computation, Android main-thread and IO
     * schedulers.
     */
    @Provides
    @Singleton
    fun schedulerPool(): SchedulerPool = object : SchedulerPool {
        override fun getComputation() = Schedulers.computation()
        override fun getMainThread() = AndroidSchedulers.mainThread()
        override fun getIo() = Schedulers.io()
    }

    @Provides
    @Singleton
    fun appExecutors(): AppExecutors {
        // One Handler on the main looper, captured by the lambda below. That lambda serves as the
        // main-thread Executor by posting each task to the handler.
        val main = Handler(Looper.getMainLooper())
        // The disk executor has a single thread, so disk work runs one task at a time, in the
        // order it was submitted.
        return AppExecutors(Executors.newSingleThreadExecutor()) { main.post(it) }
    }

    /**
     * Unscoped, so the base URL is read from the string resource on each injection.
     */
    @Provides
    @Named("apiUrl")
    fun apiUrl(context: Context): String = context.getString(R.string.apiUrl)

    /**
     * A 10 * 1024 * 1024 = 10,485,760-byte cache in the http folder of the app's cache dir, shared
     * by all four clients.
     */
    @Provides
    @Singleton
    fun cache(context: Context): Cache = Cache(File(context.cacheDir, "http"), 10L * 1024 * 1024)

    @Provides
    fun httpClientFactory() = HttpClientFactory()

    /**
     * The same BlockingTokenRefresher goes to both the header-adding and the checking interceptor,
     * so both use one refresher.
     */
    @Provides
    @Singleton
    @Named("authorized")
    fun authorizedClient(
        factory: HttpClientFactory,
        cache: Cache,
        tokenRepository: TokenRepository,
        tokenClient: TokenClient,
        authEvents: AuthorizationEventProvider,
        refresher: BlockingTokenRefresher
    ): OkHttpClient = factory.createAuthorizedClient(
        cache,
        GlobalHeaderInterceptor(),
        AddAuthorizationHeaderInterceptor(tokenRepository, refresher),
        CheckAuthorizationInterceptor(tokenClient, authEvents, refresher)
    )

    /**
     * Adds the access token from the same TokenRepository, with no refresh or authorization check.
     */
    @Provides
    @Singleton
    @Named("authCodes")
    fun authCodesClient(factory: HttpClientFactory, cache: Cache, tokenRepository: TokenRepository): OkHttpClient =
        factory.createAuthCodesClient(cache, GlobalHeaderInterceptor(), AddAuthCodesHeaderInterceptor(tokenRepository))

    /**
     * The PCI token comes from its own PCITokenRepository, kept apart from the user's tokens.
     */
    @Provides
    @Singleton
    @Named("pci")
    fun pciClient(factory: HttpClientFactory, cache: Cache, tokenRepository: PCITokenRepository): OkHttpClient =
        factory.createPciTokenClient(cache, GlobalHeaderInterceptor(), AddPCITokenAuthHeaderInterceptor(tokenRepository))

    /**
     * Adds only the global headers, with no token.
     */
    @Provides
    @Singleton
    @Named("basic")
    fun basicClient(factory: HttpClientFactory, cache: Cache): OkHttpClient =
        factory.createBasicClient(cache, GlobalHeaderInterceptor())

    /** Services that answer `LiveData<ApiResponse<T>>` or `Single<ApiResponse<T>>`. */
    @Provides
    @Singleton
    @Named("authorized")
    fun authorizedRetrofit(@Named("apiUrl") baseUrl: String, @Named("authorized") client: OkHttpClient): Retrofit =
        apiRetrofit(baseUrl, client)

    @Provides
    @Singleton
    @Named("pci")
    fun pciRetrofit(@Named("apiUrl") baseUrl: String, @Named("pci") client: OkHttpClient): Retrofit =
        apiRetrofit(baseUrl, client)

    @Provides
    @Singleton
    @Named("basic")
    fun basicRetrofit(@Named("apiUrl") baseUrl: String, @Named("basic") client: OkHttpClient): Retrofit =
        apiRetrofit(baseUrl, client)

    /** AuthService's Single and Completable calls fail with retrofit2.HttpException, which AuthClient reads. */
    @Provides
    @Singleton
    @Named("authCodes")
    fun authCodesRetrofit(@Named("apiUrl") baseUrl: String, @Named("authCodes") client: OkHttpClient): Retrofit =
        Retrofit.Builder().baseUrl(baseUrl).client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(LiveDataCallAdapterFactory())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()

    /**
     * Retrofit tries call adapter factories in the order they were added.
     * LiveDataCallAdapterFactory gets the first chance at each return type, and
     * SingleCallAdapterFactory handles the rest.
     */
    private fun apiRetrofit(baseUrl: String, client: OkHttpClient): Retrofit =
        Retrofit.Builder().baseUrl(baseUrl).client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(LiveDataCallAdapterFactory())
            .addCallAdapterFactory(SingleCallAdapterFactory())
            .build()

    /**
     * AuthService uses the authCodes Retrofit, so its calls carry the access token and can use
     * RxJava2's standard adapter.
     */
    @Provides
    fun authService(@Named("authCodes") retrofit: Retrofit): AuthService = retrofit.create(AuthService::class.java)

    @Provides
    fun tokenService(@Named("basic") retrofit: Retrofit): TokenService = retrofit.create(TokenService::class.java)

    /**
     * User and terms calls share the authorized Retrofit, so they carry the id token and are
     * refreshed on a 401.
     */
    @Provides
    fun userService(@Named("authorized") retrofit: Retrofit): UserService = retrofit.create(UserService::class.java)

    @Provides
    fun termsService(@Named("authorized") retrofit: Retrofit): TermsAndConditionsService =
        retrofit.create(TermsAndConditionsService::class.java)

    /**
     * App version checks run on the basic Retrofit, without any token.
     */
    @Provides
    fun appVersionService(@Named("basic") retrofit: Retrofit): io.parking.core.data.version.AppVersionService =
        retrofit.create(io.parking.core.data.version.AppVersionService::class.java)

    /**
     * Unscoped, so each injection point gets its own AuthClient built from these dependencies.
     */
    @Provides
    fun authClient(
        schedulerPool: SchedulerPool,
        authService: AuthService,
        tokenClient: TokenClient,
        parkingDb: ParkingDb,
        appExecutors: AppExecutors,
        authEvents: AuthorizationEventProvider,
        userRepository: UserRepository,
        userSettingsProvider: UserSettingsProvider,
        termsRepository: TermsAndConditionsRepository
    ) = AuthClient(
        schedulerPool, authService, tokenClient, parkingDb, appExecutors, authEvents,
        userRepository, userSettingsProvider, termsRepository
    )
}

/*
 * Builds four OkHttpClient variants that differ only in which authentication header interceptor
 * they carry. Every variant shares the caller's cache, a 10-second connect timeout and a 30-second
 * read timeout. Each variant starts with the global header interceptor and ends with a freshly
 * created error-logging interceptor. OkHttp runs application interceptors in the order they are
 * added, so requests gain the global headers first, then any auth header, and the error logger
 * sits innermost, closest to the network. The factory keeps no state, so each call returns a new,
 * independent client.
 */
package app.http

import io.parking.core.data.api.AddAuthCodesHeaderInterceptor
import io.parking.core.data.api.AddAuthorizationHeaderInterceptor
import io.parking.core.data.api.AddErrorLoggingInterceptor
import io.parking.core.data.api.AddPCITokenAuthHeaderInterceptor
import io.parking.core.data.api.CheckAuthorizationInterceptor
import io.parking.core.data.api.GlobalHeaderInterceptor
import okhttp3.Cache
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

class HttpClientFactory {
  fun createAuthorizedClient(
    cache: Cache,
    globalHeaderInterceptor: GlobalHeaderInterceptor,
    addAuthorizationHeaderInterceptor: AddAuthorizationHeaderInterceptor,
    authorizationInterceptor: CheckAuthorizationInterceptor
  ): OkHttpClient {
    // The authorization header is added before CheckAuthorizationInterceptor, so that interceptor
    // sees requests that already carry the header and sees responses before the two header
    // interceptors do.
    return OkHttpClient.Builder()
      .addInterceptor(globalHeaderInterceptor)
      .addInterceptor(addAuthorizationHeaderInterceptor)
      .addInterceptor(authorizationInterceptor)
      .addInterceptor(AddErrorLoggingInterceptor())
      .apply {
        cache(cache)
        // The connect timeout (10 s) bounds only socket setup, while the read timeout (30 s)
        // bounds each wait for response data.
        connectTimeout(10, TimeUnit.SECONDS)
        readTimeout(30, TimeUnit.SECONDS)
      }
      .build()
  }

  fun createAuthCodesClient(
    cache: Cache,
    globalHeaderInterceptor: GlobalHeaderInterceptor,
    addAuthCodesHeaderInterceptor: AddAuthCodesHeaderInterceptor
  ): OkHttpClient {
    return OkHttpClient.Builder()
      .addInterceptor(globalHeaderInterceptor)
      .addInterceptor(addAuthCodesHeaderInterceptor)
      .addInterceptor(AddErrorLoggingInterceptor())
      .apply {
        cache(cache)
        connectTimeout(10, TimeUnit.SECONDS)
        readTimeout(30, TimeUnit.SECONDS)
      }
      .build()
  }

  fun createPciTokenClient(
    cache: Cache,
    globalHeaderInterceptor: GlobalHeaderInterceptor,
    addPCITokenAuthHeaderInterceptor: AddPCITokenAuthHeaderInterceptor
  ): OkHttpClient {
    return OkHttpClient.Builder()
      .addInterceptor(globalHeaderInterceptor)
      .addInterceptor(addPCITokenAuthHeaderInterceptor)
      .addInterceptor(AddErrorLoggingInterceptor())
      .apply {
        cache(cache)
        connectTimeout(10, TimeUnit.SECONDS)
        readTimeout(30, TimeUnit.SECONDS)
      }
      .build()
  }

  fun createBasicClient(
    cache: Cache,
    globalHeaderInterceptor: GlobalHeaderInterceptor
  ): OkHttpClient {
    // This client adds no auth header, so requests carry only the global headers.
    return OkHttpClient.Builder()
      .addInterceptor(globalHeaderInterceptor)
      .addInterceptor(AddErrorLoggingInterceptor())
      .apply {
        cache(cache)
        connectTimeout(10, TimeUnit.SECONDS)
        readTimeout(30, TimeUnit.SECONDS)
      }
      .build()
  }
}

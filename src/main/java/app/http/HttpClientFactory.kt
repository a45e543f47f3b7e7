package app.http

import io.parking.core.data.api.AddAuthCodesHeaderInterceptor
import io.parking.core.data.api.AddAuthorizationHeaderInterceptor
import io.parking.core.data.api.AddErrorLoggingInterceptor
import io.parking.core.data.api.AddPCITokenAuthHeaderInterceptor
import io.parking.core.data.api.CheckAuthorizationInterceptor
import io.parking.core.data.api.GlobalHeaderInterceptor
import kg.c_2
import kg.z_2
import java.util.concurrent.TimeUnit

/**
 * Every client here adds the global header interceptor first and the error logging interceptor
 * last, with per-client auth interceptors in between.
 */
class HttpClientFactory {
  fun createAuthorizedClient(
    cache: c_2,
    globalHeaderInterceptor: GlobalHeaderInterceptor,
    addAuthorizationHeaderInterceptor: AddAuthorizationHeaderInterceptor,
    authorizationInterceptor: CheckAuthorizationInterceptor
  ): z_2 {
    return z_2.a_2()
      .a(globalHeaderInterceptor)
      .a(addAuthorizationHeaderInterceptor)
      .a(authorizationInterceptor)
      .a(AddErrorLoggingInterceptor())
      .apply {
        // All four clients share the same cache and the same 10 and 30 second values, so a change
        // here should usually be mirrored in the other factories.
        c(cache)
        d(10, TimeUnit.SECONDS)
        K(30, TimeUnit.SECONDS)
      }
      .b()
  }

  fun createAuthCodesClient(
    cache: c_2,
    globalHeaderInterceptor: GlobalHeaderInterceptor,
    addAuthCodesHeaderInterceptor: AddAuthCodesHeaderInterceptor
  ): z_2 {
    return z_2.a_2()
      .a(globalHeaderInterceptor)
      .a(addAuthCodesHeaderInterceptor)
      .a(AddErrorLoggingInterceptor())
      .apply {
        c(cache)
        d(10, TimeUnit.SECONDS)
        K(30, TimeUnit.SECONDS)
      }
      .b()
  }

  fun createPciTokenClient(
    cache: c_2,
    globalHeaderInterceptor: GlobalHeaderInterceptor,
    addPCITokenAuthHeaderInterceptor: AddPCITokenAuthHeaderInterceptor
  ): z_2 {
    return z_2.a_2()
      .a(globalHeaderInterceptor)
      .a(addPCITokenAuthHeaderInterceptor)
      .a(AddErrorLoggingInterceptor())
      .apply {
        c(cache)
        d(10, TimeUnit.SECONDS)
        K(30, TimeUnit.SECONDS)
      }
      .b()
  }

  fun createBasicClient(
    cache: c_2,
    globalHeaderInterceptor: GlobalHeaderInterceptor
  ): z_2 {
    return z_2.a_2()
      .a(globalHeaderInterceptor)
      .a(AddErrorLoggingInterceptor())
      .apply {
        c(cache)
        d(10, TimeUnit.SECONDS)
        K(30, TimeUnit.SECONDS)
      }
      .b()
  }
}

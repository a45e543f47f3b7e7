/*
 * Builders that copy a request, adding a locale query parameter or a User-Agent header.
 */
@file:JvmName("GlobalHeaderInterceptorKt")

package io.parking.core.data.api

import locale.LocaleManager
import okhttp3.Request

internal fun attachLocaleParameter(request: Request): Request.Builder = request.newBuilder().url(request.url().newBuilder().addQueryParameter("locale", LocaleManager.getCurrentLocale()).build())

/**
 * Uses a fixed fallback when the http.agent property is unset.
 */
internal fun attachUserAgent(request: Request): Request.Builder =
    request.newBuilder()
        .addHeader("User-Agent", System.getProperty("http.agent") ?: "PP Android V2")

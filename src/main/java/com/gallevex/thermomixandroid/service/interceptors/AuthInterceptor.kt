/*
 * Adds a bearer Authorization header to each request, using the auth token LayoutUtils reads from
 * the private "prefs" store on every request, so a token saved after the client is built is still
 * sent.
 */
package com.gallevex.thermomixandroid.service.interceptors

import android.content.Context
import android.content.SharedPreferences

import com.gallevex.thermomixandroid.common.LayoutUtils

import okhttp3.Interceptor
import okhttp3.Response

class AuthInterceptor(context: Context) : Interceptor {

    private val preferences: SharedPreferences = context.getSharedPreferences("prefs", Context.MODE_PRIVATE)
    private val layoutUtils: LayoutUtils = LayoutUtils()

    override fun intercept(chain: Interceptor.Chain): Response {
        val requestBuilder = chain.request().newBuilder()

        val token = layoutUtils.getAuthToken(preferences)
        // With no token saved the request goes out unchanged.
        if (!token.isNullOrEmpty())
            requestBuilder.addHeader("Authorization", "Bearer $token")

        return chain.proceed(requestBuilder.build())
    }
}

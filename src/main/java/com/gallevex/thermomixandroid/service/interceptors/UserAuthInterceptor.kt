/*
 * Does the same for UserAPIService with the user token: each request gets "Bearer <token>" from
 * LayoutUtils.getUserToken on the "prefs" store, read afresh per request.
 */
package com.gallevex.thermomixandroid.service.interceptors

import android.content.Context
import android.content.SharedPreferences

import com.gallevex.thermomixandroid.common.LayoutUtils

import okhttp3.Interceptor
import okhttp3.Response

class UserAuthInterceptor(context: Context) : Interceptor {

    private val preferences: SharedPreferences = context.getSharedPreferences("prefs", Context.MODE_PRIVATE)
    private val layoutUtils: LayoutUtils = LayoutUtils()

    override fun intercept(chain: Interceptor.Chain): Response {
        val requestBuilder = chain.request().newBuilder()

        val token = layoutUtils.getUserToken(preferences)
        // A null or empty token leaves the header off rather than sending a bare "Bearer ".
        if (!token.isNullOrEmpty())
            requestBuilder.addHeader("Authorization", "Bearer $token")

        return chain.proceed(requestBuilder.build())
    }
}

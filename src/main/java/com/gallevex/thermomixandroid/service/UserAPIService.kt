/*
 * Builds a second Retrofit client for Endpoints whose requests carry the member token from
 * UserAuthInterceptor instead of the auth token. Like APIService, it builds the client once per
 * instance on the first getAPIService call and reuses it afterwards; unlike it, the logger records
 * full bodies, with only the Authorization header hidden.
 */
package com.gallevex.thermomixandroid.service

import android.content.Context

import com.gallevex.thermomixandroid.service.interceptors.UserAuthInterceptor
import com.google.gson.GsonBuilder

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class UserAPIService {

    /**
     * Null until getClient first runs; the context passed on that call is the one the interceptor
     * keeps.
     */
    private var retrofit: Retrofit? = null

    // The "api.url" system property points the app at another server, such as the local stand-in.
    private val apiProduction = System.getProperty("api.url", "https://www.cooking-api.example/wp-json/")

    private fun getClient(context: Context): Retrofit? {
        if (retrofit == null) {
            val interceptor = HttpLoggingInterceptor()
            interceptor.level = HttpLoggingInterceptor.Level.BODY
            // Keep the bearer token out of the log.
            interceptor.redactHeader("Authorization")
            val gson = GsonBuilder()
                .setLenient()
                .create()
            // Add an Interceptor to the OkHttpClient.
            val client = OkHttpClient.Builder()
                .readTimeout(1, TimeUnit.HOURS)
                .connectTimeout(1, TimeUnit.HOURS)
                .addNetworkInterceptor(interceptor)
                .addInterceptor(UserAuthInterceptor(context))
                .build()

            retrofit = Retrofit.Builder()
                .baseUrl(apiProduction)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(client)
                .build()
        }
        return retrofit
    }

    fun getAPIService(context: Context): Endpoints {
        // The !! holds because getClient assigns retrofit before returning it.
        return this.getClient(context)!!.create(Endpoints::class.java)
    }

}

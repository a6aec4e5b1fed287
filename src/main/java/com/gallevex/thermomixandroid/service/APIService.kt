/*
 * Builds the Retrofit client behind Endpoints and hands out an implementation of it. getAPIService
 * calls getClient, which on first use creates an OkHttpClient with header-level logging and, when
 * header is true, AuthInterceptor, then wraps it in Retrofit with a lenient Gson converter. The
 * Retrofit is cached in the instance, so context and header only take effect on the first call for
 * a given APIService.
 */
package com.gallevex.thermomixandroid.service

import android.content.Context

import com.gallevex.thermomixandroid.service.interceptors.AuthInterceptor
import com.google.gson.GsonBuilder

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class APIService {

    // The "api.url" system property points the app at another server, such as the local stand-in.
    private val apiProduction = System.getProperty("api.url", "https://www.cooking-api.example/wp-json/")

    /**
     * Null until the first getClient call, then reused by every later call on this instance.
     */
    private var retrofit: Retrofit? = null

    private fun getClient(context: Context, header: Boolean): Retrofit? {
        if (retrofit == null) {
            val interceptor = HttpLoggingInterceptor()
            // Headers only: the bodies carry passwords and tokens.
            interceptor.level = HttpLoggingInterceptor.Level.HEADERS
            // Keep the bearer token out of the log.
            interceptor.redactHeader("Authorization")
            val gson = GsonBuilder()
                .setLenient()
                .create()
            // Add an Interceptor to the OkHttpClient.
            val client = if (header){
                // Application interceptors run before network ones, so the logger sees the
                // Authorization header that AuthInterceptor adds, which is why that header is
                // redacted.
                OkHttpClient.Builder()
                    .readTimeout(1, TimeUnit.HOURS)
                    .connectTimeout(1, TimeUnit.HOURS)
                    .addNetworkInterceptor(interceptor)
                    .addInterceptor(AuthInterceptor(context))
                    .build()
            }else{
                OkHttpClient.Builder()
                    .readTimeout(1, TimeUnit.HOURS)
                    .connectTimeout(1, TimeUnit.HOURS)
                    .addNetworkInterceptor(interceptor)
                    .build()
            }


            retrofit = Retrofit.Builder()
                .baseUrl(apiProduction)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(client)
                .build()
        }
        return retrofit
    }

    fun getAPIService(context: Context, header: Boolean = true): Endpoints {
        return this.getClient(context, header)!!.create(Endpoints::class.java)
    }

}

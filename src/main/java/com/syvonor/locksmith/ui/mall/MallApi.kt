/*
 * Builds the Retrofit service for the mall endpoints once, on first access, with OkHttp timeouts
 * and the shared Gson from ApiClient.
 */
package com.syvonor.locksmith.ui.mall

import com.syvonor.locksmith.core.ApiClient
import com.syvonor.locksmith.core.Session
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object MallApi {
    val service: MallApiService by lazy {
        val client = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                val req = chain.request().newBuilder()
                    .header("Content-Type", "application/json")
                // The token is read on every request, so a later login still adds the header; a
                // null or empty token sends none.
                Session.token?.takeIf { it.isNotEmpty() }?.let { req.header("Authorization", "Bearer $it") }
                chain.proceed(req.build())
            }
            .build()
        // The base URL is read only once; trailing slashes are cut down to one, because Retrofit
        // needs the base to end with '/'.
        Retrofit.Builder()
            .baseUrl(Session.baseUrl.trimEnd('/') + "/")
            .client(client)
            .addConverterFactory(GsonConverterFactory.create(ApiClient.gson))
            .build()
            .create(MallApiService::class.java)
    }
}

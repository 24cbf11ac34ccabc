/*
 * Provides one cached Retrofit ApiService over a shared OkHttpClient whose interceptor adds the
 * current Session token to each request, plus a wrapper that turns thrown exceptions into error
 * responses. The service getter rebuilds only when the normalized base URL differs from the one it
 * was built for.
 */
package com.syvonor.locksmith.core

import com.google.gson.Gson
import com.syvonor.locksmith.model.ApiResponse
import java.util.concurrent.TimeUnit
import kotlin.coroutines.cancellation.CancellationException
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * 统一的 Retrofit 入口：基于 [Session.baseUrl]，每个请求带 Bearer token（与 MallApi 相同）。
 * baseUrl 变更后下次取 [service] 时重建。
 */
object ApiClient {
    val gson: Gson = Gson()

    private val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                val req = chain.request().newBuilder()
                // The token is read on each request, not when the client is built, so login or
                // logout needs no rebuild; a null or empty token sends no header.
                Session.token?.takeIf { it.isNotEmpty() }?.let { req.header("Authorization", "Bearer $it") }
                chain.proceed(req.build())
            }
            .build()
    }

    private var builtFor: String? = null
    private var built: ApiService? = null

    val service: ApiService
        @Synchronized get() {
            val base = Session.baseUrl.trimEnd('/') + "/"
            built?.takeIf { builtFor == base }?.let { return it }
            return Retrofit.Builder()
                .baseUrl(base)
                .client(http)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()
                .create(ApiService::class.java)
                .also { built = it; builtFor = base }
        }

    /** 执行一次调用；网络或解析失败不抛出，返回 code = -1 与原因。 */
    suspend fun <T> safe(block: suspend () -> ApiResponse<T>): ApiResponse<T> = try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        ApiResponse(code = -1, message = "网络异常：${e.message ?: e.javaClass.simpleName}")
    }
}

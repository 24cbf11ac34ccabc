/*
 * Declares the supplier-mall HTTP endpoints as suspend Retrofit calls, each returning an
 * ApiResponse. Paths are relative to the base URL that MallApi sets. The calls cover banners,
 * after-sale listing, applying, detail and withdrawal, and order ledger and shipping.
 */
package com.syvonor.locksmith.ui.mall

import com.syvonor.locksmith.model.ApiResponse
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface MallApiService {

    // ===== 轮播条 =====
    @GET("api/supplier-mall/banners")
    suspend fun banners(): ApiResponse<MallBannerList>

    // ===== 售后 =====
    @GET("api/supplier-mall/after-sales")
    suspend fun afterSales(
        @Query("status") status: Int? = null,
        @Query("page") page: Int = 1,
        @Query("pageSize") pageSize: Int = 20
    ): ApiResponse<MallAfterSaleList>

    /** 申请售后 */
    @POST("api/supplier-mall/after-sales")
    suspend fun applyAfterSale(@Body body: Map<String, @JvmSuppressWildcards Any>): ApiResponse<MallAfterSale>

    @GET("api/supplier-mall/after-sales/{id}")
    suspend fun afterSale(@Path("id") id: Long): ApiResponse<MallAfterSale>

    // ===== 订单 =====
    @POST("api/supplier-mall/orders/{id}/ledger")
    suspend fun createLedger(@Path("id") id: Long): ApiResponse<Any>

    /**
     * The reply is typed ApiResponse<Any>, so callers get no typed order data back.
     */
    @POST("api/supplier-mall/orders/{id}/ship")
    suspend fun shipOrder(@Path("id") id: Long): ApiResponse<Any>

    /**
     * Pages start at 1 with 20 rows by default, the same as afterSales.
     */
    @GET("api/supplier-mall/ledger")
    suspend fun ledger(
        @Query("page") page: Int = 1,
        @Query("pageSize") pageSize: Int = 20
    ): ApiResponse<MallLedgerList>

    // ===== 售后 · 撤回 =====
    @POST("api/supplier-mall/after-sales/{id}/withdraw")
    suspend fun withdrawAfterSale(@Path("id") id: Long): ApiResponse<Any>
}

/*
 * Declares the Retrofit endpoint contract the locksmith client uses for its backend: account login
 * and registration, order dispatch and handling, wallet and recharge, audit uploads, short-video
 * tasks, avatar and pledge, and the supplier mall. Retrofit generates the implementation at
 * runtime. Every method is a suspend function, so it must be called from a coroutine; it returns
 * the decoded ApiResponse envelope directly, and a non-2xx HTTP reply surfaces as an HttpException
 * instead of a value. Paths carry no leading slash, so they resolve relative to the base URL and
 * keep any path segment it already has. Most request bodies are string-keyed maps, so field names
 * are chosen by callers and not checked here.
 */
package com.syvonor.locksmith.core

import com.google.gson.JsonObject
import com.syvonor.locksmith.model.AcceptData
import com.syvonor.locksmith.model.ApiResponse
import com.syvonor.locksmith.model.AuditStatus
import com.syvonor.locksmith.model.AuditUploadData
import com.syvonor.locksmith.model.CertStatusData
import com.syvonor.locksmith.model.ContributionData
import com.syvonor.locksmith.model.DialData
import com.syvonor.locksmith.model.DistrictData
import com.syvonor.locksmith.model.DistrictItem
import com.syvonor.locksmith.model.H5RegeoData
import com.syvonor.locksmith.model.IncentiveData
import com.syvonor.locksmith.model.LedgerData
import com.syvonor.locksmith.model.LocksmithInfo
import com.syvonor.locksmith.model.LoginData
import com.syvonor.locksmith.model.MallAddressList
import com.syvonor.locksmith.model.MallCartList
import com.syvonor.locksmith.model.MallCategoryList
import com.syvonor.locksmith.model.MallEntryData
import com.syvonor.locksmith.model.MallOrder
import com.syvonor.locksmith.model.MallOrderCreateResult
import com.syvonor.locksmith.model.MallOrderList
import com.syvonor.locksmith.model.MallProduct
import com.syvonor.locksmith.model.MallProductList
import com.syvonor.locksmith.model.MallShopList
import com.syvonor.locksmith.model.MallShopPriceResult
import com.syvonor.locksmith.model.MembershipData
import com.syvonor.locksmith.model.MyBindingsData
import com.syvonor.locksmith.model.MyOrdersData
import com.syvonor.locksmith.model.OrderDetail
import com.syvonor.locksmith.model.OrderStateData
import com.syvonor.locksmith.model.PayQualificationData
import com.syvonor.locksmith.model.PendingOrdersData
import com.syvonor.locksmith.model.PushConfigData
import com.syvonor.locksmith.model.RechargeOrder
import com.syvonor.locksmith.model.RechargeOrderCreate
import com.syvonor.locksmith.model.RechargeOrdersData
import com.syvonor.locksmith.model.Stats
import com.syvonor.locksmith.model.Sv2ComposeResult
import com.syvonor.locksmith.model.Sv2HqList
import com.syvonor.locksmith.model.Sv2Job
import com.syvonor.locksmith.model.Sv2JobList
import com.syvonor.locksmith.model.Sv2LockState
import com.syvonor.locksmith.model.Sv2LockUpload
import com.syvonor.locksmith.model.Sv2Script
import com.syvonor.locksmith.model.SvAudioUpload
import com.syvonor.locksmith.model.SvClaimData
import com.syvonor.locksmith.model.SvCommitData
import com.syvonor.locksmith.model.SvHqAvailable
import com.syvonor.locksmith.model.SvHqComposeData
import com.syvonor.locksmith.model.SvHqJobList
import com.syvonor.locksmith.model.SvHqJobStatus
import com.syvonor.locksmith.model.SvImageUpload
import com.syvonor.locksmith.model.SvMaterialData
import com.syvonor.locksmith.model.SvPublishDay
import com.syvonor.locksmith.model.SvPublishList
import com.syvonor.locksmith.model.SvPublishPack
import com.syvonor.locksmith.model.SvPushState
import com.syvonor.locksmith.model.SvRenderStatus
import com.syvonor.locksmith.model.SvTaskList
import com.syvonor.locksmith.model.SvTodayData
import com.syvonor.locksmith.model.TransactionsData
import com.syvonor.locksmith.model.WalletSummary
import com.syvonor.locksmith.model.WorkStatusData
import okhttp3.MultipartBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * 开锁师傅 API 接口。
 * 路径全部带 api/ 前缀。
 */
interface ApiService {

    // ── 登录 ──
    @POST("api/auth/locksmith-login")
    suspend fun locksmithLogin(@Body body: Map<String, @JvmSuppressWildcards String>): ApiResponse<LoginData>

    // ── 注册 ──
    @POST("api/auth/locksmith-register")
    suspend fun locksmithRegister(@Body body: Map<String, @JvmSuppressWildcards String>): ApiResponse<LoginData>

    // ── 逆地理编码（H5 接口）──
    @POST("api/h5/regeo")
    suspend fun regeo(@Body body: Map<String, @JvmSuppressWildcards Any?>): ApiResponse<H5RegeoData>

    // ── 密码登录 ──
    @POST("api/auth/locksmith-password-login")
    suspend fun locksmithPasswordLogin(@Body body: Map<String, @JvmSuppressWildcards String>): ApiResponse<LoginData>

    // ── 设置 / 重置密码 ──
    @POST("api/auth/locksmith-set-password")
    suspend fun setPassword(@Body body: Map<String, @JvmSuppressWildcards String>): ApiResponse<Any?>

    // ── 注销账号 ──
    @POST("api/auth/locksmith-deactivate")
    suspend fun locksmithDeactivate(@Body body: Map<String, @JvmSuppressWildcards String>): ApiResponse<Any?>

    // ── 上报位置 ──
    @POST("api/locksmith-order/report-location")
    suspend fun reportLocation(@Body body: Map<String, @JvmSuppressWildcards Any?>): ApiResponse<DistrictData>

    // ── 工作状态：上班/下班 ──
    @PUT("api/locksmith/work-status")
    suspend fun updateWorkStatus(@Body body: Map<String, @JvmSuppressWildcards String>): ApiResponse<WorkStatusData>

    /**
     * GET on the same path that updateWorkStatus writes with PUT. Both decode into WorkStatusData,
     * so a screen can render the reply of either call with one model.
     */
    @GET("api/locksmith/work-status")
    suspend fun workStatus(): ApiResponse<WorkStatusData>

    // ── 待接订单 ──
    @GET("api/locksmith-order/pending")
    suspend fun pendingOrders(): ApiResponse<PendingOrdersData>

    // ── 我的订单：按 status 筛选 ──
    @GET("api/locksmith-order/mine")
    suspend fun myOrders(
        @Query("status") status: String,
        @Query("page") page: Int = 1,
        @Query("pageSize") pageSize: Int = 20,
    ): ApiResponse<MyOrdersData>

    /**
     * The Long id is substituted into the path: orderDetail(42) requests
     * api/locksmith-order/detail/42.
     */
    @GET("api/locksmith-order/detail/{id}")
    suspend fun orderDetail(@Path("id") id: Long): ApiResponse<OrderDetail>

    // ── 师傅信息 ──
    @GET("api/locksmith/info")
    suspend fun locksmithInfo(): ApiResponse<LocksmithInfo>

    // ── 认证状态 / 激励 / 收款资质 ──
    @GET("api/locksmith/cert-status")
    suspend fun certStatus(): ApiResponse<CertStatusData>

    /**
     * A parameterless GET decoded into IncentiveData. It is a separate request from certStatus and
     * paymentQualification, so each can be refreshed on its own.
     */
    @GET("api/locksmith/incentive")
    suspend fun incentive(): ApiResponse<IncentiveData>

    /**
     * Decoded into PayQualificationData, its own model, so payment eligibility can be read without
     * reloading certification data.
     */
    @GET("api/locksmith/payment-qualification")
    suspend fun paymentQualification(): ApiResponse<PayQualificationData>

    // ── 服务区域 ──
    @GET("api/locksmith-order/my-district")
    suspend fun myDistrict(): ApiResponse<DistrictData>

    /**
     * Both query values are non-null and required, so every call sends both. For example,
     * districts(2, "p1") sends ?level=2&parent=p1.
     */
    @GET("api/locksmith-order/districts")
    suspend fun districts(
        @Query("level") level: Int,
        @Query("parent") parent: String,
    ): ApiResponse<List<DistrictItem>>

    /**
     * Returns DistrictData, the same model as myDistrict and reportLocation, so the confirmed area
     * can replace the one already shown.
     */
    @POST("api/locksmith-order/confirm-district")
    suspend fun confirmDistrict(@Body body: Map<String, @JvmSuppressWildcards String>): ApiResponse<DistrictData>

    // ── 接单 ──
    @POST("api/locksmith-order/accept/{id}")
    suspend fun acceptOrder(@Path("id") id: Long): ApiResponse<AcceptData>

    // ── 我已到达；拨打客户电话 ──
    @POST("api/locksmith-order/arrive/{id}")
    suspend fun arriveOrder(@Path("id") id: Long): ApiResponse<Any?>

    /**
     * Unlike arriveOrder, whose payload is untyped, this call decodes a DialData for the caller to
     * act on.
     */
    @POST("api/locksmith-order/dial/{id}")
    suspend fun dialCustomer(@Path("id") id: Long): ApiResponse<DialData>

    // ── 完工 ──
    @POST("api/locksmith-order/complete/{id}")
    suspend fun completeOrder(
        @Path("id") id: Long,
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): ApiResponse<Any?>

    // ── 拒单 ──
    @POST("api/locksmith-order/reject/{id}")
    suspend fun rejectOrder(@Path("id") id: Long): ApiResponse<Any?>

    // ── 取消订单 ──
    @POST("api/locksmith-order/cancel/{id}")
    suspend fun cancelOrder(
        @Path("id") id: Long,
        @Body body: Map<String, @JvmSuppressWildcards String>,
    ): ApiResponse<Any?>

    // ── 订单消息推送 ──
    // 注册 push token + 拉取厂商推送配置
    @POST("api/locksmith-order/push-token")
    suspend fun registerPushToken(@Body body: Map<String, @JvmSuppressWildcards String>): ApiResponse<Any?>

    /**
     * vendor is a required query value. Each call asks for one vendor's configuration, for example
     * ?vendor=x.
     */
    @GET("api/locksmith-order/push-config")
    suspend fun pushConfig(@Query("vendor") vendor: String): ApiResponse<PushConfigData>

    // ── 订单状态 ──
    @GET("api/locksmith-order/order-state/{id}")
    suspend fun orderState(@Path("id") id: Long): ApiResponse<OrderStateData>

    // ── 钱包 ──
    @GET("api/locksmith-wallet/stats")
    suspend fun walletStats(): ApiResponse<Stats>

    // ── 钱包流水 ──
    @GET("api/locksmith-wallet/ledger")
    suspend fun walletLedger(
        @Query("page") page: Int = 1,
        @Query("pageSize") pageSize: Int = 20,
    ): ApiResponse<LedgerData>

    /**
     * Pages with page and size, not pageSize as walletLedger does. transactions(2) sends
     * page=2&size=20.
     */
    @GET("api/locksmith-wallet/transactions")
    suspend fun transactions(
        @Query("page") page: Int = 1,
        @Query("size") size: Int = 20,
    ): ApiResponse<TransactionsData>

    /**
     * A parameterless read into WalletSummary, a different model from walletStats' Stats, so the
     * two are decoded independently.
     */
    @GET("api/locksmith-wallet/summary")
    suspend fun walletSummary(): ApiResponse<WalletSummary>

    // ── 会员 ──
    @GET("api/locksmith-wallet/membership")
    suspend fun membership(): ApiResponse<MembershipData>

    // ── 充值单 ──
    @POST("api/locksmith-wallet/recharge-orders")
    suspend fun createRechargeOrder(@Body body: Map<String, @JvmSuppressWildcards Any?>): ApiResponse<RechargeOrderCreate>

    /**
     * Shares its path with createRechargeOrder: GET lists and POST creates. Paging uses page and
     * size, so the defaults send page=1&size=20.
     */
    @GET("api/locksmith-wallet/recharge-orders")
    suspend fun rechargeOrders(
        @Query("page") page: Int = 1,
        @Query("size") size: Int = 20,
    ): ApiResponse<RechargeOrdersData>

    /**
     * orderNo is a String path value and is URL-encoded before substitution, so characters such as
     * / are escaped rather than splitting the path.
     */
    @GET("api/locksmith-wallet/recharge-orders/{orderNo}")
    suspend fun rechargeOrderDetail(@Path("orderNo") orderNo: String): ApiResponse<RechargeOrder>

    // ── 贡献 ──
    @GET("api/locksmith/contribution")
    suspend fun contribution(): ApiResponse<ContributionData>

    // ── 审核 ──
    @GET("api/audit/status/{id}")
    suspend fun auditStatus(@Path("id") id: Long): ApiResponse<AuditStatus>

    /**
     * Each MultipartBody.Part in the list becomes its own part with its own name and headers.
     * Callers build the parts, for example with MultipartBody.Part.createFormData, before calling.
     */
    @Multipart
    @POST("api/audit/upload")
    suspend fun uploadAuditDocs(@Part parts: List<MultipartBody.Part>): ApiResponse<AuditUploadData>

    /**
     * A plain JSON body, not multipart, and every value must be a String.
     */
    @POST("api/audit/submit")
    suspend fun submitAudit(@Body body: Map<String, @JvmSuppressWildcards String>): ApiResponse<Any?>

    // ── 短视频素材 ──
    @GET("api/shortvideo/material")
    suspend fun svMaterial(): ApiResponse<SvMaterialData>

    @Multipart
    @POST("api/shortvideo/material/audio")
    suspend fun svUploadAudio(@Part file: MultipartBody.Part): ApiResponse<SvAudioUpload>

    /**
     * Same form as svUploadAudio, but posted to the image path and decoded as SvImageUpload.
     */
    @Multipart
    @POST("api/shortvideo/material/image")
    suspend fun svUploadImage(@Part file: MultipartBody.Part): ApiResponse<SvImageUpload>

    /**
     * Every body value must be a Long, so values go out as JSON numbers. Any other value type
     * would need a different map type on this signature.
     */
    @POST("api/shortvideo/material/commit")
    suspend fun svCommit(@Body body: Map<String, @JvmSuppressWildcards Long>): ApiResponse<SvCommitData>

    /**
     * A POST with no request body. Only the path is sent.
     */
    @POST("api/shortvideo/task/claim")
    suspend fun svClaim(): ApiResponse<SvClaimData>

    // ── 今日任务 ──
    @GET("api/shortvideo/task/today")
    suspend fun svToday(): ApiResponse<SvTodayData>

    /**
     * This POST and the GET below share one path and both return SvRenderStatus. A caller can
     * therefore read the same model after starting a render and on each later check.
     */
    @POST("api/shortvideo/task/{id}/render")
    suspend fun svRender(@Path("id") id: Long): ApiResponse<SvRenderStatus>

    /**
     * A GET to the same path as svRender, so it can be polled without sending the POST again.
     */
    @GET("api/shortvideo/task/{id}/render")
    suspend fun svRenderStatus(@Path("id") id: Long): ApiResponse<SvRenderStatus>

    // ── 任务列表 ──
    @GET("api/shortvideo/tasks")
    suspend fun svTasks(
        @Query("limit") limit: Int = 20,
        @Query("offset") offset: Int = 0,
    ): ApiResponse<SvTaskList>

    // ── 释放任务 ──
    @POST("api/shortvideo/task/{id}/release")
    suspend fun svRelease(@Path("id") id: Long): ApiResponse<Any?>

    // ── 发视频 ──
    @GET("api/shortvideo/publish/today")
    suspend fun svPublishToday(): ApiResponse<SvPublishDay>

    /**
     * The id goes into the path: svPublishPack(7) requests api/shortvideo/publish/7/pack.
     */
    @GET("api/shortvideo/publish/{id}/pack")
    suspend fun svPublishPack(@Path("id") id: Long): ApiResponse<SvPublishPack>

    /**
     * confirm and skip take the same id and string-map body and differ only in the last path
     * segment. The caller chooses the outcome by which method it calls.
     */
    @POST("api/shortvideo/publish/{id}/confirm")
    suspend fun svPublishConfirm(
        @Path("id") id: Long,
        @Body body: Map<String, @JvmSuppressWildcards String>,
    ): ApiResponse<Any?>

    /**
     * The body is required even when there is nothing to add; pass an empty map in that case.
     */
    @POST("api/shortvideo/publish/{id}/skip")
    suspend fun svPublishSkip(
        @Path("id") id: Long,
        @Body body: Map<String, @JvmSuppressWildcards String>,
    ): ApiResponse<Any?>

    /**
     * Uses limit/offset paging rather than page numbers. The defaults send limit=20&offset=0, and
     * the next page of 20 would be offset = 20.
     */
    @GET("api/shortvideo/publish/list")
    suspend fun svPublishList(
        @Query("limit") limit: Int = 20,
        @Query("offset") offset: Int = 0,
    ): ApiResponse<SvPublishList>

    // ── 短视频推送开关 ──
    @GET("api/locksmith/sv-push")
    suspend fun getSvPush(): ApiResponse<SvPushState>

    /**
     * Body values are Booleans. The reply is an SvPushState, the same model getSvPush returns, so
     * the shown state can be replaced from it directly.
     */
    @POST("api/locksmith/sv-push")
    suspend fun setSvPush(@Body body: Map<String, @JvmSuppressWildcards Boolean>): ApiResponse<SvPushState>

    // ── HQ 成片合成 ──
    @POST("api/shortvideo/hq/compose")
    suspend fun svHqCompose(@Body body: Map<String, @JvmSuppressWildcards Long>): ApiResponse<SvHqComposeData>

    /**
     * Returns SvHqJobStatus for one job id, while svHqCompose and svHqRetry both reply with
     * SvHqComposeData.
     */
    @GET("api/shortvideo/hq/job/{id}")
    suspend fun svHqJob(@Path("id") id: Long): ApiResponse<SvHqJobStatus>

    /**
     * Limit/offset paging. The defaults send limit=20&offset=0.
     */
    @GET("api/shortvideo/hq/jobs")
    suspend fun svHqJobs(
        @Query("limit") limit: Int = 20,
        @Query("offset") offset: Int = 0,
    ): ApiResponse<SvHqJobList>

    /**
     * Replies with SvHqComposeData, the same model as svHqCompose, so a retry can be handled like
     * a fresh compose request.
     */
    @POST("api/shortvideo/hq/job/{id}/retry")
    suspend fun svHqRetry(@Path("id") id: Long): ApiResponse<SvHqComposeData>

    /**
     * A parameterless GET decoded into SvHqAvailable.
     */
    @GET("api/shortvideo/hq/available")
    suspend fun svHqAvailable(): ApiResponse<SvHqAvailable>

    // ── 开锁视频（v2）──
    @GET("api/shortvideo/v2/lock-video")
    suspend fun sv2LockState(): ApiResponse<Sv2LockState>

    /**
     * Sits under the lock-video path, alongside sv2LockState and sv2UploadLock, but decodes an
     * Sv2Script.
     */
    @GET("api/shortvideo/v2/lock-video/script")
    suspend fun sv2Script(): ApiResponse<Sv2Script>

    /**
     * A multipart POST to the path that sv2LockState reads with GET. It sends one part, named by
     * the part itself.
     */
    @Multipart
    @POST("api/shortvideo/v2/lock-video")
    suspend fun sv2UploadLock(@Part file: MultipartBody.Part): ApiResponse<Sv2LockUpload>

    /**
     * A parameterless GET that returns the v2 HQ list as Sv2HqList.
     */
    @GET("api/shortvideo/v2/hq")
    suspend fun sv2HqList(): ApiResponse<Sv2HqList>

    /**
     * A GET on the compose path that returns an Sv2JobList. Individual jobs are read through
     * sv2ComposeStatus.
     */
    @GET("api/shortvideo/v2/compose")
    suspend fun sv2MyVideos(): ApiResponse<Sv2JobList>

    /**
     * A GET whose hq_video_id is a required Long query value. For example, sv2Compose(5) requests
     * compose/start?hq_video_id=5.
     */
    @GET("api/shortvideo/v2/compose/start")
    suspend fun sv2Compose(@Query("hq_video_id") hqVideoId: Long): ApiResponse<Sv2ComposeResult>

    /**
     * The path id selects one compose job, which is decoded as Sv2Job.
     */
    @GET("api/shortvideo/v2/compose/{id}")
    suspend fun sv2ComposeStatus(@Path("id") id: Long): ApiResponse<Sv2Job>

    // ── 自己发（v3 solo）──
    @GET("api/shortvideo/v3/solo/schedule")
    suspend fun sv3Schedule(): ApiResponse<JsonObject>

    /**
     * The v3 solo endpoints return a raw JsonObject payload. Field names are not checked at
     * compile time, so callers must read and null-check each member by name.
     */
    @GET("api/shortvideo/v3/solo/{id}/pack")
    suspend fun sv3Pack(@Path("id") id: Long): ApiResponse<JsonObject>

    /**
     * Takes a string-map body and replies with an untyped JsonObject, the same shape as
     * sv3Published.
     */
    @POST("api/shortvideo/v3/solo/{id}/confirm")
    suspend fun sv3Confirm(
        @Path("id") id: Long,
        @Body body: Map<String, @JvmSuppressWildcards String>,
    ): ApiResponse<JsonObject>

    /**
     * Same id-plus-string-map form as sv3Confirm, but posted to the published sub-path.
     */
    @POST("api/shortvideo/v3/solo/{id}/published")
    suspend fun sv3Published(
        @Path("id") id: Long,
        @Body body: Map<String, @JvmSuppressWildcards String>,
    ): ApiResponse<JsonObject>

    /**
     * A parameterless GET. Its payload is an untyped JsonObject.
     */
    @GET("api/shortvideo/v3/solo/my-link")
    suspend fun sv3MyLink(): ApiResponse<JsonObject>

    // ── 头像 ──
    @GET("api/locksmith/avatar")
    suspend fun avatarStatus(): ApiResponse<JsonObject>

    /**
     * Same path as avatarStatus: GET reads and this multipart POST uploads. Both reply with an
     * untyped JsonObject.
     */
    @Multipart
    @POST("api/locksmith/avatar")
    suspend fun uploadAvatar(@Part file: MultipartBody.Part): ApiResponse<JsonObject>

    // ── 承诺书：查看 / 签署 ──
    @GET("api/locksmith/pledge")
    suspend fun pledgeDoc(): ApiResponse<JsonObject>

    /**
     * The body is a JsonObject that the caller builds, so the signing fields are not fixed by this
     * interface.
     */
    @POST("api/locksmith/pledge/sign")
    suspend fun signPledge(@Body body: JsonObject): ApiResponse<JsonObject>

    // ── 接单开关 ──
    @PUT("api/locksmith/toggle-orders")
    suspend fun toggleOrders(@Body body: Map<String, @JvmSuppressWildcards Boolean>): ApiResponse<Any?>

    // ── 接单半径 ──
    @PUT("api/locksmith/radius")
    suspend fun updateRadius(@Body body: Map<String, @JvmSuppressWildcards Int>): ApiResponse<Any?>

    // ── 关联绑定 ──
    @GET("api/locksmith/bindings")
    suspend fun bindings(
        @Query("page") page: Int = 1,
        @Query("pageSize") pageSize: Int = 20,
    ): ApiResponse<MyBindingsData>

    // ── 解除绑定 ──
    @POST("api/locksmith/bindings/unbind")
    suspend fun unbindBinding(
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): ApiResponse<Any?>

    // ── 商城入口 ──
    @GET("api/mall-entry/config")
    suspend fun mallEntryConfig(): ApiResponse<MallEntryData>

    // ── 供应商商城：商品 ──
    @GET("api/supplier-mall/categories")
    suspend fun mallCategories(): ApiResponse<MallCategoryList>

    /**
     * The nullable filters default to null, and Retrofit leaves null query values out. For
     * example, mallProducts(keyword = "lock") sends keyword=lock&page=1&pageSize=20, with no
     * category_id and no sort.
     */
    @GET("api/supplier-mall/products")
    suspend fun mallProducts(
        @Query("category_id") categoryId: Long? = null,
        @Query("keyword") keyword: String? = null,
        @Query("sort") sort: String? = null,
        @Query("page") page: Int = 1,
        @Query("pageSize") pageSize: Int = 20,
    ): ApiResponse<MallProductList>

    /**
     * The path id selects one product, which is decoded as MallProduct.
     */
    @GET("api/supplier-mall/products/{id}")
    suspend fun mallProduct(@Path("id") id: Long): ApiResponse<MallProduct>

    // ── 供应商商城：购物车 ──
    @GET("api/supplier-mall/cart")
    suspend fun mallCart(): ApiResponse<MallCartList>

    @POST("api/supplier-mall/cart")
    suspend fun mallAddCart(@Body body: Map<String, @JvmSuppressWildcards Any?>): ApiResponse<Any?>

    /**
     * A PUT with both the cart item id in the path and a body. The reply payload is untyped.
     */
    @PUT("api/supplier-mall/cart/{id}")
    suspend fun mallUpdateCart(
        @Path("id") id: Long,
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): ApiResponse<Any?>

    /**
     * DELETE sends no body; only the id in the path names the item.
     */
    @DELETE("api/supplier-mall/cart/{id}")
    suspend fun mallRemoveCart(@Path("id") id: Long): ApiResponse<Any?>

    // ── 供应商商城：收货地址 ──
    @GET("api/supplier-mall/addresses")
    suspend fun mallAddresses(): ApiResponse<MallAddressList>

    /**
     * Creates an address from a free-form map and replies with an untyped payload. The new list is
     * read again through mallAddresses.
     */
    @POST("api/supplier-mall/addresses")
    suspend fun mallCreateAddress(@Body body: Map<String, @JvmSuppressWildcards Any?>): ApiResponse<Any?>

    /**
     * Same body form as mallCreateAddress, with the address id added as a path segment.
     */
    @PUT("api/supplier-mall/addresses/{id}")
    suspend fun mallUpdateAddress(
        @Path("id") id: Long,
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): ApiResponse<Any?>

    /**
     * DELETE with no body; the path id is the only input.
     */
    @DELETE("api/supplier-mall/addresses/{id}")
    suspend fun mallRemoveAddress(@Path("id") id: Long): ApiResponse<Any?>

    /**
     * A separate POST per address id with no body, so only the id is sent.
     */
    @POST("api/supplier-mall/addresses/{id}/default")
    suspend fun mallSetDefaultAddress(@Path("id") id: Long): ApiResponse<Any?>

    // ── 供应商商城：订单 ──
    @POST("api/supplier-mall/orders")
    suspend fun mallCreateOrder(@Body body: Map<String, @JvmSuppressWildcards Any?>): ApiResponse<MallOrderCreateResult>

    /**
     * status is optional; when it is null the query leaves it out. mallOrders() therefore sends
     * only page=1&pageSize=20.
     */
    @GET("api/supplier-mall/orders")
    suspend fun mallOrders(
        @Query("status") status: String? = null,
        @Query("page") page: Int = 1,
        @Query("pageSize") pageSize: Int = 20,
    ): ApiResponse<MallOrderList>

    /**
     * The path id selects one order, which is decoded as MallOrder.
     */
    @GET("api/supplier-mall/orders/{id}")
    suspend fun mallOrder(@Path("id") id: Long): ApiResponse<MallOrder>

    /**
     * Cancel requires a body map, while confirm below takes none.
     */
    @POST("api/supplier-mall/orders/{id}/cancel")
    suspend fun mallCancelOrder(
        @Path("id") id: Long,
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): ApiResponse<Any?>

    /**
     * A POST with only the order id in the path and no body.
     */
    @POST("api/supplier-mall/orders/{id}/confirm")
    suspend fun mallConfirmOrder(@Path("id") id: Long): ApiResponse<Any?>

    /**
     * The after-sale request carries its details in a free-form map next to the order id.
     */
    @POST("api/supplier-mall/orders/{id}/after-sale")
    suspend fun mallOrderAfterSale(
        @Path("id") id: Long,
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): ApiResponse<Any?>

    // ── 供应商商城：店铺商品定价 ──
    @GET("api/supplier-mall/shop/products")
    suspend fun mallShopProducts(
        @Query("keyword") keyword: String? = null,
        @Query("page") page: Int = 1,
        @Query("pageSize") pageSize: Int = 20,
    ): ApiResponse<MallShopList>

    /**
     * A PUT to the price sub-path of one shop product. Unlike the other mall writes, the reply is
     * typed as MallShopPriceResult.
     */
    @PUT("api/supplier-mall/shop/products/{id}/price")
    suspend fun mallSetShopPrice(
        @Path("id") id: Long,
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): ApiResponse<MallShopPriceResult>
}

package com.syvonor.locksmith.core

/**
 * 头像审核状态仓库。
 *
 *   - 未上传头像        → todo「尚未上传本人头像」
 *   - 已上传待审核中    → todo「头像审核中」
 *   - 审核未通过        → todo「头像未通过」
 *   - 审核通过          → todo 消失
 *
 * 状态值：none / pending / approved / rejected
 */
object AvatarStatusRepo {

    /**
     * NONE also covers a missing or unrecognized status string.
     */
    enum class State { APPROVED, PENDING, REJECTED, NONE }

    data class AvatarState(
        val state: State,
        val rejectReason: String = "",
    ) {
        val approved: Boolean get() = state == State.APPROVED
    }

    /** 拉取头像审核状态。失败返回 null。 */
    suspend fun fetch(): AvatarState? {
        return try {
            val res = ApiClient.safe { ApiClient.service.avatarStatus() }
            if (!res.ok) return null
            val data = res.data ?: return null
            // The status is trimmed and lowercased, so " Approved " maps to APPROVED; a missing,
            // JSON-null or unreadable value becomes empty and falls to NONE.
            val st = runCatching { data.get("status")?.takeIf { !it.isJsonNull }?.asString.orEmpty().trim().lowercase() }.getOrDefault("")
            val reason = runCatching { data.get("reject_reason")?.takeIf { !it.isJsonNull }?.asString.orEmpty() }.getOrDefault("")
            AvatarState(
                when (st) {
                    "approved" -> State.APPROVED
                    "pending" -> State.PENDING
                    "rejected" -> State.REJECTED
                    else -> State.NONE
                },
                reason,
            )
        } catch (_: Throwable) { null }
    }

    /** 是否需要给个"待办"提示（非 approved 状态都提示） */
    fun needGuide(st: AvatarState?): Boolean = st != null && !st.approved

    fun todoText(st: AvatarState?): String? = when {
        // A null state (failed fetch) gives no text, which matches needGuide returning false for
        // null.
        st == null || st.approved -> null
        st.state == State.PENDING  -> "🟡 头像审核中（出片需要合格头像，点击查看 ›）"
        st.state == State.REJECTED -> "🟡 头像未通过，点击重传（出片需要合格头像 ›）"
        else -> "🟡 尚未上传本人头像（出片需要，点击去上传 ›）"
    }
}

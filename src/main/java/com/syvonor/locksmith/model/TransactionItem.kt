package com.syvonor.locksmith.model

/**
 * 钱包交易流水条目（TransactionsData.list 的元素）。
 * 目前没有代码读取它的任何字段，故不声明字段；Kotlin 的 data class 至少需要一个构造参数，
 * 所以这里是普通类，Gson 反序列化时忽略其 JSON 内容。
 */
class TransactionItem

package com.syvonor.locksmith.push

/** 一项权限的检测结果；UNKNOWN 表示系统无法读取（需用户自行确认）。 */
enum class PermState { GRANTED, DENIED, UNKNOWN }

package com.syvonor.locksmith.ui

import com.syvonor.locksmith.push.PermissionStatus

// 把 PermissionStatus::displayName 绑到变量上。
internal val DisplayNameMapper: (String) -> CharSequence = PermissionStatus::displayName

package com.dalrarel.todomanager.data

/** 拉取到的远端快照及其云端条目名与 base。 */
data class Pulled(
    val snap: RemoteSnapshot,
    /** 云端条目名 */
    val entry: String,
    /** base 目录名 */
    val base: String,
)

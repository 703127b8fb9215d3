package com.dalrarel.todomanager.data

import java.security.MessageDigest

/** Lowercase hex SHA-256 of the UTF-8 bytes. */
object Hash {
    fun sha256(s: String): String {
        val d = MessageDigest.getInstance("SHA-256").digest(s.toByteArray(Charsets.UTF_8))
        // %02x keeps leading zeros and renders negative bytes unsigned, so output is always 64
        // characters.
        return d.joinToString("") { "%02x".format(it) }
    }
}

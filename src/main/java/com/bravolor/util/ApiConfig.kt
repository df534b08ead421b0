/*
 * The order of reads matters: token hashes whatever the latest nonce and timestamp reads stored,
 * so both must be read before it for the same call.
 */
package com.bravolor.util

import java.security.MessageDigest
import java.util.UUID

/**
 * The three header values every call sends: a fresh nonce, the time in epoch seconds, and a token
 * (SHA-256 hex of the two). Each read gives a new value.
 */
object ApiConfig {
    private var lastNonce = ""
    private var lastTimestamp = ""

    val nonce: String
        get() = UUID.randomUUID().toString().also { lastNonce = it }

    val timestamp: String
        get() = (System.currentTimeMillis() / 1000).toString().also { lastTimestamp = it }

    /**
     * "%02x" writes each of the 32 digest bytes as two lowercase hex digits, giving 64 characters.
     */
    val token: String
        get() = MessageDigest.getInstance("SHA-256").digest((lastNonce + lastTimestamp).toByteArray())
            .joinToString("") { "%02x".format(it) }
}

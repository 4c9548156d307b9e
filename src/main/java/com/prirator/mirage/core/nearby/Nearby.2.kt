package com.prirator.mirage.core.nearby

/** Lowercase-hex encoding of the bytes. */
fun ByteArray.toHex(): String =
    joinToString("") { "%02x".format(it.toInt() and 0xff) }

/** Parses a hex string back into bytes (pair with [toHex]). */
fun String.hexToBytes(): ByteArray =
    ByteArray(length / 2) { substring(it * 2, it * 2 + 2).toInt(16).toByte() }

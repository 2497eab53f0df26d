package com.lorvalio.core.util.code

import java.nio.ByteBuffer
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Rotating six-digit codes (HOTP, RFC 4226, over the number of the current time window).
 */
object DynamicCodeUtil {

    private const val DEFAULT_SEED = "access-card"

    /** The code of the period-second window that time falls in; the same all through the window. */
    fun generateCode(seed: String? = DEFAULT_SEED, period: Long, time: Long = System.currentTimeMillis()): String {
        // A null or empty seed falls back to DEFAULT_SEED.
        val key = if (seed.isNullOrEmpty()) DEFAULT_SEED else seed
        // The period is in seconds: time 95_000 ms with period 30 gives counter 3. A period of 0
        // throws ArithmeticException.
        val counter = time / 1000 / period
        val mac = Mac.getInstance("HmacSHA1")
        mac.init(SecretKeySpec(key.toByteArray(), "HmacSHA1"))
        val hash = mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array())
        // Dynamic truncation: the last byte's low four bits pick an offset of 0 to 15, and four
        // bytes from there always fit inside the 20-byte SHA-1 hash.
        val offset = hash[hash.size - 1].toInt() and 0x0f
        val binary = ByteBuffer.wrap(hash, offset, 4).int and 0x7fffffff
        // Keeps the last six decimal digits, left-padded with zeros.
        return String.format("%06d", binary % 1_000_000)
    }
}

/*
 * Stand-in for Money of the Tinkoff acquiring SDK (not served here): an amount in coins (kopecks).
 */
package ru.tinkoff.acquiring.sdk.utils

import java.io.Serializable

class Money private constructor(val coins: Long) : Serializable {
    companion object {
        @JvmStatic
        fun ofRubles(rubles: Long) = Money(rubles * 100)

        @JvmStatic
        fun ofRubles(rubles: Double) = Money(Math.round(rubles * 100))
    }
}

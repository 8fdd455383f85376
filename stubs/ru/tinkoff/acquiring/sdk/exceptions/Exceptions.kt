/*
 * Stand-in for the exceptions of the Tinkoff acquiring SDK (not served here).
 */
package ru.tinkoff.acquiring.sdk.exceptions

import ru.tinkoff.acquiring.sdk.responses.AcquiringResponse

class AcquiringApiException(val response: AcquiringResponse?, message: String?) : Exception(message)

class AcquiringSdkException(cause: Throwable) : RuntimeException(cause.message, cause)

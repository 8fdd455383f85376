/*
 * Stand-in for the Tinkoff acquiring SDK (core), which is not served here: a billing service.
 * Only the members the app calls. Requests go to the stand-in terminal (standin.acquiring), which
 * holds no cards and declines every payment unless a test's own call says otherwise.
 */
package ru.tinkoff.acquiring.sdk

import ru.tinkoff.acquiring.sdk.requests.AcquiringRequest
import ru.tinkoff.acquiring.sdk.requests.ChargeRequest
import ru.tinkoff.acquiring.sdk.requests.FinishAuthorizeRequest
import ru.tinkoff.acquiring.sdk.requests.GetCardListRequest
import ru.tinkoff.acquiring.sdk.requests.InitRequest
import ru.tinkoff.acquiring.sdk.requests.RemoveCardRequest

class AcquiringSdk(private val terminalKey: String, private val password: String, private val publicKey: String) {

    object AsdkLogger {
        var developerMode = false
            private set
        var debug = false
            private set

        fun setDeveloperMode(on: Boolean) {
            developerMode = on
        }

        fun setDebug(on: Boolean) {
            debug = on
        }
    }

    fun init(request: InitRequest.() -> Unit) = prepare(InitRequest(), request)

    fun finishAuthorize(request: FinishAuthorizeRequest.() -> Unit) = prepare(FinishAuthorizeRequest(), request)

    fun charge(request: ChargeRequest.() -> Unit) = prepare(ChargeRequest(), request)

    fun getCardList(request: GetCardListRequest.() -> Unit) = prepare(GetCardListRequest(), request)

    fun removeCard(request: RemoveCardRequest.() -> Unit) = prepare(RemoveCardRequest(), request)

    private fun <T : AcquiringRequest<*>> prepare(request: T, block: T.() -> Unit): T {
        // Sets only the key and password, so the public key, which the SDK uses to encrypt card
        // data, stays unused.
        request.setCredentials(terminalKey, password)
        request.block()
        return request
    }
}

/*
 * Stand-in for the request classes of the Tinkoff acquiring SDK (not served here). execute answers
 * on the calling thread: a successful answer goes to onSuccess, anything else to onFailure as an
 * AcquiringSdkException (for a declined one with an AcquiringApiException as its cause).
 */
package ru.tinkoff.acquiring.sdk.requests

import com.google.gson.Gson
import ru.tinkoff.acquiring.sdk.AcquiringSdk
import ru.tinkoff.acquiring.sdk.exceptions.AcquiringApiException
import ru.tinkoff.acquiring.sdk.exceptions.AcquiringSdkException
import ru.tinkoff.acquiring.sdk.models.CardData
import ru.tinkoff.acquiring.sdk.responses.AcquiringResponse
import ru.tinkoff.acquiring.sdk.responses.ChargeResponse
import ru.tinkoff.acquiring.sdk.responses.FinishAuthorizeResponse
import ru.tinkoff.acquiring.sdk.responses.GetCardListResponse
import ru.tinkoff.acquiring.sdk.responses.InitResponse
import ru.tinkoff.acquiring.sdk.responses.RemoveCardResponse
import standin.acquiring.AcquiringTerminal

abstract class AcquiringRequest<R : AcquiringResponse>(val apiMethod: String) {

    private var terminalKey: String? = null
    private var password: String? = null

    internal fun setCredentials(terminalKey: String, password: String) {
        this.terminalKey = terminalKey
        this.password = password
    }

    open fun asMap(): MutableMap<String, Any> {
        val map = HashMap<String, Any>()
        putIfNotNull(map, "TerminalKey", terminalKey)
        // The password goes into the request as it is; the SDK sends no password but a Token it
        // derives from the request's fields and the password.
        putIfNotNull(map, "Password", password)
        return map
    }

    abstract fun execute(onSuccess: (R) -> Unit, onFailure: (Exception) -> Unit)

    protected open fun validate() {
        validate(terminalKey, "TerminalKey")
    }

    protected fun validate(value: Any?, name: String) {
        if (value == null || value is String && value.isEmpty()) {
            throw IllegalStateException("Unable to validate $name")
        }
    }

    protected fun putIfNotNull(map: MutableMap<String, Any>, key: String, value: Any?) {
        if (value != null) map[key] = value
    }

    protected fun <T : AcquiringRequest<R>> performRequest(request: T, responseClass: Class<R>,
                                                          onSuccess: (R) -> Unit, onFailure: (Exception) -> Unit) {
        val response: R
        try {
            request.validate()
            // The request never leaves the process: the in-memory AcquiringTerminal answers it,
            // where the SDK posts it as JSON to the bank's API.
            val answer = AcquiringTerminal.handle(request.apiMethod, request.asMap())
            if (AcquiringSdk.AsdkLogger.debug) println("${request.apiMethod}: $answer")
            response = Gson().run { fromJson(toJsonTree(answer), responseClass) }
        } catch (e: Exception) {
            onFailure(AcquiringSdkException(e))
            return
        }
        if (response.isSuccess == true) {
            onSuccess(response)
        } else {
            onFailure(AcquiringSdkException(AcquiringApiException(response, response.message)))
        }
    }
}

class InitRequest : AcquiringRequest<InitResponse>("Init") {
    var amount: Long? = null
    var orderId: String? = null
    var chargeFlag: Boolean? = null
    var customerKey: String? = null
    var recurrent: Boolean? = null
    var description: String? = null

    override fun asMap() = super.asMap().also {
        putIfNotNull(it, "Amount", amount)
        putIfNotNull(it, "OrderId", orderId)
        putIfNotNull(it, "ChargeFlag", chargeFlag)
        putIfNotNull(it, "CustomerKey", customerKey)
        putIfNotNull(it, "Recurrent", recurrent)
        putIfNotNull(it, "Description", description)
    }

    override fun execute(onSuccess: (InitResponse) -> Unit, onFailure: (Exception) -> Unit) =
            performRequest(this, InitResponse::class.java, onSuccess, onFailure)
}

class FinishAuthorizeRequest : AcquiringRequest<FinishAuthorizeResponse>("FinishAuthorize") {
    var paymentId: Long? = null
    var paymentSource: CardData? = null
    var sendEmail: Boolean = false

    fun cardData(block: CardData.() -> Unit) = CardData().apply(block)

    override fun asMap() = super.asMap().also {
        putIfNotNull(it, "PaymentId", paymentId)
        // Only the plain pan is sent, and the expiry date and security code are dropped; the SDK
        // sends the whole card data encrypted with the bank's public key.
        putIfNotNull(it, "CardData", paymentSource?.pan)
        putIfNotNull(it, "SendEmail", sendEmail)
    }

    override fun execute(onSuccess: (FinishAuthorizeResponse) -> Unit, onFailure: (Exception) -> Unit) =
            performRequest(this, FinishAuthorizeResponse::class.java, onSuccess, onFailure)
}

class ChargeRequest : AcquiringRequest<ChargeResponse>("Charge") {
    var paymentId: Long? = null
    var rebillId: String? = null

    override fun asMap() = super.asMap().also {
        putIfNotNull(it, "PaymentId", paymentId)
        putIfNotNull(it, "RebillId", rebillId)
    }

    override fun execute(onSuccess: (ChargeResponse) -> Unit, onFailure: (Exception) -> Unit) =
            performRequest(this, ChargeResponse::class.java, onSuccess, onFailure)
}

class GetCardListRequest : AcquiringRequest<GetCardListResponse>("GetCardList") {
    var customerKey: String? = null

    override fun asMap() = super.asMap().also { putIfNotNull(it, "CustomerKey", customerKey) }

    override fun execute(onSuccess: (GetCardListResponse) -> Unit, onFailure: (Exception) -> Unit) =
            performRequest(this, GetCardListResponse::class.java, onSuccess, onFailure)
}

class RemoveCardRequest : AcquiringRequest<RemoveCardResponse>("RemoveCard") {
    var cardId: String? = null
    var customerKey: String? = null

    override fun asMap() = super.asMap().also {
        putIfNotNull(it, "CardId", cardId)
        putIfNotNull(it, "CustomerKey", customerKey)
    }

    override fun execute(onSuccess: (RemoveCardResponse) -> Unit, onFailure: (Exception) -> Unit) =
            performRequest(this, RemoveCardResponse::class.java, onSuccess, onFailure)
}

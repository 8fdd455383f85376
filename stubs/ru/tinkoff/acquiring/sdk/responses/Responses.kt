/*
 * Stand-in for the response classes of the Tinkoff acquiring SDK (not served here); filled by Gson
 * from the stand-in terminal's answer, under the answer's field names.
 */
package ru.tinkoff.acquiring.sdk.responses

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import ru.tinkoff.acquiring.sdk.models.Card

open class AcquiringResponse(@field:SerializedName("ErrorCode") var errorCode: String? = null,
                             @field:SerializedName("Message") var message: String? = null) : Serializable {
    @field:SerializedName("Success")
    var isSuccess: Boolean? = null
}

class InitResponse : AcquiringResponse() {
    @field:SerializedName("PaymentId")
    var paymentId: Long? = null
}

class FinishAuthorizeResponse : AcquiringResponse() {
    @field:SerializedName("RebillId")
    var rebillId: String? = null
}

class ChargeResponse : AcquiringResponse() {
    @field:SerializedName("PaymentId")
    var paymentId: Long? = null
}

class GetCardListResponse : AcquiringResponse() {
    @field:SerializedName("Cards")
    var cards: Array<Card> = emptyArray()
}

class RemoveCardResponse : AcquiringResponse()

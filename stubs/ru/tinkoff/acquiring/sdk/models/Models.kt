/*
 * Stand-in for the model classes of the Tinkoff acquiring SDK (not served here).
 */
package ru.tinkoff.acquiring.sdk.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import ru.tinkoff.acquiring.sdk.models.enums.CardStatus

class Card(@field:SerializedName("CardId") var cardId: String? = null,
           @field:SerializedName("Pan") var pan: String? = null,
           @field:SerializedName("RebillId") var rebillId: String? = null,
           @field:SerializedName("Status") var status: CardStatus? = null) : Serializable

class CardData {
    var pan: String? = null
    var expiryDate: String? = null
    var securityCode: String? = null
}

/**
 * Only ENABLED here; the SDK's DarkThemeMode also has DISABLED and AUTO.
 */
enum class DarkThemeMode { ENABLED }

/*
 * Stand-in for the bank's acquiring terminal that the Tinkoff acquiring SDK talks to (a billing
 * service that can't be had here). It holds no cards and declines every payment (Init,
 * FinishAuthorize, Charge, Cancel) until a test's own call gives it cards or lets payments pass.
 * A recurrent payment paid by card data binds that card to its customer, as the bank does.
 */
package standin.acquiring

import ru.tinkoff.acquiring.sdk.models.Card
import ru.tinkoff.acquiring.sdk.models.enums.CardStatus
import ru.tinkoff.acquiring.sdk.models.enums.ResponseStatus

object AcquiringTerminal {

    const val ERROR_DECLINED = "99"

    private val cards = HashMap<String, MutableList<Card>>()
    private val payments = HashMap<Long, ResponseStatus>()
    private val amounts = HashMap<Long, Long>()
    private val recurrentCustomers = HashMap<Long, String>()
    private var paymentsAllowed = false
    private var terminalKey: String? = null
    private var lastPaymentId = 0L

    /** For tests only: the bank holds this card for the customer. */
    @JvmStatic
    @Synchronized
    fun addCard(customerKey: String, card: Card) {
        cards.getOrPut(customerKey) { ArrayList() }.add(card)
    }

    /** For tests only: payments pass (true) or are declined (false, the default). */
    @JvmStatic
    @Synchronized
    fun allowPayments(allowed: Boolean) {
        paymentsAllowed = allowed
    }

    /** For tests only: the bank knows this terminal alone and declines requests under another key. */
    @JvmStatic
    @Synchronized
    fun openTerminal(key: String) {
        terminalKey = key
    }

    /** For tests only: the amount in kopecks a payment was registered for. */
    @JvmStatic
    @Synchronized
    fun amount(paymentId: Long): Long? = amounts[paymentId]

    @JvmStatic
    @Synchronized
    fun reset() {
        cards.clear()
        payments.clear()
        amounts.clear()
        recurrentCustomers.clear()
        paymentsAllowed = false
        terminalKey = null
    }

    @Synchronized
    fun handle(method: String, params: Map<String, Any>): Map<String, Any?> {
        val customerCards = cards[params["CustomerKey"]]
        val paymentId = params["PaymentId"]?.toString()?.toLongOrNull()
        val status = payments[paymentId]
        return when {
            // Only the TerminalKey is checked, and only after openTerminal has set one; the bank
            // also checks each request's Token, which nothing here does.
            terminalKey != null && params["TerminalKey"] != terminalKey -> decline("Терминал не найден")
            method == "GetCardList" -> answer("Cards" to (customerCards ?: emptyList<Card>()))
            method == "RemoveCard" ->
                if (customerCards != null && customerCards.removeAll { it.cardId == params["CardId"] }) answer()
                else decline("Карта не найдена")
            !paymentsAllowed -> decline("Операция отклонена")
            // Init opens a payment without Amount or OrderId, both of which the bank's Init
            // requires.
            method == "Init" -> {
                payments[++lastPaymentId] = ResponseStatus.NEW
                (params["Amount"] as? Long)?.let { amounts[lastPaymentId] = it }
                if (params["Recurrent"] == true) params["CustomerKey"]?.let { recurrentCustomers[lastPaymentId] = it.toString() }
                answer("PaymentId" to lastPaymentId)
            }
            status == null || status == ResponseStatus.CANCELLED -> decline("Платёж не найден")
            method == "FinishAuthorize" && status == ResponseStatus.NEW -> {
                val customer = recurrentCustomers[paymentId]
                val pan = params["CardData"]?.toString()
                if (customer == null || pan == null) confirm(paymentId!!)
                else {
                    addCard(customer, Card("card-$paymentId", pan, "rebill-$paymentId", CardStatus.ACTIVE))
                    confirm(paymentId!!) + ("RebillId" to "rebill-$paymentId")
                }
            }
            method == "Charge" && status == ResponseStatus.NEW ->
                if (cards.values.any { list -> list.any { it.rebillId == params["RebillId"] } }) confirm(paymentId!!)
                else decline("Карта не найдена")
            method == "Cancel" -> {
                payments[paymentId!!] = ResponseStatus.CANCELLED
                answer("PaymentId" to paymentId, "Status" to ResponseStatus.CANCELLED)
            }
            else -> decline("Операция отклонена")
        }
    }

    private fun confirm(paymentId: Long): Map<String, Any?> {
        payments[paymentId] = ResponseStatus.CONFIRMED
        return answer("PaymentId" to paymentId)
    }

    private fun answer(vararg fields: Pair<String, Any?>) = mapOf("Success" to true, "ErrorCode" to "0", *fields)

    private fun decline(message: String) = mapOf("Success" to false, "ErrorCode" to ERROR_DECLINED, "Message" to message)
}

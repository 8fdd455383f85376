/*
 * Stand-in for the payment screen of the Tinkoff acquiring SDK (ui), which is not served here.
 * No card form is shown: the payment is registered with the stand-in terminal, which declines it
 * unless a test let payments pass, and the result goes back to the fragment's onActivityResult
 * on the main looper, with the extras the app reads.
 */
package ru.tinkoff.acquiring.sdk

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.Fragment
import ru.tinkoff.acquiring.sdk.models.options.screen.PaymentOptions

class TinkoffAcquiring(private val terminalKey: String, private val password: String, private val publicKey: String) {

    fun openPaymentScreen(fragment: Fragment, options: PaymentOptions, requestCode: Int) {
        val data = Intent()
        var resultCode = RESULT_ERROR
        AcquiringSdk(terminalKey, password, publicKey).init {
            amount = options.order.amount?.coins
            orderId = options.order.orderId
            customerKey = options.customer.customerKey
            recurrent = options.order.recurrentPayment
            description = options.order.description
        }.execute({
            data.putExtra(EXTRA_PAYMENT_ID, it.paymentId ?: -1L)
            resultCode = Activity.RESULT_OK
        }, {
            data.putExtra(EXTRA_ERROR, it)
        })
        // Calls onActivityResult directly, where the SDK opens its payment activity with
        // startActivityForResult.
        Handler(Looper.getMainLooper()).post { fragment.onActivityResult(requestCode, resultCode, data) }
    }

    companion object {
        const val EXTRA_PAYMENT_ID = "extra_payment_id"
        const val EXTRA_ERROR = "extra_error"
        const val RESULT_ERROR = 500
    }
}

package ru.tinkoff.utils

import app.payment.PaymentSdk
import ru.tinkoff.acquiring.sdk.AcquiringSdk
import ru.tinkoff.acquiring.sdk.models.Card

class TinkoffSdkExtensionNew {

    companion object {
        /**
         * Set by initSdk; every other method dereferences it with !! and throws
         * NullPointerException if initSdk has not run.
         */
        var sdk: AcquiringSdk? = null

        /**
         *  Инициализация SDK
         */
        fun initSdk(terminalKey: String, password: String, publicKey: String) {
            AcquiringSdk.AsdkLogger.setDeveloperMode(false)
            AcquiringSdk.AsdkLogger.setDebug(false)
            sdk = AcquiringSdk(terminalKey, password, publicKey)
        }


        /**
         * Метод завершает платеж повторяющегося списания средств по неймированной карте
         * Передаем rebillId привязанной карты + paymentID для нового платежа
         */
        fun charge(billId: String, paymentId: Long): Long {
            var result: Long = 0
            sdk!!.charge {
                this.paymentId = paymentId
                rebillId = billId
            }.execute({
                // A response without a success flag throws NullPointerException here; an
                // unsuccessful one leaves result at 0.
                if (it.isSuccess!!) {
                    result = it.paymentId!!
                }
            }, { exception ->
                println("Got exception charge: $exception")
                // The error is logged and rethrown, so a failed charge surfaces as an exception
                // instead of returning 0.
                throw exception
            })

            // 0 means no successful charge was reported.
            return result
        }

        /**
         * Делает все, что нам нужно:
         * 1. Если у нас передан rebillId, то просто списываем по нему
         * 2. Если не передан, то проводим оплату тестовой картой и инициализируем новый платеж
         */
        fun charge(billId: String?, amount: Long, customKey: String, orderIdent: String): Long {
            var testRebillId: String? = billId
            // The amount is in kopecks.
            var paymentIdInit = initPayment(true, amount, customKey, orderIdent, "")
            var result: Long = 0

            // Если это первый вызов, инициализируем привязку карты
            if (testRebillId == null) {
                sdk!!.finishAuthorize {
                    paymentId = paymentIdInit
                    paymentSource = cardData {
                        pan = "4300000000000777"
                        expiryDate = "11/22"
                        securityCode = "111"
                    }
                    sendEmail = false
                }.execute({
                    testRebillId = it.rebillId
                    paymentIdInit = initPayment(true, amount, customKey, orderIdent, "")
                }, { exception ->
                    println("Got exception finishAuthorize: $exception")
                })
            }
            sdk!!.charge {
                paymentId = paymentIdInit
                rebillId = testRebillId
            }.execute({
                if (it.isSuccess!!) {
                    result = it.paymentId!!
                }
            }, { exception ->
                println("Got exception charge: $exception")
                throw exception
            })

            return result
        }

        /**
         *  Отменяем проведенный платеж
         */
        fun cancel(payId: Long): Long {
            var result: Long = 0
            internalCancel {
                setPaymentId(payId)
            }.execute({
                if (it.isSuccess!!) {
                    // result stays 0 unless the cancellation reports success.
                    result = it.paymentId!!
                }
            }, { exception ->
                println("Got exception charge: $exception")
                throw exception
            })
            return result
        }
        /**
         * Метод возвращает все карты клиента
         */
        fun getCards(customerId: String) : Array<Card> {
            var cards: Array<Card> = emptyArray()
            sdk!!.getCardList {
                customerKey = customerId
            }.execute({
                cards = it.cards
            }, { exception ->
                println("Got exception getCardList: $exception")
                throw exception
            })

            var finalCards = cards.toMutableList()
            // Walks backwards so removeAt never shifts an index that has not been checked yet.
            for (i in finalCards.size - 1 downTo 0) {
                // Cards without a rebillId are dropped from the result.
                if (finalCards[i].rebillId.isNullOrEmpty())
                    finalCards.removeAt(i)
            }
            return finalCards.toTypedArray()
        }

        /**
         * Удаляет карту с заданным номером
         */
        fun deleteCard(cardId: String, customerKey: String): Boolean {
            var result: Boolean = false
            sdk!!.removeCard {
                this.cardId = cardId
                this.customerKey = customerKey
            }.execute({
                // true only when the success callback ran; the failure path sets false and
                // rethrows.
                result = true
            }, { exception ->
                println("Got exception in removeCard call: $exception")
                result = false
                throw exception
            })
            return result
        }

        /*
         *  Хелпер для создания запроса отмены платежа
         */
        fun internalCancel(request: CancelRequest.() -> Unit): CancelRequest {
            val cancelRequest = CancelRequest()
            // The caller's block runs first, so the terminal and password applied next are always
            // the ones PaymentSdk was initialised with.
            cancelRequest.request()
            cancelRequest.setInternalFileds(PaymentSdk.terminalKey, PaymentSdk.password)
            return cancelRequest
        }


        /**
         * Инициализация транзакции
         * Метод предназначен для регистрации платежа
         */
        fun initPayment(isRecurrent: Boolean, amountKop: Long, customKey: String, orderIdent: String, description: String): Long? {
            // Stays null if the success callback never runs.
            var paymentId: Long? = null
            sdk!!.init {
                // Использование неймированной карты
                // 1. При регистрации платежа передаем isRecurrent == true
                // 2. Затем один раз FinishAuthorize
                this.amount = amountKop
                this.orderId = orderIdent
                // chargeFlag and recurrent both follow isRecurrent, so a recurrent registration is
                // also marked for immediate charge.
                this.chargeFlag = isRecurrent
                this.customerKey = customKey
                this.recurrent = isRecurrent
                this.description = description
            }.execute({
                paymentId = it.paymentId
            }, { exception ->
                print("Got exception: $exception")
                throw exception
            })
            return paymentId
        }
    }
}

/*
 * Stand-in for the screen options of the Tinkoff acquiring SDK (not served here).
 */
package ru.tinkoff.acquiring.sdk.models.options.screen

import ru.tinkoff.acquiring.sdk.models.options.CustomerOptions
import ru.tinkoff.acquiring.sdk.models.options.FeaturesOptions
import ru.tinkoff.acquiring.sdk.models.options.OrderOptions

class PaymentOptions {
    var order = OrderOptions()
    var customer = CustomerOptions()
    var features = FeaturesOptions()
}

class AttachCardOptions {
    var customer = CustomerOptions()
    var features = FeaturesOptions()
}

// Stand-in for com.yookassa.model.PaymentMethodType of the YooKassa payment SDK (no registry
// serves it): the payment method a plan is paid with.
package com.yookassa.model

enum class PaymentMethodType {
    BANK_CARD
}

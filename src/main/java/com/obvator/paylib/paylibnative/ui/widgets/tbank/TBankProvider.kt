/*
 * Declares a payment-ways view that also offers setup calls, a suspending config fetch and a web
 * view holder.
 */
package com.obvator.paylib.paylibnative.ui.widgets.tbank

import com.obvator.paylib.paylibnative.ui.widgets.paymentways.PaymentWaysView
import js.WebViewHolder

internal interface TBankProvider : PaymentWaysView {
    /**
     * Callers that leave out the flag pass false.
     */
    fun init(forceUpdateRegistration: Boolean = false)

    suspend fun fetchConfig(): Any?

    fun initialize()

    fun getWebView(): WebViewHolder
}

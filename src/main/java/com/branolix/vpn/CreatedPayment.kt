/*
 * A payment the server opened: its id, the page to pay on and its recurring flag.
 */
package com.branolix.vpn

data class CreatedPayment(
    val paymentId: String,
    val paymentUrl: String,
    val recurring: Boolean,
)

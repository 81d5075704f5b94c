/*
 * Sign-in progress of the account, which the screens show and check.
 */
package com.branolix.vpn

enum class AuthStatus { SIGNED_OUT, SIGNING_IN, SIGNED_IN }

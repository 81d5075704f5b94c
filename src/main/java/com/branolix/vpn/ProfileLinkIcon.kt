/*
 * Nine icons for profile links, in declaration order.
 */
package com.branolix.vpn

enum class ProfileLinkIcon { INVITE, PAYMENTS, FAQ, SUPPORT, PRIVACY, TERMS, OFFER, REFUND, UPDATE }

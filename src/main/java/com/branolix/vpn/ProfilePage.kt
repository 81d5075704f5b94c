/*
 * Seven profile pages; no INVITE or UPDATE, unlike ProfileLinkIcon.
 */
package com.branolix.vpn

enum class ProfilePage { FAQ, SUPPORT, PAYMENTS, PRIVACY, TERMS, OFFER, REFUND }

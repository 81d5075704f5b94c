package com.branolix.vpn

import android.content.Intent

/** The `ref` code of an invite link (https://vpn-service.example/?ref=…), or null. */
fun referralCode(intent: Intent?): String? =
    intent?.data?.takeIf { it.host == "vpn-service.example" }?.getQueryParameter("ref")?.takeIf { it.isNotBlank() }

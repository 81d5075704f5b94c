package com.branolix.vpn

/** The account API answered 401 to a provisioning call. */
class SessionExpiredException : IllegalStateException("Сессия истекла — войдите заново")

package com.branolix.vpn

/** The account API refused the session and its refresh; the message starts as the view model expects. */
class DashboardSessionExpiredException : IllegalStateException("Сессия истекла — войдите заново")

package com.branolix.vpn

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import org.amnezia.awg.backend.Backend
import org.amnezia.awg.backend.GoBackend

/**
 * Creates view models with the app's local repositories.
 *
 * @property context Context whose application context is handed to the repositories and the backend.
 */
class BranolixViewModelFactory(private val context: Context) : ViewModelProvider.Factory {
    /**
     * Creates the requested [ViewModel] type.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = BranolixViewModel(
        context = context.applicationContext,
        repository = FileTunnelConfigRepository(context.applicationContext),
        backend = GoBackend(context.applicationContext),
        authRepository = BranolixAuthRepository(context.applicationContext),
        dashboardRepository = DashboardRepository(SecureSessionStore(context.applicationContext)),
    ) as T
}

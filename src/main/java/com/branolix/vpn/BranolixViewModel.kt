/*
 * Runs a VPN client's screen logic: a single AppState flow holds everything the UI shows, and
 * every action rewrites it by copying the current value with a few fields changed. At start it
 * either loads account data or registers the device, then each user action (connect, server
 * choice, plan purchase, trial) becomes repository calls whose results are copied into that state.
 * Connecting checks the subscription, authorizes the connection, provisions a config and raises
 * the tunnel; the tunnel's callback then sets CONNECTED or DISCONNECTED. While connectionRequested
 * is true, a DOWN state, a failed connect or a newly available network schedules a reconnect.
 * connectionRequested, reconnectAttempt and reconnectJob are shared by those paths and are reset
 * by disconnect and by server switching.
 */
package com.branolix.vpn

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.google.firebase.messaging.FirebaseMessaging
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import org.amnezia.awg.backend.Backend
import org.amnezia.awg.backend.GoBackend
import org.amnezia.awg.backend.Tunnel

/**
 * The context is used for system services, the secure stores, the Android ID and starting the
 * payment activity. The backend is the only place tunnel state is changed or statistics are read.
 */
class BranolixViewModel(
    val context: Context,
    internal val repository: TunnelConfigRepository,
    internal val backend: Backend,
    private val authRepository: AuthRepository,
    internal val dashboardRepository: DashboardRepository,
) : ViewModel() {
    /**
     * True from the moment connect passes its plan check until disconnect, a missing plan or a
     * server switch clears it. scheduleReconnect and the network callback act only while it is
     * true.
     */
    internal var connectionRequested = false
    /**
     * Counts delayed reconnects since the tunnel was last UP, and each attempt waits one second
     * longer: attempts 1, 2 and 3 wait 1 s, 2 s and 3 s. It is reset to 0 on UP and on disconnect.
     */
    internal var reconnectAttempt = 0
    /**
     * Holds the single pending reconnect. scheduleReconnect does not start another while this one
     * is active.
     */
    internal var reconnectJob: Job? = null

    /**
     * The same tunnel object is passed to every backend call, and its state changes are routed to
     * onTunnelStateChanged.
     */
    internal val tunnel = BranolixTunnel { newState ->
        onTunnelStateChanged(newState)
    }

    internal val smartModePreference = SmartModePreference(context)
    /**
     * Read once at construction. Its id is sent with device metadata and the push token and seeds
     * the initial deviceId.
     */
    private val deviceIdentity = DeviceIdentityStore(context).getOrCreate()
    /**
     * Checked only once, so it fixes the initial auth status and message and decides whether init
     * loads data or registers the device.
     */
    private val hasSession = SecureSessionStore(context).load() != null
    private val updateRepository = AppUpdateRepository()
    private val connectivityManager = context.getSystemService(ConnectivityManager::class.java)
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            if (connectionRequested) {
                // An immediate reconnect skips the backoff delay and does not increase
                // reconnectAttempt.
                scheduleReconnect(immediate = true)
            }
        }
    }
    private val _state = MutableStateFlow(
        AppState(
            auth = if (hasSession) AuthStatus.SIGNED_IN else AuthStatus.SIGNING_IN,
            message = if (hasSession) "Нажмите, чтобы подключиться" else "Подготавливаем приложение…",
            smartMode = smartModePreference.load(),
            deviceId = deviceIdentity.id,
        ),
    )
    val state: StateFlow<AppState> = _state.asStateFlow()
    /**
     * Gives other code in the module write access to the same flow that the UI observes.
     */
    internal val mutableState get() = _state
    /**
     * Incremented by each loadDevices call, so only the most recent load may write its results.
     */
    private var loadDevicesGeneration = 0

    init {
        connectivityManager.registerNetworkCallback(
            NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build(),
            networkCallback,
            // Delivered on the main thread, where the reconnect state is written.
            Handler(Looper.getMainLooper()),
        )
        // The startup update check runs with manual = false, so it shows no status message unless
        // an update is found.
        if (hasSession) loadDevices() else registerDeviceAccount()
        checkForUpdates(manual = false)
        // Poll traffic counters once per second while the tunnel is up.
        viewModelScope.launch {
            while (true) {
                delay(1_000)
                // The counters are read only while CONNECTED. A failed read is ignored and the
                // previous values stay; the loop ends when viewModelScope is cancelled.
                if (_state.value.connection == ConnectionStatus.CONNECTED) {
                    runCatching { withContext(Dispatchers.IO) { backend.getStatistics(tunnel) } }
                        .onSuccess { stats ->
                            _state.value = _state.value.copy(downloadedBytes = stats.totalRx(), uploadedBytes = stats.totalTx())
                        }
                }
            }
        }
    }

    /**
     * Sets SIGNING_IN, signs in with the device, stores the returned id as deviceId and then loads
     * the account data. On failure it sets SIGNED_OUT and clears initialDataLoading so the UI
     * leaves its loading state.
     */
    fun registerDeviceAccount() {
        viewModelScope.launch {
            _state.value = _state.value.copy(
                auth = AuthStatus.SIGNING_IN,
                message = "Создаём безопасный профиль…",
            )
            runCatching { authRepository.signInWithDevice() }
                .onSuccess {
                    _state.value = _state.value.copy(
                        auth = AuthStatus.SIGNED_IN,
                        message = "Нажмите, чтобы подключиться",
                        deviceId = it,
                    )
                    loadDevices()
                }
                .onFailure {
                    _state.value = _state.value.copy(
                        auth = AuthStatus.SIGNED_OUT,
                        message = "Не удалось создать профиль. Проверьте интернет и попробуйте снова",
                        initialDataLoading = false,
                    )
                }
        }
    }

    fun loadDevices() {
        // Example: two quick calls get generations 1 and 2. If load 1 finishes after load 2 has
        // started, 1 != 2 and its result is dropped on both the success and the failure path.
        val generation = ++loadDevicesGeneration
        viewModelScope.launch {
            runCatching {
                // Unlike the push token step, a failure here fails the whole load.
                dashboardRepository.updateDeviceMetadata(deviceIdentity.id, DeviceMetadata.displayName(), "android")
                // Push registration is best effort and must not fail the whole load.
                runCatching {
                    val token: String = FirebaseMessaging.getInstance().token.await()
                    dashboardRepository.registerPushToken(deviceIdentity.id, token)
                }
                // The three requests run one after another. Any exception skips the rest and goes
                // to onFailure.
                Triple(
                    dashboardRepository.devices(),
                    dashboardRepository.subscription(),
                    dashboardRepository.trialStatus(trialDeviceFingerprint()),
                )
            }.onSuccess { (devices, subscription, trial) ->
                // Ignore results of a load that has been superseded by a newer one.
                if (generation != loadDevicesGeneration) return@onSuccess
                // Losing the subscription while the tunnel is up brings the tunnel down.
                if (subscription == null && _state.value.connection == ConnectionStatus.CONNECTED) {
                    disconnect()
                }
                _state.value = _state.value.copy(
                    devices = devices,
                    activePlanName = subscription?.planName ?: "Нет активного тарифа",
                    activePlanId = subscription?.planId,
                    deviceLimit = subscription?.deviceLimit ?: 0,
                    subscriptionExpiresAt = subscription?.expiresAt,
                    trialAvailable = trial.available,
                    trialUsedOnDevice = trial.deviceUsed,
                    message = when {
                        // With a subscription the current message is kept. Otherwise: trial used
                        // on this device with no subscription history gives the trial-used text,
                        // no trial available gives the expired text, and anything else gives the
                        // buy text.
                        subscription != null -> _state.value.message
                        trial.deviceUsed && !trial.hasSubscriptionHistory ->
                            "Пробный период на этом устройстве уже использован — выберите тариф"
                        !trial.available -> "Срок подписки истёк — продлите тариф"
                        else -> "Приобретите тариф для подключения"
                    },
                    initialDataLoading = false,
                )
                // Referral info and servers are loaded only after a successful load, each in its
                // own coroutine.
                loadReferralInfo()
                loadServers()
            }.onFailure {
                if (generation != loadDevicesGeneration) return@onFailure
                // An expired session clears the stored session, deletes tunnel.conf from filesDir
                // and registers the device again, which in turn starts a new loadDevices.
                if (it is DashboardSessionExpiredException) {
                    SecureSessionStore(context).clear()
                    File(context.filesDir, "tunnel.conf").delete()
                    registerDeviceAccount()
                } else {
                    _state.value = _state.value.copy(
                        message = it.message ?: "Не удалось загрузить данные",
                        initialDataLoading = false,
                    )
                }
            }
        }
    }

    /**
     * Does nothing unless signed in. A failure of refreshPendingPayment is ignored and the account
     * data is reloaded anyway.
     */
    fun refreshSubscription() {
        if (_state.value.auth != AuthStatus.SIGNED_IN) return
        viewModelScope.launch {
            runCatching { dashboardRepository.refreshPendingPayment() }
            loadDevices()
        }
    }

    /**
     * Failures are ignored, so referralLink keeps its previous value.
     */
    private fun loadReferralInfo() = viewModelScope.launch {
        runCatching { dashboardRepository.referralInfo() }
            .onSuccess { _state.value = _state.value.copy(referralLink = it.inviteUrl) }
    }

    /**
     * Failures are ignored, so the server list and ids keep their previous values.
     */
    fun loadServers() = viewModelScope.launch {
        runCatching { dashboardRepository.servers() }
            .onSuccess {
                _state.value = _state.value.copy(
                    servers = it.servers,
                    preferredServerId = it.preferredServerId,
                    currentServerId = it.currentServerId,
                    currentServerCountryCode = it.currentCountryCode,
                )
            }
    }

    /**
     * A null serverId selects the default server. The in-progress flag makes concurrent calls
     * return at once.
     */
    fun selectServer(serverId: String?) = viewModelScope.launch {
        if (_state.value.serverSelectionInProgress) return@launch
        val wasConnected = _state.value.connection == ConnectionStatus.CONNECTED
        _state.value = _state.value.copy(serverSelectionInProgress = true)
        runCatching {
            dashboardRepository.selectServer(serverId)
            if (wasConnected) {
                // connectionRequested is cleared and any pending reconnect cancelled before the
                // tunnel goes down, so the DOWN callback does not schedule a reconnect to the old
                // server.
                connectionRequested = false
                reconnectJob?.cancel()
                reconnectJob = null
                withContext(Dispatchers.IO) { backend.setState(tunnel, Tunnel.State.DOWN, null) }
            }
            // Runs whether or not the tunnel was up, so the next connect uses a config for the new
            // choice.
            repository.invalidateConfig()
        }.onSuccess {
            // The country code comes from the server flagged isDefault when serverId is null,
            // otherwise from the server with that id. If none is found in the loaded list, the
            // current code is kept.
            val selected = if (serverId == null) {
                _state.value.servers.firstOrNull { it.isDefault }
            } else {
                _state.value.servers.firstOrNull { it.id == serverId }
            }
            val countryCode = selected?.countryCode ?: _state.value.currentServerCountryCode
            // DISCONNECTED is written here as well as by the tunnel callback, because the tunnel
            // was not necessarily up.
            _state.value = _state.value.copy(
                connection = ConnectionStatus.DISCONNECTED,
                message = if (wasConnected) "Переключаем сервер…" else "Сервер выбран",
                preferredServerId = serverId,
                currentServerCountryCode = countryCode,
                serverSelectionInProgress = false,
            )
            loadServers()
            // Reconnects only if the tunnel was up before the switch. connectionRequested is set
            // again because connect does not change it before its guards.
            if (wasConnected) {
                connectionRequested = true
                connect()
            }
        }.onFailure {
            // If the tunnel was already brought down before the failure, connectionRequested stays
            // false, so no automatic reconnect follows.
            _state.value = _state.value.copy(
                message = it.message ?: "Не удалось выбрать сервер",
                serverSelectionInProgress = false,
            )
        }
    }

    /**
     * Failures are ignored. On success the referral info is reloaded.
     */
    fun claimReferral(code: String) = viewModelScope.launch {
        runCatching { dashboardRepository.claimReferral(code) }
            .onSuccess {
                loadReferralInfo()
            }
    }

    fun loadPayments() = viewModelScope.launch {
        // A load already in progress makes this call return, and the previous error is cleared
        // before fetching.
        if (_state.value.paymentsLoading) return@launch
        _state.value = _state.value.copy(paymentsLoading = true, paymentsError = null)
        runCatching { dashboardRepository.payments() }
            .onSuccess {
                _state.value = _state.value.copy(
                    payments = it,
                    paymentsLoading = false,
                )
            }.onFailure {
                _state.value = _state.value.copy(
                    paymentsLoading = false,
                    paymentsError = it.message ?: "Не удалось загрузить историю платежей",
                )
            }
    }

    /**
     * An update is offered only when its versionCode is greater than the installed one. Example:
     * in a manual check with an equal versionCode, availableUpdate becomes null and the up-to-date
     * message is shown; in an automatic check no message is shown.
     */
    fun checkForUpdates(manual: Boolean = true) = viewModelScope.launch {
        if (_state.value.updateCheckInProgress) return@launch
        _state.value = _state.value.copy(updateCheckInProgress = true, updateStatusMessage = null)
        runCatching { updateRepository.latest() }
            .onSuccess { update ->
                val available = update.versionCode > BuildConfig.VERSION_CODE
                _state.value = _state.value.copy(
                    availableUpdate = if (available) update else null,
                    updateCheckInProgress = false,
                    updateStatusMessage = when {
                        !manual || available -> null
                        else -> "Установлена актуальная версия"
                    },
                )
            }
            .onFailure {
                _state.value = _state.value.copy(
                    updateCheckInProgress = false,
                    updateStatusMessage = if (manual) "Не удалось проверить обновления" else null,
                )
            }
    }

    fun dismissUpdate() {
        // An update marked required cannot be dismissed.
        if (_state.value.availableUpdate?.required == true) return
        _state.value = _state.value.copy(availableUpdate = null)
    }

    /**
     * Only fetches a quote and stores it in pendingPlanQuote; confirmPlanChange acts on it. A
     * failure sets activationError and also passes through handleDashboardFailure, which may end
     * the session.
     */
    fun requestPlanChange(planId: String) = viewModelScope.launch {
        if (_state.value.activationInProgress) return@launch
        _state.value = _state.value.copy(activationInProgress = true)
        runCatching { dashboardRepository.planQuote(planId) }
            .onSuccess {
                _state.value = _state.value.copy(
                    activationInProgress = false,
                    pendingPlanQuote = it,
                )
            }
            .onFailure {
                _state.value = _state.value.copy(
                    activationInProgress = false,
                    activationError = it.message ?: "Не удалось рассчитать тариф",
                )
                handleDashboardFailure(it, "Не удалось рассчитать тариф")
            }
    }

    /**
     * The pending quote is cleared at once, so a second call returns without doing anything.
     * Payment availability is checked before the payment is created.
     */
    fun confirmPlanChange() = viewModelScope.launch {
        val pending = _state.value.pendingPlanQuote ?: return@launch
        _state.value = _state.value.copy(activationInProgress = true, pendingPlanQuote = null)
        runCatching { dashboardRepository.paymentConfig() }
            .onFailure {
                _state.value = _state.value.copy(
                    activationInProgress = false,
                    activationError = it.message ?: "Не удалось проверить доступность оплаты",
                )
                // This return ends the whole coroutine, so getOrThrow below is reached only on
                // success.
                return@launch
            }
            .getOrThrow()
            .also { paymentConfig ->
                if (!paymentConfig.enabled) {
                    _state.value = _state.value.copy(
                        activationInProgress = false,
                        activationError = "Оплата временно недоступна",
                    )
                    return@launch
                }
            }
        runCatching { dashboardRepository.createPayment(pending.planId) }
            .onSuccess {
                _state.value = _state.value.copy(
                    activationInProgress = false,
                    message = "Завершите оплату в открывшемся окне",
                )
                // Opens the payment URL in an external viewer. FLAG_ACTIVITY_NEW_TASK lets
                // startActivity work from a context that is not an Activity.
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(it.paymentUrl))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }
            .onFailure {
                _state.value = _state.value.copy(
                    activationInProgress = false,
                    activationError = it.message ?: "Не удалось открыть оплату",
                )
            }
    }

    fun dismissPlanQuote() {
        _state.value = _state.value.copy(pendingPlanQuote = null)
    }

    fun dismissActivationError() {
        _state.value = _state.value.copy(activationError = null)
    }

    /**
     * Activates the trial with the device fingerprint and then fetches the subscription. A null
     * subscription is turned into an error, so success always has plan data. On success the dialog
     * text is taken from the activation's planName field and the account data is fully reloaded.
     */
    fun activateTrial() = viewModelScope.launch {
        if (_state.value.activationInProgress) return@launch
        _state.value = _state.value.copy(
            activationInProgress = true,
            message = "Активируем пробный период…",
        )
        runCatching {
            val trial = dashboardRepository.activateTrial(trialDeviceFingerprint())
            val subscription = dashboardRepository.subscription()
                ?: error("Пробный период активирован, но данные подписки ещё не получены")
            trial to subscription
        }.onSuccess { (activation, subscription) ->
            _state.value = _state.value.copy(
                activationInProgress = false,
                message = "Пробный период активирован",
                activePlanName = subscription.planName,
                activePlanId = subscription.planId,
                deviceLimit = subscription.deviceLimit,
                subscriptionExpiresAt = subscription.expiresAt,
                trialAvailable = false,
                trialUsedOnDevice = false,
                activationSuccess = activation.getString("planName"),
            )
            loadDevices()
        }.onFailure {
            _state.value = _state.value.copy(
                activationInProgress = false,
                activationError = it.message,
            )
            handleDashboardFailure(it, "Не удалось активировать пробный период")
        }
    }

    /**
     * Session expiry is detected by the message prefix. In that case the stored session is cleared
     * and the state is replaced with a fresh AppState, dropping all loaded data; any other error
     * only replaces the message.
     */
    private fun handleDashboardFailure(error: Throwable, fallback: String) {
        if (error.message?.startsWith("Сессия истекла") == true) {
            SecureSessionStore(context).clear()
            _state.value = AppState(auth = AuthStatus.SIGNED_OUT, message = "Сессия истекла — войдите заново")
        } else {
            _state.value = _state.value.copy(message = error.message ?: fallback)
        }
    }

    /**
     * Hashes the ANDROID_ID with a fixed prefix using SHA-256 and returns lowercase hex. Each of
     * the 32 digest bytes becomes two digits (a Byte of -1 formats as ff), giving 64 characters.
     */
    private fun trialDeviceFingerprint(): String {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("branolix-trial-v1:$androidId".toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }

    fun dismissActivationSuccess() {
        _state.value = _state.value.copy(activationSuccess = null)
    }

    /**
     * Sets CONNECTING and raises the tunnel; CONNECTED is set later by onTunnelStateChanged. A
     * failure resets on session expiry, stops on a missing plan, and otherwise sets ERROR and
     * schedules a reconnect.
     */
    fun connect() = viewModelScope.launch {
        if (_state.value.auth != AuthStatus.SIGNED_IN) return@launch
        // Only CONNECTING is guarded, so calling connect while CONNECTED runs the full sequence
        // again.
        if (_state.value.connection == ConnectionStatus.CONNECTING) return@launch
        // Without a known plan, connectionRequested is cleared and the message is picked from the
        // trial flags, without any network call.
        if (_state.value.activePlanId == null) {
            connectionRequested = false
            _state.value = _state.value.copy(
                connection = ConnectionStatus.DISCONNECTED,
                message = if (_state.value.trialAvailable) {
                    "Приобретите тариф для подключения"
                } else if (_state.value.trialUsedOnDevice) {
                    "Пробный период на этом устройстве уже использован — выберите тариф"
                } else {
                    "Срок подписки истёк — продлите тариф"
                },
            )
            return@launch
        }
        connectionRequested = true
        _state.value = _state.value.copy(
            connection = ConnectionStatus.CONNECTING,
            message = "Выбираем лучший маршрут",
        )
        runCatching {
            // The subscription is fetched again, so a plan that expired since the last load is
            // caught before authorizing.
            val subscription = dashboardRepository.subscription()
                ?: error("Нужен активный тариф для подключения")
            _state.value = _state.value.copy(
                activePlanName = subscription.planName,
                activePlanId = subscription.planId,
                deviceLimit = subscription.deviceLimit,
                subscriptionExpiresAt = subscription.expiresAt,
            )
            dashboardRepository.authorizeConnection()
            // The config is provisioned with the current smart mode setting.
            val config = repository.getOrProvisionActiveConfig(_state.value.smartMode)
            withContext(Dispatchers.IO) { backend.setState(tunnel, Tunnel.State.UP, config) }
        }.onSuccess {
            loadServers()
        }.onFailure {
            // On session expiry the state is fully reset and no reconnect is scheduled.
            if (it.message?.startsWith("Сессия истекла") == true) {
                SecureSessionStore(context).clear()
                _state.value = AppState(
                    auth = AuthStatus.SIGNED_OUT,
                    connection = ConnectionStatus.DISCONNECTED,
                    message = "Сессия истекла — войдите заново",
                )
                return@onFailure
            }
            _state.value = _state.value.copy(
                connection = ConnectionStatus.ERROR,
                message = it.message ?: "Попробуйте ещё раз",
            )
            // Matches the error raised when subscription() returns null, and any other error whose
            // message contains that phrase. Such errors clear the plan fields and stop retrying.
            if (it.message?.contains("активный тариф", ignoreCase = true) == true) {
                connectionRequested = false
                _state.value = _state.value.copy(
                    connection = ConnectionStatus.DISCONNECTED,
                    message = if (_state.value.trialUsedOnDevice) {
                        "Пробный период на этом устройстве уже использован — выберите тариф"
                    } else {
                        "Срок подписки истёк — продлите тариф"
                    },
                    activePlanName = "Нет активного тарифа",
                    activePlanId = null,
                    deviceLimit = 0,
                    subscriptionExpiresAt = null,
                )
                // Returning here skips scheduleReconnect.
                return@launch
            }
            scheduleReconnect()
        }
    }

    fun setSmartMode(enabled: Boolean) = viewModelScope.launch {
        applySmartMode(enabled)
    }

    /**
     * Reconnect state is cleared before the tunnel goes down, so the DOWN callback does not start
     * a new attempt. The DISCONNECTED state itself arrives through that callback.
     */
    fun disconnect() = viewModelScope.launch {
        connectionRequested = false
        reconnectJob?.cancel()
        reconnectJob = null
        reconnectAttempt = 0
        runCatching { withContext(Dispatchers.IO) { backend.setState(tunnel, Tunnel.State.DOWN, null) } }
            .onFailure {
                _state.value = _state.value.copy(connection = ConnectionStatus.ERROR, message = it.message ?: "Ошибка отключения")
            }
    }

    /**
     * UP resets the backoff counter. Every other state is shown as disconnected, and the traffic
     * counters are zeroed.
     */
    internal fun onTunnelStateChanged(newState: Tunnel.State) {
        _state.value = if (newState == Tunnel.State.UP) {
            reconnectAttempt = 0
            _state.value.copy(
                connection = ConnectionStatus.CONNECTED,
                message = "Интернет защищён",
            )
        } else {
            _state.value.copy(
                connection = ConnectionStatus.DISCONNECTED,
                message = "Нажмите, чтобы подключиться",
                downloadedBytes = 0L,
                uploadedBytes = 0L,
            )
        }
        // Only DOWN triggers a reconnect. Example: the tunnel drops while connectionRequested is
        // true, so attempt 1 runs after 1 s.
        if (newState == Tunnel.State.DOWN && connectionRequested) scheduleReconnect()
    }

    private fun scheduleReconnect(immediate: Boolean = false) {
        // Does nothing if the user no longer wants a connection or a reconnect is already pending.
        if (!connectionRequested || reconnectJob?.isActive == true) return
        reconnectJob = viewModelScope.launch {
            if (!immediate) {
                reconnectAttempt++
                delay(1_000L * reconnectAttempt)
            }
            // Cleared first: a failure that connect reports before it returns schedules the next
            // attempt instead of finding this job still active.
            reconnectJob = null
            // Checked again after the delay, because disconnect or a server switch may have
            // cleared the request while waiting.
            if (connectionRequested) connect()
        }
    }

    override fun onCleared() {
        // Wrapped in runCatching so an exception here cannot prevent super.onCleared, which
        // cancels viewModelScope and stops the polling loop.
        runCatching { connectivityManager.unregisterNetworkCallback(networkCallback) }
        super.onCleared()
    }

    companion object {
        /**
         * Builds the view model through BranolixViewModelFactory from a Context.
         */
        fun factory(context: Context): ViewModelProvider.Factory = BranolixViewModelFactory(context)
    }
}

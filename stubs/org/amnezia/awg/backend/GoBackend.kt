// Stand-in for the AmneziaWG GoBackend, a plain replacement for the VPN device (not available here): it keeps
// the tunnel's state and config, reports changes through Tunnel.onStateChange and refuses UP without a config.
// No packets flow: the traffic counters grow only when a test or run calls addTraffic.
package org.amnezia.awg.backend

import android.content.Context
import org.amnezia.awg.config.Config

/**
 * The context is ignored here, while the real GoBackend uses it to reach its VPN service.
 */
class GoBackend(@Suppress("UNUSED_PARAMETER") context: Context) : Backend {
    private var state = Tunnel.State.DOWN
    private var rx = 0L
    private var tx = 0L

    /** The config the tunnel is up with; null while it is down. */
    var config: Config? = null
        private set

    @Synchronized
    override fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        val target = if (state != Tunnel.State.TOGGLE) state
        else if (this.state == Tunnel.State.UP) Tunnel.State.DOWN else Tunnel.State.UP
        if (target == Tunnel.State.UP) {
            // A missing config throws IllegalArgumentException here, not the library's
            // BackendException.
            this.config = requireNotNull(config) { "Нет конфигурации туннеля" }
        } else {
            if (this.state == Tunnel.State.DOWN) return target
            this.config = null
            rx = 0
            tx = 0
        }
        this.state = target
        tunnel.onStateChange(target)
        return target
    }

    @Synchronized
    override fun getStatistics(tunnel: Tunnel): Statistics = Statistics(rx, tx)

    @Synchronized
    fun addTraffic(received: Long, sent: Long) {
        check(state == Tunnel.State.UP) { "Туннель не поднят" }
        rx += received
        tx += sent
    }
}

package com.branolix.vpn

import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.config.Config

private class BranolixViewModelSmartModeConnectTask(
    private val model: BranolixViewModel,
    private val config: Config,
) {
    /**
     * Brings the tunnel up with the supplied config and returns the reported state.
     */
    fun run(): Tunnel.State = model.backend.setState(model.tunnel, Tunnel.State.UP, config)
}

/** The tunnel UP step of [applySmartMode], with the rebuilt config. */
internal fun BranolixViewModel.applyTunnelConfigIo(config: Config): Tunnel.State =
    BranolixViewModelSmartModeConnectTask(this, config).run()

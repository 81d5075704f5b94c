/*
 * Brings the view model's tunnel up through its backend with the given config and returns the
 * resulting state.
 */
package com.branolix.vpn

import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.config.Config

private class BranolixViewModelConnectTask(
    private val model: BranolixViewModel,
    private val config: Config,
) {
    fun run(): Tunnel.State = model.backend.setState(model.tunnel, Tunnel.State.UP, config)
}

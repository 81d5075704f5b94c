/*
 * Takes the view model's tunnel down through its backend without a config and returns the
 * resulting state.
 */
package com.branolix.vpn

import org.amnezia.awg.backend.Tunnel

private class BranolixViewModelServerSwitchTask(private val model: BranolixViewModel) {
    fun run(): Tunnel.State = model.backend.setState(model.tunnel, Tunnel.State.DOWN, null)
}

/*
 * Takes the view model's tunnel down through its backend with no config, and an internal extension
 * exposes this so callers receive the resulting tunnel state.
 */
package com.branolix.vpn

import org.amnezia.awg.backend.Tunnel

private class BranolixViewModelSmartModeDisconnectTask(private val model: BranolixViewModel) {
    fun run(): Tunnel.State = model.backend.setState(model.tunnel, Tunnel.State.DOWN, null)
}

/** The tunnel DOWN step of [applySmartMode]. */
internal fun BranolixViewModel.applySmartModeIo(): Tunnel.State = BranolixViewModelSmartModeDisconnectTask(this).run()

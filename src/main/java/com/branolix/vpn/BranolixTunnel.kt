package com.branolix.vpn

import org.amnezia.awg.backend.Tunnel

/** The app's one tunnel; its state changes go to [onStateChanged]. */
class BranolixTunnel(private val onStateChanged: (Tunnel.State) -> Unit) : Tunnel {
    override fun getName(): String = "branolix"

    override fun onStateChange(newState: Tunnel.State) = onStateChanged(newState)
}

/*
 * Exposes onTunnelStateChanged as a bound function reference taking tunnel states.
 */
package com.branolix.vpn

import org.amnezia.awg.backend.Tunnel

internal fun BranolixViewModel.tunnelStateListener(): (Tunnel.State) -> Unit = this::onTunnelStateChanged

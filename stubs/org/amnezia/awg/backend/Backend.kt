// Stand-in for the AmneziaWG tunnel library's backend types (the library is not served): only what the app calls.
package org.amnezia.awg.backend

import org.amnezia.awg.config.Config

interface Backend {
    fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State

    fun getStatistics(tunnel: Tunnel): Statistics
}

interface Tunnel {
    fun getName(): String

    fun onStateChange(newState: State)

    enum class State { DOWN, TOGGLE, UP }
}

/**
 * Holds fixed totals, while the library sums them over per-peer statistics.
 */
class Statistics(private val rx: Long, private val tx: Long) {
    fun totalRx(): Long = rx

    fun totalTx(): Long = tx
}

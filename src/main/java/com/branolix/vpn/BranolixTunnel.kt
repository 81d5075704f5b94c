/*
 * Names the single tunnel the backend runs and forwards its state changes to a callback. Changes
 * always arrive on the main thread, through the Handler below.
 */
package com.branolix.vpn

import android.os.Handler
import android.os.Looper
import org.amnezia.awg.backend.Tunnel

/**
 * The app's one tunnel. The backend reports state changes on the thread that set the state; they go to
 * [onStateChanged] on the main thread, where the view model writes the rest of its state, so none is lost.
 */
class BranolixTunnel(private val onStateChanged: (Tunnel.State) -> Unit) : Tunnel {
    /**
     * A Handler on the main looper runs posts in order, so state changes reach the callback in the
     * order the backend reported them.
     */
    private val mainThread = Handler(Looper.getMainLooper())

    override fun getName(): String = "branolix"

    override fun onStateChange(newState: Tunnel.State) {
        // Posting delivers the change after the current main-thread work finishes, never inside
        // the backend's own call.
        mainThread.post { onStateChanged(newState) }
    }
}

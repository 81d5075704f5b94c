/*
 * Hands out the tunnel config, provisioning one when none is stored, and lets callers drop the
 * stored one.
 */
package com.branolix.vpn

import org.amnezia.awg.config.Config

interface TunnelConfigRepository {
    /** The stored tunnel config, or a newly provisioned one; [exit] is the smart mode. */
    suspend fun getOrProvisionActiveConfig(exit: Boolean): Config

    fun invalidateConfig()
}

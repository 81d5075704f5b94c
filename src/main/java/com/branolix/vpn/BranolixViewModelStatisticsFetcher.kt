/*
 * Reads the view model's tunnel statistics from its backend.
 */
package com.branolix.vpn

import org.amnezia.awg.backend.Statistics

private class BranolixViewModelStatisticsFetcher(private val model: BranolixViewModel) {
    fun run(): Statistics = model.backend.getStatistics(model.tunnel)
}

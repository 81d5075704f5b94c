/*
 * Forwards each invocation to dismissPlanQuote on the held view model.
 */
package com.branolix.vpn

/** Вызывает dismissPlanQuote у модели. */
private class DismissPlanQuoteAction(
    private val viewModel: BranolixViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.dismissPlanQuote()
    }
}

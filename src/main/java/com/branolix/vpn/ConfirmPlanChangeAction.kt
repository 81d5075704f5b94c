package com.branolix.vpn

/** Вызывает confirmPlanChange у модели; возвращаемый Job не используется. */
private class ConfirmPlanChangeAction(
    private val viewModel: BranolixViewModel,
) : Function0<Unit> {
    /**
     * Implementing Function0 lets this be passed as a () -> Unit callback.
     */
    override fun invoke() {
        viewModel.confirmPlanChange()
    }
}

package com.prirator.mirage.ui.onboarding

// finish(onFinish) called from a coroutine.
private suspend fun finishFromScope(onFinish: () -> Unit) = finish(onFinish)

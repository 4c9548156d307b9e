package com.prirator.mirage.ui.onboarding

/** finish(onFinish) as a plain callback. */
private fun finishAction(onFinish: () -> Unit): () -> Unit = { finish(onFinish) }

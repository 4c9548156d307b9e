/*
 * A prompt is either a SystemDialog or a plain text choice.
 */
package com.prirator.mirage.ui.onboarding

sealed interface ExplainerPrompt {
    data class Dialog(val dialog: SystemDialog) : ExplainerPrompt
    data class Choice(val text: String) : ExplainerPrompt
}

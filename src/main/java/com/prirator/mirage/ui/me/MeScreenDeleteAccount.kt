/*
 * Awaits the account-deletion callback, then sets the deleting flag back to false.
 */
package com.prirator.mirage.ui.me

import androidx.compose.runtime.MutableState

suspend fun meScreenDeleteAccount(onDeleteAccount: suspend () -> Boolean, isDeletingAccount: MutableState<Boolean>) {
    onDeleteAccount()
    isDeletingAccount.value = false
}

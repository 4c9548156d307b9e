/*
 * Deletes the account through the app's session service, suspending until it returns.
 */
package com.prirator.mirage.ui.me

import com.prirator.mirage.AppServices

suspend fun meTabDeleteAccount(services: AppServices) {
    services.session.deleteAccount()
}

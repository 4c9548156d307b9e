/*
 * Signs out through the app's session service, suspending until that call returns.
 */
package com.prirator.mirage.ui.me

import com.prirator.mirage.AppServices

suspend fun meTabSignOut(services: AppServices) {
    services.session.signOut()
}

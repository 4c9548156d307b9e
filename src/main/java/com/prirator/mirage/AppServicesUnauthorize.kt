/*
 * Forwards a token to the session's unauthorized handler and suspends until that call returns.
 */
package com.prirator.mirage

suspend fun AppServices.unauthorize(token: String) { session.unauthorized(token) }

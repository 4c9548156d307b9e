/*
 * Runs each piece of a refresh in isolation and collects the exceptions from the pieces that fail,
 * so the caller can still see which pieces failed.
 */
package com.prirator.mirage

import java.util.concurrent.CancellationException

/**
 * A refresh made of independent parts, where one failing must not take the
 * others down. Each part that fails records *its own* error; parts are never
 * joined into a single per-feature error.
 */
class RefreshParts {
    val failures = mutableListOf<Throwable>()

    suspend fun part(work: suspend () -> Unit) {
        try {
            work()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            failures += e
        }
    }
}

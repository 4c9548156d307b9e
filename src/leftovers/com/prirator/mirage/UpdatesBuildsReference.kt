/*
 * Wraps an ApiClient so that its builds() call can be passed around as a suspend function with no
 * arguments, which runs builds() on that same client.
 */
package com.prirator.mirage

import com.prirator.mirage.data.ApiClient

import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to [ApiClient.builds], used by the updates service. */
internal class UpdatesBuildsReference(
    receiver: ApiClient,
) : FunctionReferenceImpl(1, receiver, ApiClient::class.java, "builds",
    "builds(Lkotlin/coroutines/Continuation;)Ljava/lang/Object;", 0),
    suspend () -> ApiClient.Builds {
    override suspend fun invoke(): ApiClient.Builds = (receiver as ApiClient).builds()
}

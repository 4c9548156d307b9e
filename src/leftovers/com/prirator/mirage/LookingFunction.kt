/*
 * Binds AppServices.looking to a receiver as a Function4 value that takes a String, a Long, an
 * optional Instant and an Instant.
 */
package com.prirator.mirage

import java.time.Instant

import kotlin.jvm.functions.Function4
import kotlin.jvm.internal.FunctionReferenceImpl

internal class LookingFunction(receiver: Any) :
	FunctionReferenceImpl(
		4,
		receiver,
		AppServices::class.java,
		"looking",
		"looking(Ljava/lang/String;JLjava/time/Instant;Ljava/time/Instant;)V",
		0,
	),
	Function4<String, Long, Instant?, Instant, Unit> {

	/**
	 * The cast fails for any receiver that is not an AppServices.
	 */
	override fun invoke(p1: String, p2: Long, p3: Instant?, p4: Instant) =
		(receiver as AppServices).looking(p1, p2, p3, p4)
}

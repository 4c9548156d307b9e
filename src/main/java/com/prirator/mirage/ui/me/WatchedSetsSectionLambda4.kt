/*
 * Turns a list position into that item's key by running the stored key function on the item.
 */
package com.prirator.mirage.ui.me

// Maps an item index to the key of the item at that index.
class WatchedSetsSectionLambda4(
    val key: (kotlin.Any) -> kotlin.Any,
    val items: kotlin.collections.List<kotlin.Any>,
) : Function1<kotlin.Int, kotlin.Any> {
    /**
     * An index outside items throws from List.get.
     */
    override fun invoke(p1: kotlin.Int): kotlin.Any = key(items[p1])
}

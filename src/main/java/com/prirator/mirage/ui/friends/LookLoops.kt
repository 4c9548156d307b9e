package com.prirator.mirage.ui.friends

/**
 * Which look loops are running ([claimed]) and which looks ran to their end ([ended]) and wait
 * for a "Keep looking". A key is claimable while it is neither claimed nor ended.
 */
data class LookLoops(
    val claimed: Set<String> = emptySet(),
    val ended: Set<String> = emptySet(),
) {
    /** Asks for the key's look to run again. */
    fun again(key: String) = copy(ended = ended - key)

    /** The state with [key] claimed, or null while it cannot be claimed. */
    fun claim(key: String): LookLoops? =
        if (key in claimed || key in ended) null else copy(claimed = claimed + key)

    /** Frees [key]; a run that [completed] leaves the key ended until [again]. */
    fun release(key: String, completed: Boolean) =
        copy(claimed = claimed - key, ended = if (completed) ended + key else ended)
}

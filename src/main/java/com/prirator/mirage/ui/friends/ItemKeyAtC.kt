package com.prirator.mirage.ui.friends

// Maps a lazy list index to the key of the item at that index.
internal fun <T> itemKeyAtC(items: List<T>, key: (T) -> Any): (Int) -> Any =
    { index -> key(items[index]) }

package com.prirator.mirage.ui.friends

// Maps a lazy list index to the content type of the item at that index.
internal fun <T> itemContentTypeAtC(items: List<T>, contentType: (T) -> Any?): (Int) -> Any? =
    { index -> contentType(items[index]) }

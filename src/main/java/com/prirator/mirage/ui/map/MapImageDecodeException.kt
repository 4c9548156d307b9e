package com.prirator.mirage.ui.map

import java.io.IOException

/**
 * The downloaded bytes are not a decodable image.
 */
class MapImageDecodeException(message: String, cause: Throwable? = null) :
    IOException(message, cause)

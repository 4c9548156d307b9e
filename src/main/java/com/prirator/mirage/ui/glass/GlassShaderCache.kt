/*
 * Keeps one RuntimeShader per distinct source string, built on first request and returned to every
 * later caller.
 */
package com.prirator.mirage.ui.glass

import android.graphics.RuntimeShader

object GlassShaderCache {
    private val shaders = HashMap<String, RuntimeShader>()

    fun shared(source: String): RuntimeShader =
        shaders.getOrPut(source) { RuntimeShader(source) }
}

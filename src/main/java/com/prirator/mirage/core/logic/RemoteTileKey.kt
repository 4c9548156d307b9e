/*
 * Identifies one cached map tile by tileset, zoom and grid position, and derives its coarser
 * parent tile and its relative file path.
 */
package com.prirator.mirage.core.logic

data class RemoteTileKey(val tilesetId: String, val z: Int, val x: Int, val y: Int) {
    /**
     * Shifting right halves x and y, rounding down, so (z=3, x=5, y=2) gives (z=2, x=2, y=1); zoom
     * 1 has no parent.
     */
    fun parent(): RemoteTileKey? = if (z <= 1) null else RemoteTileKey(tilesetId, z - 1, x shr 1, y shr 1)
    fun relativePath(): String = "$tilesetId/$z/$x/$y.jpg"

    override fun toString(): String = "RemoteTileKey(tilesetId=" + tilesetId + "" + z + "" + x + "" + y + ")"
}

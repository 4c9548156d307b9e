/*
 * Stand-in for Mirage's backend server, for running and testing the app here: the media routes.
 * /media/f/<festival>/<file> serves seeded festival images and /media/f/avatars/<file> profile
 * photos, both without auth; /media/ga/<gathering>/<file> serves gathering uploads, cards and
 * maps to members only, with a 401 for an unknown bearer token.
 */
package com.prirator.mirage.stub

import java.io.File

fun StubServer.serveMedia(r: Req, path: String): Reply {
    if (r.method != "GET" && r.method != "HEAD") throw Fail(405, "method_not_allowed", "Media is read-only.")
    val parts = path.removePrefix("/media/").split('/').map { java.net.URLDecoder.decode(it, "UTF-8") }
    if (parts.size != 3 || parts.any { it.isEmpty() || it == ".." || it == "." }) notFound()
    val (area, owner, name) = parts
    val file: File = when (area) {
        "f" -> if (owner == "avatars") File(store.media, "avatars/$name") else seed.mediaFile(owner, name)
        "ga" -> {
            val me = r.me()
            val ga = state.gatherings[owner] ?: notFound()
            if (ga.latest(me.id) == null) forbidden("You're not in this event.")
            File(store.media, "ga/$owner/$name")
        }
        else -> notFound()
    }
    if (!file.isFile) notFound()
    val type = when (file.extension.lowercase()) { "png" -> "image/png"; "jpg", "jpeg" -> "image/jpeg"; "json" -> "application/json"; else -> "application/octet-stream" }
    return Reply(200, file.readBytes(), type)
}

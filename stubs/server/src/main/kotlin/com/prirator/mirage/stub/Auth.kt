/*
 * Stand-in for Mirage's backend server, for running and testing the app here: sign-in, tokens,
 * the profile (name, photo), devices, blocks, reports, the builds document and telemetry.
 * Sign-in takes the unsigned JWT-style ID token that the app's sign-in stand-in makes
 * (base64url header "." base64url claims "." any signature) and derives the user from its
 * claims sub, email, name and nonce; nothing is checked with Google.
 */
package com.prirator.mirage.stub

import java.io.File
import java.util.Base64
import kotlinx.serialization.json.*

const val LINK_HOST = "https://app-links.example"

fun StubServer.photoUrl(u: User): String? = u.photoFile?.let { "$origin/media/f/avatars/$it" }

fun StubServer.member(u: User): JsonObject =
    j("id" to u.id, "name" to (u.name ?: ""), "photo_url" to photoUrl(u), "has_photo" to (u.photoFile != null))

fun StubServer.memberOf(id: String): JsonObject = state.users[id]?.let { member(it) } ?: j("id" to id, "name" to "", "has_photo" to false)

fun StubServer.meJson(u: User): JsonObject = j(
    "id" to u.id, "name" to u.name, "photo_url" to photoUrl(u), "created_at" to iso(u.createdAt),
    "friend_code" to u.friendCode, "friend_url" to "$LINK_HOST/u/${u.friendCode}",
)

/** The claims of an unsigned JWT-style token: the second dot-separated part, base64url (or base64) JSON, padded or not. */
fun readClaims(token: String): JsonObject {
    val parts = token.trim().split('.')
    if (parts.size < 2) throw Fail(401, "invalid_token", "The identity token is not a JWT.")
    return try {
        Json.parseToJsonElement(String(Base64.getDecoder().decode(parts[1].trimEnd('=').replace('-', '+').replace('_', '/')), Charsets.UTF_8)).jsonObject
    } catch (e: Exception) {
        throw Fail(401, "invalid_token", "The identity token's claims are unreadable.")
    }
}

/** Reads a raw JPEG or PNG body's size, or refuses it. */
fun imageSize(bytes: ByteArray): Pair<Int, Int> {
    val img = try { javax.imageio.ImageIO.read(bytes.inputStream()) } catch (_: Exception) { null } ?: bad("The upload is not a readable image.")
    return img.width to img.height
}

fun StubServer.authRoutes() {
    route("POST", "/v1/auth/google") { r ->
        val token = r.body.need("identity_token")
        val claims = readClaims(token)
        // Besides the signature, the token's exp, aud and iss claims are never read. An expired
        // token, or one made for another client, therefore still signs in here, although Google's
        // ID-token verification would refuse it.
        val sub = claims.str("sub")?.takeIf { it.isNotBlank() } ?: throw Fail(401, "invalid_token", "The identity token names no account (sub).")
        // A real server checks the nonce claim against sha256hex(raw nonce); the app's hashing
        // helper is missing, so either form is taken here, and a token without the claim too.
        val raw = r.body.str("nonce")
        val claimed = claims.str("nonce")
        if (raw != null && claimed != null && claimed != raw && claimed != sha256Hex(raw)) throw Fail(401, "invalid_token", "The nonce does not match.")
        val user = state.users.values.firstOrNull { it.googleSub == sub } ?: User(
            id = store.id("u_"), googleSub = sub, email = claims.str("email"),
            name = r.body.str("name")?.takeIf { it.isNotBlank() } ?: claims.str("name")?.takeIf { it.isNotBlank() },
            createdAt = now(), friendCode = randomCode(8),
        ).also { state.users[it.id] = it }
        if (user.email == null) user.email = claims.str("email")
        val session = "mst_" + randomCode(40)
        state.tokens[session] = user.id
        j("token" to session, "user" to meJson(user))
    }
    route("POST", "/v1/auth/logout") { r -> r.me(); state.tokens.remove(r.token); j() }
    route("GET", "/v1/me") { r -> meJson(r.me()) }
    route("PATCH", "/v1/me") { r ->
        val me = r.me()
        val name = r.body.need("name").trim()
        if (name.length > 60) bad("That name is too long.")
        me.name = name
        meJson(me)
    }
    route("PUT", "/v1/me/photo") { r ->
        val me = r.me()
        imageSize(r.bytes)
        val dir = File(store.media, "avatars").apply { mkdirs() }
        me.photoFile?.let { File(dir, it).delete() }
        val name = "${me.id}-${randomCode(6)}." + (if (r.bytes.size > 3 && r.bytes[1] == 'P'.code.toByte()) "png" else "jpg")
        File(dir, name).writeBytes(r.bytes)
        me.photoFile = name
        meJson(me)
    }
    route("DELETE", "/v1/me") { r -> deleteUser(r.me()); j() }
    route("PUT", "/v1/devices") { r ->
        val me = r.me()
        val fcm = r.body.need("fcm_token")
        state.devices[fcm] = DeviceS(me.id, r.body.str("platform") ?: "android", fcm, r.body.bool("schedule_pushes") ?: false, now())
        j()
    }

    route("GET", "/v1/blocks") { r -> blockedJson(r.me()) }
    route("PUT", "/v1/blocks/{userId}") { r ->
        val me = r.me()
        val other = state.users[r["userId"]] ?: notFound("No such person.")
        if (other.id == me.id) bad("You can't block yourself.")
        state.blocks.getOrPut(me.id) { mutableSetOf() } += other.id
        state.friendships.removeAll { pair(it, me.id, other.id) }
        state.requests.removeAll { (it.from == me.id && it.to == other.id) || (it.from == other.id && it.to == me.id) }
        blockedJson(me)
    }
    route("DELETE", "/v1/blocks/{userId}") { r -> val me = r.me(); state.blocks[me.id]?.remove(r["userId"]); blockedJson(me) }
    route("POST", "/v1/reports") { r ->
        val me = r.me()
        val kind = r.body.need("kind").also { if (it !in setOf("person", "crew", "event")) bad("Unknown report kind.") }
        val reason = r.body.need("reason").also { if (it !in setOf("offensive", "spam", "other")) bad("Unknown reason.") }
        state.reports += ReportS(me.id, kind, r.body.need("id"), reason, r.body.str("note"), now())
        j()
    }

    route("GET", "/v1/builds") { _ -> seed.builds() }
    route("POST", "/v1/telemetry/events") { r ->
        val events = r.body.arr("events")
        if (events.any { (it as? JsonObject)?.str("name") == null }) bad("Each event needs a name.")
        state.telemetryEvents += events.size
        File(dataDir, "telemetry.jsonl").appendText(events.joinToString("") { "$it\n" })
        Reply(204)
    }
}

private fun StubServer.blockedJson(me: User) =
    j("users" to (state.blocks[me.id] ?: emptySet()).mapNotNull { state.users[it] }.map { member(it) })

/** Forgets a user everywhere: tokens, groups, friendships, memberships and their data. */
private fun StubServer.deleteUser(u: User) {
    state.tokens.values.removeAll { it == u.id }
    state.devices.values.removeAll { it.userId == u.id }
    state.groups.values.forEach { it.levels.remove(u.id) }
    state.groups.values.removeAll { it.levels.isEmpty() }
    state.friendships.removeAll { it.a == u.id || it.b == u.id }
    state.requests.removeAll { it.from == u.id || it.to == u.id }
    state.personLevels.remove(u.id); state.personLevels.values.forEach { it.remove(u.id) }
    state.blocks.remove(u.id); state.blocks.values.forEach { it.remove(u.id) }
    state.going.remove(u.id)
    state.saved.keys.removeAll { it.startsWith(u.id + "|") }
    state.traces.keys.removeAll { it.startsWith(u.id + "|") }
    state.dayKeys.keys.removeAll { it.startsWith(u.id + "|") }
    state.looks.values.removeAll { it.from == u.id || it.to == u.id }
    for (g in state.gatherings.values) {
        g.memberships.filter { it.userId == u.id && it.endedAt == null }.forEach { it.endedAt = now(); it.endedBy = "left" }
        g.invitations.removeAll { it.userId == u.id }
        if (g.ownerId == u.id) g.ownerLeft = true
    }
    u.photoFile?.let { File(store.media, "avatars/$it").delete() }
    state.users.remove(u.id)
}

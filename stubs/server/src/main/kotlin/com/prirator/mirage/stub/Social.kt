/*
 * Stand-in for Mirage's backend server, for running and testing the app here: groups ("crews")
 * with invite codes and levels, friendships, friend requests, friend codes and per-person levels.
 * Also what the other areas ask of it: who a user's contacts are and which level one person
 * shares with another (a per-person override, else the highest of the friendship's and the
 * shared groups' levels; nothing across a block).
 */
package com.prirator.mirage.stub

import kotlinx.serialization.json.*

val LEVELS = listOf("acquaintances", "friends", "core")
fun rank(level: String?): Int = LEVELS.indexOf(level)
fun readLevel(s: String?): String = s?.takeIf { it in LEVELS } ?: bad("Level must be one of ${LEVELS.joinToString()}.")

fun pair(f: FriendshipS, x: String, y: String) = (f.a == x && f.b == y) || (f.a == y && f.b == x)

fun StubServer.friendship(x: String, y: String): FriendshipS? = state.friendships.firstOrNull { pair(it, x, y) }

fun StubServer.blocked(x: String, y: String) = state.blocks[x]?.contains(y) == true || state.blocks[y]?.contains(x) == true

/** Friends and fellow group members, less blocks either way. */
fun StubServer.contacts(uid: String): List<String> {
    val out = LinkedHashSet<String>()
    state.friendships.forEach { if (it.a == uid) out += it.b else if (it.b == uid) out += it.a }
    state.groups.values.filter { uid in it.levels }.forEach { out += it.levels.keys }
    out.remove(uid)
    return out.filter { !blocked(uid, it) && it in state.users }
}

/** The level [from] shares with [to] unless overridden: highest of friendship and shared groups. */
fun StubServer.defaultLevel(from: String, to: String): String? {
    val levels = mutableListOf<String>()
    friendship(from, to)?.let { levels += if (it.a == from) it.levelA else it.levelB }
    state.groups.values.filter { from in it.levels && to in it.levels }.forEach { levels += it.levels.getValue(from) }
    return levels.maxByOrNull(::rank)
}

/** The level [from] shares with [to], or null when [to] sees nothing of [from]. */
fun StubServer.sharedLevel(from: String, to: String): String? {
    if (from == to || blocked(from, to)) return null
    val default = defaultLevel(from, to) ?: return null
    return state.personLevels[from]?.get(to) ?: default
}

private fun StubServer.groupJson(g: GroupS, uid: String) = j(
    "id" to g.id, "name" to g.name, "code" to g.code, "invite_url" to "$LINK_HOST/g/${g.code}",
    "my_level" to (g.levels[uid] ?: "acquaintances"),
    "members" to g.levels.keys.mapNotNull { state.users[it] }.filter { it.id == uid || !blocked(uid, it.id) }.map { member(it) },
)

fun StubServer.groupsJson(uid: String) = j("groups" to state.groups.values.filter { uid in it.levels }.map { groupJson(it, uid) })

fun StubServer.friendshipsJson(uid: String): JsonObject {
    fun req(other: String, at: Long) = state.users[other]?.let { j("user" to member(it), "created_at" to iso(at)) }
    return j(
        "friends" to state.friendships.filter { it.a == uid || it.b == uid }.mapNotNull { f ->
            val other = if (f.a == uid) f.b else f.a
            val u = state.users[other] ?: return@mapNotNull null
            j("user" to member(u), "my_level" to (if (f.a == uid) f.levelA else f.levelB), "since" to iso(f.since))
        },
        "incoming" to state.requests.filter { it.to == uid }.mapNotNull { req(it.from, it.createdAt) },
        "outgoing" to state.requests.filter { it.from == uid }.mapNotNull { req(it.to, it.createdAt) },
    )
}

private fun StubServer.befriend(x: String, y: String) {
    if (friendship(x, y) == null) state.friendships += FriendshipS(x, y, since = now())
    state.requests.removeAll { (it.from == x && it.to == y) || (it.from == y && it.to == x) }
}

private fun StubServer.personLevel(me: String, other: String) =
    j("id" to other, "level" to state.personLevels[me]?.get(other), "default_level" to (defaultLevel(me, other) ?: "acquaintances"))

private fun StubServer.myGroup(r: Req): GroupS {
    val g = state.groups[r["id"]] ?: notFound("No such crew.")
    if (r.me().id !in g.levels) notFound("No such crew.")
    return g
}

fun StubServer.socialRoutes() {
    route("GET", "/v1/groups") { r -> groupsJson(r.me().id) }
    route("POST", "/v1/groups") { r ->
        val me = r.me()
        val name = r.body.need("name").trim()
        val rid = r.body.str("request_id")
        val g = state.groups.values.firstOrNull { rid != null && it.createdBy == me.id && it.requestId == rid }
            ?: GroupS(store.id("gr_"), name, randomCode(8), me.id, rid).also { it.levels[me.id] = "friends"; state.groups[it.id] = it }
        groupJson(g, me.id)
    }
    // An invite's preview needs no session: the welcome screen shows it before sign-in.
    route("GET", "/v1/invites/{code}") { r ->
        val g = state.groups.values.firstOrNull { it.code == r["code"] } ?: notFound("This invite is not valid any more.")
        j("name" to g.name, "member_count" to g.levels.size)
    }
    route("POST", "/v1/groups/join") { r ->
        val me = r.me()
        val code = r.body.need("code")
        val g = state.groups.values.firstOrNull { it.code == code } ?: notFound("This invite is not valid any more.")
        g.levels.putIfAbsent(me.id, "friends")
        groupJson(g, me.id)
    }
    route("PATCH", "/v1/groups/{id}") { r -> val g = myGroup(r); g.name = r.body.need("name").trim(); groupJson(g, r.me().id) }
    route("PUT", "/v1/groups/{id}/level") { r -> val g = myGroup(r); g.levels[r.me().id] = readLevel(r.body.str("level")); groupJson(g, r.me().id) }
    route("DELETE", "/v1/groups/{id}/membership") { r ->
        val g = myGroup(r)
        g.levels.remove(r.me().id)
        if (g.levels.isEmpty()) state.groups.remove(g.id)
        j()
    }

    route("GET", "/v1/friendships") { r -> friendshipsJson(r.me().id) }
    route("GET", "/v1/friend-codes/{code}") { r ->
        val me = r.me()
        val u = state.users.values.firstOrNull { it.friendCode == r["code"] }?.takeIf { !blocked(me.id, it.id) } ?: notFound("No one has this code.")
        member(u)
    }
    route("POST", "/v1/friendships") { r ->
        val me = r.me()
        val code = r.body.need("code")
        val u = state.users.values.firstOrNull { it.friendCode == code }?.takeIf { !blocked(me.id, it.id) } ?: notFound("No one has this code.")
        if (u.id == me.id) bad("That's your own code.")
        befriend(me.id, u.id)
        friendshipsJson(me.id)
    }
    route("POST", "/v1/friend-requests") { r ->
        val me = r.me()
        val other = state.users[r.body.need("user_id")]?.takeIf { !blocked(me.id, it.id) } ?: notFound("No such person.")
        if (other.id == me.id) bad("You can't befriend yourself.")
        when {
            friendship(me.id, other.id) != null -> {}
            state.requests.any { it.from == other.id && it.to == me.id } -> befriend(me.id, other.id)
            state.requests.none { it.from == me.id && it.to == other.id } -> state.requests += FriendRequestS(me.id, other.id, now())
        }
        friendshipsJson(me.id)
    }
    route("DELETE", "/v1/friend-requests/{userId}") { r ->
        val me = r.me(); val o = r["userId"]
        state.requests.removeAll { (it.from == me.id && it.to == o) || (it.from == o && it.to == me.id) }
        friendshipsJson(me.id)
    }
    route("PUT", "/v1/friendships/{userId}/level") { r ->
        val me = r.me()
        val f = friendship(me.id, r["userId"]) ?: notFound("Not a friend.")
        val level = readLevel(r.body.str("level"))
        if (f.a == me.id) f.levelA = level else f.levelB = level
        friendshipsJson(me.id)
    }
    route("DELETE", "/v1/friendships/{userId}") { r ->
        val me = r.me()
        state.friendships.removeAll { pair(it, me.id, r["userId"]) }
        friendshipsJson(me.id)
    }

    route("GET", "/v1/people/levels") { r -> val me = r.me(); j("people" to contacts(me.id).map { personLevel(me.id, it) }) }
    route("PUT", "/v1/people/{userId}/level") { r ->
        val me = r.me(); val other = r["userId"]
        if (other !in contacts(me.id)) notFound("Not someone you share with.")
        if (!r.body.containsKey("level")) bad("level is required (null clears it).")
        val map = state.personLevels.getOrPut(me.id) { LinkedHashMap() }
        if (r.body.isNull("level")) map.remove(other) else map[other] = readLevel(r.body.str("level"))
        personLevel(me.id, other)
    }
}

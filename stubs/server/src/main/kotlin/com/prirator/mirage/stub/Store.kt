/*
 * Stand-in for Mirage's backend server, for running and testing the app here: its state.
 * Everything the server remembers (users, tokens, groups, friendships, traces, gatherings, jobs…)
 * lives in one State object, written as JSON to <data>/state.json after every change, so a
 * restart keeps users signed in. Uploaded files live beside it under <data>/media/.
 */
package com.prirator.mirage.stub

import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class User(
    val id: String,
    var googleSub: String,
    var email: String? = null,
    var name: String? = null,
    var photoFile: String? = null,
    val createdAt: Long,
    var friendCode: String,
)

@Serializable
data class GroupS(
    val id: String,
    var name: String,
    var code: String,
    val createdBy: String,
    val requestId: String? = null,
    /** Member id to the level that member shares with the group, in join order. */
    val levels: LinkedHashMap<String, String> = LinkedHashMap(),
)

/** A friendship, one per pair; each side keeps the level it shares with the other. */
@Serializable
data class FriendshipS(val a: String, val b: String, var levelA: String = "friends", var levelB: String = "friends", val since: Long)

@Serializable
data class FriendRequestS(val from: String, val to: String, val createdAt: Long)

@Serializable
data class ReportS(val by: String, val kind: String, val id: String, val reason: String, val note: String? = null, val at: Long)

@Serializable
data class DeviceS(val userId: String, val platform: String, val fcmToken: String, val schedulePushes: Boolean, val at: Long)

@Serializable
data class GoingS(var goingAt: Long? = null)

@Serializable
data class SavedS(val setIds: MutableList<String> = mutableListOf(), var shareToken: String? = null)

@Serializable
data class EventS(
    val id: String?, val kind: String, val at: Long,
    val lat: Double? = null, val lon: Double? = null, val accuracyM: Double? = null,
    val battery: Int? = null, val charging: Boolean? = null, val lowPower: Boolean? = null,
    val accuracyMode: String? = null, val locationPermission: String? = null, val precise: Boolean? = null,
)

@Serializable
data class LookS(val id: String, val ground: String, val from: String, val to: String, val startedAt: Long, var expiresAt: Long, val endsAt: Long)

@Serializable
data class MembershipS(
    val id: String, val userId: String, val joinedAt: Long,
    var endedAt: Long? = null, var endedBy: String? = null,
    var on: Boolean = true, var until: Long? = null,
)

@Serializable
data class InvitationS(val userId: String, val by: String, val at: Long)

@Serializable
data class PlacedStage(val lat: Double, val lon: Double, val radiusM: Double)

@Serializable
data class GatheringS(
    val id: String,
    var name: String,
    var description: String = "",
    var code: String,
    val ownerId: String,
    var ownerLeft: Boolean = false,
    var alwaysOn: Boolean,
    var startsAt: Long,
    var endsAt: Long? = null,
    var endedAt: Long? = null,
    var timeZone: String,
    var boundary: List<List<Double>>,
    var areaRev: Int = 1,
    var rev: Int = 1,
    var referenceUploadIds: List<String> = emptyList(),
    val memberships: MutableList<MembershipS> = mutableListOf(),
    val invitations: MutableList<InvitationS> = mutableListOf(),
    var lineup: JsonObject? = null,
    val lineupUndo: MutableList<JsonObject?> = mutableListOf(),
    val placed: LinkedHashMap<String, PlacedStage> = LinkedHashMap(),
    var map: JsonObject? = null,
    var card: JsonObject? = null,
    val requestId: String? = null,
    val createdAt: Long,
) {
    val poly: List<LatLon> get() = boundary.map { LatLon(it[1], it[0]) }
    fun open(uid: String) = memberships.lastOrNull { it.userId == uid && it.endedAt == null }
    fun latest(uid: String) = memberships.lastOrNull { it.userId == uid }
}

@Serializable
data class UploadS(val id: String, val groundId: String, val userId: String, val file: String, val width: Int, val height: Int, val at: Long)

@Serializable
data class JobS(
    val id: String, val groundId: String, val kind: String, var state: String,
    val createdAt: Long, var finishedAt: Long? = null, var error: String? = null, var result: JsonObject? = null,
)

/** A seeded festival's revisions: bumped whenever its rendered pack or schedule changes (e.g. a new day). */
@Serializable
data class FestivalRevs(
    var packHash: String = "", var packRev: Int = 0,
    var scheduleHash: String = "", var scheduleRev: Int = 0,
    /** Schedules by revision (a few), to answer schedule changes with a diff. */
    val schedules: LinkedHashMap<Int, JsonObject> = LinkedHashMap(),
)

@Serializable
data class State(
    var seq: Long = 0,
    val users: LinkedHashMap<String, User> = LinkedHashMap(),
    val tokens: LinkedHashMap<String, String> = LinkedHashMap(),
    val devices: LinkedHashMap<String, DeviceS> = LinkedHashMap(),
    val groups: LinkedHashMap<String, GroupS> = LinkedHashMap(),
    val friendships: MutableList<FriendshipS> = mutableListOf(),
    val requests: MutableList<FriendRequestS> = mutableListOf(),
    /** viewer id → (other id → level the viewer shares with that person, overriding the default). */
    val personLevels: LinkedHashMap<String, LinkedHashMap<String, String>> = LinkedHashMap(),
    val blocks: LinkedHashMap<String, MutableSet<String>> = LinkedHashMap(),
    val reports: MutableList<ReportS> = mutableListOf(),
    /** user id → festival id → attendance. */
    val going: LinkedHashMap<String, LinkedHashMap<String, GoingS>> = LinkedHashMap(),
    /** "user|ground" → saved sets. */
    val saved: LinkedHashMap<String, SavedS> = LinkedHashMap(),
    /** "user|ground" → trace events in arrival order. */
    val traces: LinkedHashMap<String, MutableList<EventS>> = LinkedHashMap(),
    /** "user|yyyy-MM-dd" → base64 day key. */
    val dayKeys: LinkedHashMap<String, String> = LinkedHashMap(),
    /** "ground|from|to" → time of the last seek. */
    val seeks: LinkedHashMap<String, Long> = LinkedHashMap(),
    val looks: LinkedHashMap<String, LookS> = LinkedHashMap(),
    val gatherings: LinkedHashMap<String, GatheringS> = LinkedHashMap(),
    val uploads: LinkedHashMap<String, UploadS> = LinkedHashMap(),
    val jobs: MutableList<JobS> = mutableListOf(),
    val festivalRevs: LinkedHashMap<String, FestivalRevs> = LinkedHashMap(),
    var telemetryEvents: Long = 0,
)

/** Loads and saves [State] under [dataDir]. */
class Store(val dataDir: File) {
    private val file = File(dataDir, "state.json")
    val media = File(dataDir, "media")
    var state: State = load()
        private set

    private fun load(): State {
        dataDir.mkdirs(); media.mkdirs()
        if (!file.isFile) return State()
        return try {
            wire.decodeFromString(State.serializer(), file.readText())
        } catch (e: Exception) {
            System.err.println("mirage stand-in: unreadable ${file.path} (${e.message}); starting empty")
            State()
        }
    }

    /** Writes the state atomically. */
    fun save() {
        val tmp = File(dataDir, "state.json.tmp")
        tmp.writeText(wire.encodeToString(State.serializer(), state))
        if (!tmp.renameTo(file)) { file.delete(); tmp.renameTo(file) }
    }

    /** Set by reads that change state (new keys, new revisions), so they are saved too. */
    var dirty = false

    fun id(prefix: String): String = prefix + (++state.seq).toString(36) + randomCode(4)
}

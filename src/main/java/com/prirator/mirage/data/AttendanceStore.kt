/*
 * Keeps the user's festival rows keyed by id, seeded from a JSON file when constructed and then
 * replaced by server answers. refresh swaps in the whole server list, while markGoing and
 * unmarkGoing merge the single row the server returns. In both paths the whole map is written back
 * to the same file. The mutex makes refreshes and mark calls run one at a time, so a write cannot
 * interleave with a full reload. Callers observe the rows and friendsGoing flows, or read the id
 * sets derived from the current snapshot.
 */
package com.prirator.mirage.data

import com.prirator.mirage.core.model.MyFestival
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable

/// Going/attended rows, seeded from the cache file.
/// Server-wins on refresh and on mark/unmark (cache write-through).
class AttendanceStore(private val api: ApiClient, private val disk: Disk) {
    private val _rows = MutableStateFlow<Map<String, MyFestival>>(emptyMap())
    private val _friendsGoing = MutableStateFlow<Map<String, List<String>>>(emptyMap())
    val rows: StateFlow<Map<String, MyFestival>> = _rows
    val friendsGoing: StateFlow<Map<String, List<String>>> = _friendsGoing
    private val calls = Mutex() // serialize refreshes and mutations against each other

    init {
        // When readOrNull gives null, rows stay empty until the first refresh or mark call.
        disk.readOrNull(RowsFile.serializer(), FILE)?.let { f ->
            _rows.value = f.festivals.associateBy { it.id }
        }
    }

    /**
     * Each read recomputes the set from the current snapshot. A row with both goingAt and
     * attendedAt set appears in both sets.
     */
    val goingIds: Set<String> get() = _rows.value.values.filter { it.goingAt != null }.map { it.id }.toSet()
    val attendedIds: Set<String> get() = _rows.value.values.filter { it.attendedAt != null }.map { it.id }.toSet()

    suspend fun refresh() = calls.withLock {
        // The API call comes first, so if it throws, neither the file nor the flow changes.
        val list = api.myFestivals()
        disk.write(RowsFile.serializer(), RowsFile(list), FILE)
        _rows.value = list.associateBy { it.id }
    }

    suspend fun refreshFriendsGoing() {
        _friendsGoing.value = api.friendsGoing()
    }

    suspend fun markGoing(id: String) = calls.withLock { store(api.markGoing(id)) }
    suspend fun unmarkGoing(id: String) = calls.withLock { store(api.unmarkGoing(id)) }

    private fun store(row: MyFestival) {
        // updateAndGet returns the merged map, so the file holds exactly what was published. A row
        // with the same id replaces the old one.
        val map = _rows.updateAndGet { map -> map + (row.id to row) }
        disk.write(RowsFile.serializer(), RowsFile(map.values.toList()), FILE)
    }

    /**
     * Only the in-memory flows are cleared; the file stays, so a new store would seed from it
     * again.
     */
    fun reset() {
        _rows.value = emptyMap()
        _friendsGoing.value = emptyMap()
    }

    @Serializable
    private data class RowsFile(val festivals: List<MyFestival>)

    private companion object {
        const val FILE = "packs/attendance.json"
    }
}

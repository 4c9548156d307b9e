/*
 * Sends simulated push messages of each type and waits for the app's services to show the refresh
 * that type should trigger, then checks which notifications were posted. Most tests sign in
 * through App, set up state on the shared TestServer, and deliver a push built from string key and
 * value pairs. Each then polls a service StateFlow with until, because the refresh happens off the
 * test thread. The notifications list is read last, so each test checks both the data effect and
 * the number or channel of alerts.
 */
package com.prirator.mirage.background

import com.prirator.mirage.background.Background.FESTIVAL
import com.prirator.mirage.background.Background.event
import com.prirator.mirage.background.Background.notifications
import com.prirator.mirage.background.Background.push
import com.prirator.mirage.background.Background.str
import com.prirator.mirage.background.Background.token
import com.prirator.mirage.background.Background.until
import com.prirator.mirage.friends.Friends
import com.prirator.mirage.host.App
import com.prirator.mirage.host.MirageTestRunner
import com.prirator.mirage.host.TestServer
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith

/** A delivered push of each kind PushService.handle tells apart does its refresh or posts its alert. */
@RunWith(MirageTestRunner::class)
class PushJobsTest {
    companion object {
        /**
         * Starts the test server once before the class; every TestServer call and push below
         * relies on it.
         */
        @BeforeClass @JvmStatic fun server() { TestServer.use() }
    }

    /**
     * A getter, not a stored value, so each use reads whatever App.services holds at that moment
     * rather than a value captured when the test object was built.
     */
    private val services get() = App.services

    @Test fun aPackChangedPushRefreshesThePackToItsRevision() {
        App.signIn("Packer")
        until("the pack is loaded") { services.packs.pairs.value[FESTIVAL] != null }
        // Raises the festival's pack revision on the server inside read and returns the new value,
        // so the push names a revision the client has not loaded yet; a stored 1 becomes 2, and 2
        // is pushed.
        val rev = TestServer.server.read { s -> s.festivalRevs.getValue(FESTIVAL).let { it.packRev += 1; it.packRev } }
        push("type" to "pack_changed", "festival_id" to FESTIVAL, "pack_rev" to "$rev")
        until("the pack moves to $rev") { services.packs.pairs.value[FESTIVAL]?.pack?.packRev == rev }
        // A pack_changed push refreshes without notifying, so no notification may exist.
        assertTrue(notifications.isEmpty())
    }

    @Test fun aGroupJoinedPushRefreshesTheCrewAndPostsItsAlert() {
        val me = App.signIn("Crewer")
        val group = TestServer.call("POST", "/v1/groups", token(me), buildJsonObject { put("name", "Dune Crew") })
        // Loads the new group into the client before the push, so the member count checked below
        // can only grow through the push's refresh.
        App.await { services.groups.refresh() }
        // A second user with a random id, so repeated runs never reuse an account, joins by the
        // group's code on the server.
        val (_, joiner) = TestServer.signIn("g-" + UUID.randomUUID(), "Joiner")
        TestServer.call("POST", "/v1/groups/join", joiner, buildJsonObject { put("code", group.str("code")) })
        push("type" to "group_joined", "group_id" to group.str("id"), "title" to "Joiner joined Dune Crew")
        // The client knows one member until the push makes it refetch; a size of 2 shows the crew
        // was reloaded.
        until("the crew shows two") { services.groups.groups.value.single { it.id == group.str("id") }.members.size == 2 }
        // single() also requires that exactly one notification was posted.
        assertEquals("friends", notifications.single().channelId)
    }

    @Test fun friendArrivedAndLookPushesPollTheFriends() {
        val pair = Friends.users("Arrivee", "Arriver")
        Friends.fix(pair, 52.3001, 4.9002)
        // Waits until FESTIVAL is the live festival, because both pushes below name that festival.
        until("the festival is live") { services.packs.liveFestival.value?.id == FESTIVAL }
        push("type" to "friend_arrived", "festival_id" to FESTIVAL, "user_id" to pair.otherId)
        until("the friend shows") { pair.otherId in services.friends.positions.value }
        // Snapshot of the poll counter; the look push must raise it above this value, whatever
        // polls ran earlier.
        val polls = services.friends.pollCount.value
        push("type" to "look", "festival_id" to FESTIVAL)
        until("the look polls") { services.friends.pollCount.value > polls }
        // The two pushes together leave exactly one notification.
        assertEquals(1, notifications.size)
    }

    @Test fun eventPushesRefreshTheEventsRefetchItsPackAndPollIt() {
        val me = App.signIn("Guest")
        val (_, host) = TestServer.signIn("g-" + UUID.randomUUID(), "Host")
        // The host creates an event that started ten minutes ago and invites the signed-in user.
        val ev = event(host, "Dune Supper", Instant.now().minusSeconds(600), invite = me.id)
        val id = ev.str("id")
        // Each gathering push is followed by a wait on the state it should refresh: invitations,
        // then gatherings, then the pack, then the poll counter.
        push("type" to "gathering_invited", "code" to ev.str("code"), "gathering_id" to id)
        until("the invitation shows") { services.gatherings.invitations.value.any { it.gatheringId == id } }
        // Joins on the server before the push, so the refetch triggered by gathering_joined finds
        // the membership.
        TestServer.call("POST", "/v1/gatherings/join", token(me), buildJsonObject { put("code", ev.str("code")) })
        push("type" to "gathering_joined", "gathering_id" to id)
        until("the event shows") { services.gatherings.gatherings.value.any { it.id == id } }
        // Renames the event on the server; the refetched pack must carry the new name.
        TestServer.call("PATCH", "/v1/gatherings/$id", host, buildJsonObject { put("name", "Dune Dinner") })
        push("type" to "gathering_pack_changed", "gathering_id" to id)
        until("the event's pack is refetched") { services.packs.pairs.value[id]?.pack?.name == "Dune Dinner" }
        // Makes the event the live one, which the gathering_arrived poll check below waits for.
        services.packs.choose(id)
        until("the event is live") { services.packs.liveFestival.value?.id == id }
        val polls = services.friends.pollCount.value
        push("type" to "gathering_arrived", "gathering_id" to id, "user_id" to "someone")
        until("the event is polled") { services.friends.pollCount.value > polls }
        // The gathering pushes in this test leave three notifications in total.
        assertEquals(3, notifications.size)
    }

    @Test fun alertOnlyPushesPostOnTheirChannelAndOthersAreDropped() {
        App.signIn("Alerted")
        until("the festivals are listed") { services.packs.festivals.value.isNotEmpty() }
        // user_ids is sent as a JSON array encoded inside a string value.
        push("type" to "stage_arrived", "festival_id" to FESTIVAL, "zone_id" to "z1", "user_ids" to "[\"u1\"]", "body" to "At the Dune")
        push("type" to "saved_set_changed", "festival_id" to FESTIVAL, "set_id" to "s-102")
        // An unknown festival id and an unknown type post nothing; the test goes on without an
        // exception.
        push("type" to "pack_changed", "festival_id" to "no-such-festival")
        push("type" to "no_such_type")
        // The list follows posting order: stage_arrived posts on friends, saved_set_changed posts
        // on sets, and the last two pushes add nothing.
        assertEquals(listOf("friends", "sets"), notifications.map { it.channelId })
    }
}

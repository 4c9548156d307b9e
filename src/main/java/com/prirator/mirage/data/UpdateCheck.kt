/*
 * Asks a builds fetcher for answers and publishes them through two state flows: an optional banner
 * offer and an optional required update. foreground() starts a timer loop and asks once right
 * away, and background() cancels the timer and bumps the generation. Each check takes a number
 * from begin(), and ask() drops any answer whose number is no longer the latest. An answer that
 * was overtaken by background() can still set the banner but not the requirement. Screens register
 * through setWait() to hold back a new requirement, and releasing the last one asks again.
 */
package com.prirator.mirage.data

import android.util.Log
import com.prirator.mirage.core.RequiredUpdates
import com.prirator.mirage.core.Requirement
import com.prirator.mirage.core.UpdateOffer
import com.prirator.mirage.core.Updates
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Asks the server for builds and turns the answer into an optional update banner (sideload only)
 * and an optional required update. Only the "sideload" and "play" channels ask at all.
 *
 * While the app is in the foreground the check repeats every [RECHECK_MILLIS]. Each check is
 * numbered, and only the answer to the latest one counts; a generation number, bumped when the app
 * goes to the background, keeps stale answers from changing the requirement.
 */
class UpdateCheck(
    private val channel: String,
    private val ownBuild: Long,
    private val packageName: String,
    private val scope: CoroutineScope,
    private val fetch: suspend () -> ApiClient.Builds,
    ) {
    /**
     * Number of the most recent check begun; it starts at 0, so the first check is 1.
     */
    private var latest = 0
    private var foreground = false
    /**
     * Set by close() and never reset here, so closable offers stay hidden for the life of this
     * object.
     */
    private var closed = false
    /**
     * Bumped by background(); ask() compares it with the generation its check started in.
     */
    private var generation = 0
    /**
     * The timer job, or null while no timer runs.
     */
    private var repeat: Job? = null

    private val _shown = MutableStateFlow<UpdateOffer?>(null)
    /** The update banner currently shown, or null. */
    val shown: StateFlow<UpdateOffer?> = _shown

    private val _required = MutableStateFlow<Requirement?>(null)
    /** The required update currently in force, or null. */
    val required: StateFlow<Requirement?> = _required

    companion object {
        // Keys for screens that hold back a new requirement while they are up.
        const val WAIT_SIGN_IN = "sign-in"
        const val WAIT_ONBOARDING = "onboarding"
        const val WAIT_SYSTEM = "system"
        const val WAIT_PERMISSION = "permission"
        const val WAIT_CAMERA_PHOTO = "camera.photo"
        const val WAIT_CAMERA_SCANNER = "camera.scanner"
        const val WAIT_DIRECTION_MAP = "direction.map"
        const val WAIT_DIRECTION_PEOPLE = "direction.people"
        const val WAIT_DIRECTION_PUSH = "direction.push"
        const val WAIT_DIRECTION_FRIENDS = "direction.friends"
        const val WAIT_RECREATION = "recreation"
        const val WAIT_INVITE = "invite"

        /** Interval between checks while the app is in the foreground. */
        const val RECHECK_MILLIS = 60_000L
    }

    /** Keys of the screens currently up that hold back a new requirement. */
    private val waits = mutableSetOf<String>()

    // The number of the last check that got its answer, and the generation the latest check
    // started in; together they tell whether a check is still in flight.
    private var answered = 0
    private var latestGeneration = 0

    /** Starts the repeating check and asks once right away. */
    fun foreground() {
        foreground = true
        startRepeat()
        start()
    }

    /** Stops the repeating check and makes answers to checks in flight stale. */
    fun background() {
        foreground = false
        generation++
        repeat?.cancel()
        repeat = null
    }

    /** Marks a screen as up ([active]) or gone under [key]. */
    fun setWait(key: String, active: Boolean) {
        // add() and remove() report whether the set changed, so a repeated add or removing an
        // absent key starts nothing.
        val changed = if (active) waits.add(key) else waits.remove(key)
        // The last waiting screen went away in the foreground: ask again, unless a check of the
        // current generation is still waiting for its answer.
        if (changed && !active && waits.isEmpty() && foreground
            && !(answered < latest && latestGeneration == generation)) start()
    }

    /** Ask again after a destination has failed. */
    fun destinationFailed() {
        start()
    }

    private fun start() {
        if (!asks()) return
        // begin() runs before launch, so the number is taken when start() is called, not when the
        // coroutine runs.
        val (mine, gen) = begin()
        scope.launch { ask(mine, gen) }
    }

    /** Runs one check and returns once it has been answered. */
    suspend fun check() {
        if (!asks()) return
        val (mine, gen) = begin()
        ask(mine, gen)
    }

    private fun asks() = channel == "sideload" || channel == "play"

    private fun begin(): Pair<Int, Int> {
        // Example: generation 2 and latest 4 record latestGeneration 2 and return (5, 2).
        latestGeneration = generation
        return ++latest to generation
    }

    private suspend fun ask(mine: Int, gen: Int) {
        val builds = try {
            fetch()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w("UpdateCheck", "GET /v1/builds failed", e)
            // A failed fetch becomes null, which later hides the banner and clears the
            // requirement.
            null
        }
        // Only the answer to the latest check counts.
        if (mine != latest) return
        // Recorded even when the generation is stale, so setWait() no longer treats this check as
        // in flight.
        answered = mine

        // The banner is only offered to sideloaded builds.
        if (channel == "sideload") showBanner(banner(builds))

        // The requirement only follows answers from the current generation.
        if (gen != generation) return
        // The requirement needs status exactly 200 while the banner accepts any 2xx; a 204 answer
        // can show a banner yet clear the requirement.
        apply(builds?.takeIf { it.status == 200 }?.let { RequiredUpdates.read(it.body, channel, ownBuild, packageName) })
    }

    /** The offer in a successful answer, or null when there is none or it does not decode. */
    private fun banner(answer: ApiClient.Builds?): UpdateOffer? = answer
        ?.takeIf { it.status in 200..299 }
        ?.let {
            try {
                Updates.offer(Updates.decode(it.body, "android"), ownBuild)
            } catch (e: Exception) {
                Log.w("UpdateCheck", "GET /v1/builds did not decode", e)
                null
            }
        }

    /** Shows [offer], unless the banner was closed and the offer may be closed. */
    private fun showBanner(offer: UpdateOffer?) {
        // A null offer always hides the banner; after close() only offers that may not be closed
        // are shown.
        _shown.value = when {
            offer == null -> null
            closed && offer.closable -> null
            else -> offer
        }
    }

    /** Clears the requirement, updates one already in force, or puts a new one in force only while
     *  no screen is waiting. */
    private fun apply(requirement: Requirement?) {
        // A null requirement always clears. Once one is in force, later ones replace it even while
        // screens wait; waits hold back only the first.
        when {
            requirement == null -> _required.value = null
            _required.value != null -> _required.value = requirement
            waits.isEmpty() -> _required.value = requirement
            else -> Unit
        }
    }

    /** Checks every [RECHECK_MILLIS] until cancelled. */
    private fun startRepeat() {
        // A timer that is still running is kept.
        if (!asks() || repeat?.isActive == true) return
        // The delay comes first because foreground() already asks right away. check() runs inside
        // this job, so cancel() also stops a check in progress.
        repeat = scope.launch {
            while (true) {
                delay(RECHECK_MILLIS)
                check()
            }
        }
    }

    /** Hides the banner if it may be closed, and keeps closable banners hidden from now on. */
    fun close() {
        closed = true
        // Applies the closed rule to the banner already shown, hiding it if it is closable.
        showBanner(_shown.value)
    }

    /** Shows [offer] as if the server had sent it. */
    fun showForDebug(offer: UpdateOffer) = showBanner(offer)

    /** Puts [requirement] in force as if the server had sent it. */
    fun requireForDebug(requirement: Requirement) {
        // Bypasses apply(), so waiting screens do not hold this requirement back.
        _required.value = requirement
    }
}

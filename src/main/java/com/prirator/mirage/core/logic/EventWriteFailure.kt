/*
 * Turns a failed Event write into one of a few failures the user can read. The inputs are the HTTP
 * status, the server's code and message, whether the network failed, and the write site. `of`
 * tests its cases in a fixed order: no status, then 403 by code, 404, 409 (only while deleting),
 * 503, and then 400 by site. An invalid 400 at any other site goes to `invalid`. That picks fixed
 * wording, the server's own sentence through `sentence`, or the plain line. Anything not matched
 * ends as the plain line.
 */
package com.prirator.mirage.core.logic

/**
 * What the user reads when a write of an Event didn't land, so the editor can show the failure
 * instead of closing as though it had worked. The same status, code and message always give the
 * same failure.
 */
sealed interface EventWriteFailure {
    /** A plain line of text to show. */
    data class Line(val text: String) : EventWriteFailure

    /** The event has ended. */
    data object Ended : EventWriteFailure

    /** The user is no longer in the event. */
    data object NoLongerIn : EventWriteFailure

    /** The event is gone. */
    data object Gone : EventWriteFailure

    /** A switch refused as invalid. */
    data object SwitchRefused : EventWriteFailure

    /** A pause refused, or any other refused switch. */
    data object PauseRefused : EventWriteFailure

    companion object {
        const val ENDED = "This event has ended."
        const val NO_LONGER_IN = "You're no longer in this event."
        const val NETWORK = "Mirage couldn't reach the server. Check your connection and try again."
        const val HAS_VISITS = "Someone has been here, so it can only be ended."

        /**
         * "Try again." alone would tell the user to put back a crew or a friend they had put
         * there on purpose.
         */
        const val PICK_AGAIN = "Your crews or friends changed. Pick again."
        const val TIME_PASSED = "That time has passed. Pick a later one."
        const val PICTURE_GONE = "That picture is gone. Add it again."
        const val PICTURE_UNREADABLE = "That picture couldn't be read. Try another."
        const val UNAVAILABLE = "Not available yet."
        const val PLAIN = "Something went wrong. Try again."

        /**
         * The writes whose invalid 400 message is shown to the user as the server wrote it.
         */
        val SHOWS_SERVER_SENTENCE: Set<EventWriteSite> =
            setOf(EventWriteSite.LineupSave, EventWriteSite.LineupParse, EventWriteSite.Area, EventWriteSite.Stage, EventWriteSite.Approve)

        /**
         * Classify a failed write of an Event. [status] is null when the HTTP call could not be
         * made at all. [code] is the server's error code (`ended`, `forbidden`, `has_visits`,
         * `invalid`). [deleting] is set only from the delete flow; a 409 `has_visits` answer is
         * reworded there alone.
         */
        fun of(
            status: Int?,
            code: String?,
            serverMessage: String,
            network: Boolean,
            site: EventWriteSite,
            deleting: Boolean = false,
        ): EventWriteFailure = when {
            // With no HTTP answer at all, the network flag chooses between the connection message
            // and the plain one.
            status == null -> Line(if (network) NETWORK else PLAIN)
            status == 403 && code == "ended" -> Ended
            status == 403 && code == "forbidden" -> NoLongerIn
            status == 404 -> Gone
            // Outside the delete flow, a 409 `has_visits` matches nothing and falls through to the
            // plain line.
            status == 409 && code == "has_visits" && deleting -> Line("Someone has been here, so it can only be ended.")
            status == 503 -> Line(UNAVAILABLE)
            // This branch and the next come before the generic invalid check, so a Switch or Pause
            // 400 never shows the server's message. At Switch, any code other than `invalid`,
            // including null, gives PauseRefused.
            status == 400 && site == EventWriteSite.Switch ->
                if (code == "invalid") SwitchRefused else PauseRefused
            status == 400 && site == EventWriteSite.Pause -> PauseRefused
            // At every other site, a 400 with a different or null code becomes the plain line.
            status == 400 && code == "invalid" -> invalid(site, serverMessage)
            else -> Line(PLAIN)
        }

        /**
         * The line for an invalid 400: a fixed wording for invites and pictures, the server's own
         * message for the sites that show it, and the plain failure otherwise.
         */
        private fun invalid(site: EventWriteSite, serverMessage: String): Line = when {
            // Invite and the two picture sites get fixed wording whatever the server wrote.
            site == EventWriteSite.Invite -> Line(PICK_AGAIN)
            site == EventWriteSite.UploadReference -> Line(PICTURE_GONE)
            site == EventWriteSite.Upload -> Line(PICTURE_UNREADABLE)
            // A blank message becomes the plain line. This also keeps `sentence` from getting an
            // empty string, where `last()` would throw.
            site in SHOWS_SERVER_SENTENCE && serverMessage.isNotBlank() -> Line(sentence(serverMessage))
            else -> Line(PLAIN)
        }

        /**
         * The server message trimmed, with its first letter capitalised and a full stop added
         * when it ends without punctuation.
         */
        private fun sentence(message: String): String {
            // For example, "  name too long " becomes "Name too long.", and "done!" becomes
            // "Done!" with no stop added.
            val t = message.trim().replaceFirstChar { it.uppercase() }
            return if (t.last() in ".!?") t else "$t."
        }
    }
}

/*
 * Tells EventWriteFailure.of which write failed, so it can read a 400 by site. Other matches no
 * site-specific branch.
 */
package com.prirator.mirage.core.logic

/**
 * Which write of an Event is failing. The same HTTP status and code mean different things at
 * different writes.
 */
enum class EventWriteSite {
    LineupSave,
    LineupParse,
    Area,
    Stage,
    Approve,
    Invite,
    Switch,
    Pause,

    // The picture: reporting the reference, and sending the image itself.
    UploadReference,
    Upload,
    Other,
}

package com.prirator.mirage.core.logic

/** The Profile screen's sections. */
enum class ProfileSectionKind { Now, UpNext, YouTwo, SetsCaught }

package com.prirator.mirage.ui.me

/** Action menu entry. */
enum class MeAction { Pause, Leave }

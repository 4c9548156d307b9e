/*
 * Five icon kinds a link can use: camera, music, video, waveform or external.
 */
package com.prirator.mirage.core.logic

enum class LinkIconKind { CAMERA, MUSIC, VIDEO, WAVEFORM, EXTERNAL }

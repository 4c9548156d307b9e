/*
 * Decodes the release channel's entry, build 12 with floor 11, then checks the offers: below the
 * floor, one that can't be closed; at the floor, a closable one; at the current build, none. The
 * null ios entry and the debug channel both give null.
 */
package com.prirator.mirage.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class UpdatesTest {
    private val body = """{"android":{"build":12,"version":"1.2","url":"https://app.example/a.apk","min_build":11},"ios":null}"""

    @Test fun onlyANewerBuildIsOfferedAndBelowTheFloorItCantBeClosed() {
        val build = Updates.decode(body, Updates.channel("release")!!)
        assertEquals(false, Updates.offer(build, 10)!!.closable)
        assertEquals(true, Updates.offer(build, 11)!!.closable)
        assertNull(Updates.offer(build, 12))
        assertNull(Updates.decode(body, "ios"))
        assertNull(Updates.channel("debug"))
    }
}

/*
 * Checks that links built by FestivalLinks parse back to the same festival, kind, id and token,
 * and that other link shapes give null.
 */
package com.prirator.mirage.core

import com.prirator.mirage.core.logic.FestivalLinks
import com.prirator.mirage.core.logic.ParsedFestivalLink
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class FestivalLinksTest {
    @Test fun linksTheAppMakesParseBack() {
        // The ids contain a space and a slash, so setUrl must encode them and parse must decode
        // them back exactly.
        val set = FestivalLinks.setUrl(FestivalLinks.HOST, "fest 1", "set/a")
        assertEquals(ParsedFestivalLink("fest 1", "set", "set/a"), FestivalLinks.parse(set))
        val day = FestivalLinks.dayUrl(FestivalLinks.HOST, "fest", "d1", "tok")
        assertEquals(ParsedFestivalLink("fest", "day", "d1", "tok"), FestivalLinks.parse(day))
        // A second host is accepted, and capital letters in it still match.
        assertEquals(ParsedFestivalLink("fest"), FestivalLinks.parse("https://LEGACY-share.example/f/fest"))
    }

    @Test fun otherShapesAreRejected() {
        // Each link differs from a valid one in a single respect: scheme, an explicit port, host,
        // an unknown kind, an empty path segment, or a broken percent escape.
        for (url in listOf(
            "http://share.example/f/fest",
            "https://share.example:443/f/fest",
            "https://evil.example/f/fest",
            "https://share.example/f/fest/song/x",
            "https://share.example/f/fest//set",
            "https://share.example/f/fest/set/%4",
        )) assertNull(url, FestivalLinks.parse(url))
    }
}

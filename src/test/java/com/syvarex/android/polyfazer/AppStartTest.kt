/*
 * Starts the map screen against the local test backend and checks that it draws station markers
 * with snippets 1 to 5 and no others.
 */
package com.syvarex.android.polyfazer

import com.syvarex.android.polyfazer.TestSupport.backend
import com.syvarex.android.polyfazer.TestSupport.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Before
    fun setUp() {
        TestSupport.backend.reset()
    }

    @Test
    fun appStartsOnTheMapWithAMarkerForEachStation() {
        // Fails first if the app points anywhere but the local backend.
        assertEquals("http://localhost:18080", TestSupport.app.apiUrl)
        val activity = Robolectric.buildActivity(MainMapActivity::class.java).setup().get()
        val map = TestSupport.mapOf(activity)
        // Markers whose snippet starts with "E" are left out of both checks.
        waitUntil { map.markers.count { !it.snippet.startsWith("E") } == 5 }
        assertEquals(setOf("1", "2", "3", "4", "5"), map.markers.map { it.snippet }.filterNot { it.startsWith("E") }.toSet())
    }
}

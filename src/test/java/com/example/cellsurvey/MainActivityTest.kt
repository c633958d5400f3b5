/*
 * Checks that stored points survive a repository restart. Their ids come back in order, the next
 * add gets the following id, and the main screen shows one marker per point together with the
 * matching count.
 */
package com.example.cellsurvey

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.overlay.Marker
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : AppTestBase() {

    @Test fun storedPointsComeBackAfterARestartOnTheMapAndInTheCount() {
        val repo = CellRepo.get(RuntimeEnvironment.getApplication())
        repo.add(CellPoint(latitude = 13.75, longitude = 100.5, networkType = "4G", tac = 1001, ci = 50001))
        repo.add(CellPoint(latitude = 13.76, longitude = 100.51, networkType = "5G", tac = 1001, nci = 7000001))
        // After the restart the repository is read back from storage. The ids are still 1 and 2,
        // and the next add gets id 3, so numbering carries on.
        restartRepo()
        val again = CellRepo.get(RuntimeEnvironment.getApplication())
        assertEquals(listOf(1L, 2L), again.all().map { it.id })
        assertEquals(3L, again.add(CellPoint(latitude = 1.0, longitude = 1.0)).id)

        val a = main()
        val map = a.find<org.osmdroid.views.MapView>(R.id.map)
        // One marker for each of the three stored points.
        assertEquals(3, map.overlays.count { it is Marker })
        assertEquals("จำนวนจุด: 3", a.find<TextView>(R.id.txtCount).text.toString())
    }
}

/*
 * Checks the central cell database and the lookup chain. CentralUploader merges points per cell
 * into stub Firestore documents, dropping far-off points and adding to stored counts.
 * SearchHelper.search tries the central base, MLS, BeaconDB and Unwired in turn, shown by clearing
 * one stub source at a time. The last tests drive the upload, search, tower and web buttons on the
 * main screen.
 */
package com.example.cellsurvey

import android.content.Intent
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LookupTest : AppTestBase() {
    /**
     * Four points at the corners of a box about 0.01° wide, so their centroid is easy to check.
     */
    private val near = listOf(13.70 to 100.50, 13.71 to 100.50, 13.70 to 100.51, 13.71 to 100.51)
    /**
     * An LTE point for MCC 520, MNC 03, TAC 1001. Only the position and the CI vary.
     */
    private fun lte(p: Pair<Double, Double>, ci: Long = 12345678) =
        CellPoint(latitude = p.first, longitude = p.second, mcc = "520", mnc = "03", networkType = "4G", tac = 1001, ci = ci)
    private fun MainActivity.status() = find<android.widget.TextView>(R.id.txtStatus).text.toString()
    private fun search(lac: Int, ci: Long, mnc: String = "03") = SearchHelper.search("520", mnc, lac, ci)

    @Test fun uploadGroupsPerCellTrimsOutliersAndAddsToStoredCounts() {
        val umts = CellPoint(latitude = 13.7, longitude = 100.5, networkType = "3G", lac = 300, ci = 123456)
        // Four box points, one point at 13.80 and one 3G point give a result of 2 to 2, for two
        // cells. The 4G document counts n = 4, so the 13.80 point was left out.
        assertEquals(2 to 2, CentralUploader.upload(near.map { lte(it) } + lte(13.80 to 100.50) + umts))
        val doc = stubs.firestore.fields("survey/1001_12345678")!!
        assertEquals("4", doc.getJSONObject("n").getString("integerValue"))
        // The 3G document is keyed by LAC 300 and CI 57920, the low 16 bits of 123456.
        assertEquals("57920", stubs.firestore.fields("survey/300_57920")!!.getJSONObject("ci").getString("stringValue"))
        CentralUploader.upload(near.take(2).map { lte(it) })
        // A second upload of two points adds to the stored count: 4 + 2 = 6.
        assertEquals("6", stubs.firestore.fields("survey/1001_12345678")!!.getJSONObject("n").getString("integerValue"))
        // the central source reads the centroid and the radius of the box's area
        val r = search(1001, 12345678)!!
        // Over the six stored points, the latitude is (3×13.70 + 3×13.71)/6 = 13.705 and the
        // longitude is (4×100.50 + 2×100.51)/6 ≈ 100.50333.
        assertEquals("ฐานกลาง", r.source); assertEquals(13.705, r.lat, 1e-9); assertEquals(100.50333, r.lon, 1e-5)
        assertEquals(619, r.acc)
    }

    @Test fun sourcesAreTriedCentralMlsBeaconDbUnwiredThenNone() {
        CentralUploader.upload(listOf(lte(near[0])))
        assertEquals("ฐานกลาง", search(1001, 12345678)!!.source)
        // Each clear empties one stub source, so the next lookup must fall through to the
        // following source. With all four empty, search returns null.
        stubs.firestore.docs.clear()
        assertEquals(SearchHelper.Result(13.7563, 100.5018, 800, "MLS"), search(1001, 12345678))
        stubs.web.mls.clear()
        assertEquals("BeaconDB", search(1001, 12345678)!!.source)
        stubs.beacon.towers.clear()
        assertEquals("Unwired", search(1001, 12345678)!!.source)
        stubs.web.unwired.clear()
        assertNull(search(1001, 12345678))
    }

    @Test fun mlsMatchesLongIdsAndBeaconDbTriesOtherMncsButRejectsCoarseFixes() {
        // The MLS stub answers TAC 1010, CI 1234567 with latitude 13.8.
        assertEquals(13.8, search(1010, 1234567)!!.lat, 0.0)
        stubs.web.mls.clear()
        // With MLS empty, cell 1020/7777 is found by BeaconDB at ±900 m. For cell 1030/8888 the
        // answer comes from Unwired at ±5000 m instead.
        assertEquals(SearchHelper.Result(13.9, 100.7, 900, "BeaconDB"), search(1020, 7777))
        assertEquals(SearchHelper.Result(14.0, 100.8, 5000, "Unwired"), search(1030, 8888))
    }

    @Test fun uploadButtonShowsCellsUploaded() {
        val a = main()
        a.find<android.view.View>(R.id.btnUpload).performClick()
        assertEquals("ยังไม่มีจุดให้อัพโหลด", ShadowToast.getTextOfLatestToast())
        CellRepo.get(a).add(lte(near[0]))
        a.find<android.view.View>(R.id.btnUpload).performClick()
        // The status reports how many cells were uploaded out of how many distinct cells were
        // stored.
        waitUntil { a.status() == "อัพโหลดฐานกลางแล้ว 1 จาก 1 เซลล์" }
    }

    @Test fun searchButtonFillsTheCurrentCellAndShowsTheResult() {
        Phone.grant(); Phone.twoSims()
        val a = main()
        a.find<android.view.View>(R.id.btnSearch).performClick(); waitUntil { true }
        val fields = allViews(latestDialog().window!!.decorView).filterIsInstance<EditText>()
        // The search dialog starts filled with SIM1's serving cell from Phone.twoSims: MCC 520,
        // MNC 03, TAC 1001, CI 12345678.
        assertEquals(listOf("520", "03", "1001", "12345678"), fields.map { it.text.toString() })
        latestDialog().press(AlertDialog.BUTTON_POSITIVE)
        waitUntil { a.status() == "พบ LAC 1001 CI 12345678: MLS ±800 ม." }

        a.find<android.view.View>(R.id.btnSearch).performClick(); waitUntil { true }
        // A blank CI is refused with a toast, and no search is made.
        allViews(latestDialog().window!!.decorView).filterIsInstance<EditText>()[3].setText("")
        latestDialog().press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("กรอก MCC, MNC, LAC, CI เป็นตัวเลขให้ครบ", ShadowToast.getTextOfLatestToast())

        a.find<android.view.View>(R.id.btnSearch).performClick(); waitUntil { true }
        // No stub source knows CI 42, so the status reports the cell as not found.
        allViews(latestDialog().window!!.decorView).filterIsInstance<EditText>()[3].setText("42")
        latestDialog().press(AlertDialog.BUTTON_POSITIVE)
        waitUntil { a.status() == "ไม่พบตำแหน่งของเซลล์นี้" }
    }

    @Test fun towerButtonWritesTowerPositionsIntoThePoints() {
        val repo = CellRepo.get(Phone.ctx)
        repo.add(lte(near[0])); repo.add(lte(near[1])); repo.add(lte(near[2], ci = 42))
        val a = main()
        a.find<android.view.View>(R.id.btnTower).performClick()
        // Three points cover two distinct cells. Only cell 12345678 is found, so the status
        // reports 1 of 2.
        waitUntil { a.status() == "พบเสา 1 จาก 2 เซลล์" }
        // Both points of the found cell get the MLS latitude 13.7563, and the CI 42 point keeps a
        // null towerLat.
        assertEquals(listOf(13.7563, 13.7563, null), repo.all().map { it.towerLat })
    }

    @Test fun webButtonOpensTheLookupSite() {
        val a = main()
        a.find<android.view.View>(R.id.btnWeb).performClick()
        val i = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action); assertEquals(SearchHelper.WEB, i.dataString)
    }
}

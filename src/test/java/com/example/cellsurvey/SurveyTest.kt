/*
 * Covers the survey screen. Starting a survey stores one point per SIM each collection interval
 * once a GPS location exists, and stopping or exiting halts it. Also covered: refused permissions,
 * saving a single noted point, clearing points, following and centring on the user, collapsing the
 * panel, and the frequency and summary dialogs. The helpers run the main looper after each click
 * and step it one collection interval at a time, so timed collection runs inside the test.
 */
package com.example.cellsurvey

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SurveyTest : AppTestBase() {

    private fun MainActivity.text(id: Int) = find<TextView>(id).text.toString()
    /**
     * Idling the main looper after the click lets posted work finish before the test reads the
     * screen.
     */
    private fun MainActivity.click(id: Int) { find<View>(id).performClick(); shadowOf(Looper.getMainLooper()).idle() }
    /**
     * The marker titled for the user's own position is left out, so only point markers are
     * counted.
     */
    private fun MainActivity.markers() = find<MapView>(R.id.map).overlays.count { it is Marker && it.title != "ตำแหน่งของฉัน" }
    /**
     * Moves the main looper clock on by one collection interval, enough for one collection tick.
     */
    private fun tickOnce() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Config.COLLECT_INTERVAL_MS))

    @Test fun surveyStoresEachSimsServingCellEveryIntervalUntilStopped() {
        Phone.grant(); Phone.twoSims()
        val a = main()
        a.click(R.id.btnStart)
        // With no GPS location yet, starting only shows the waiting status and stores nothing.
        assertEquals("ยังไม่มีตำแหน่ง GPS — รอสัญญาณ", a.text(R.id.txtStatus))
        assertEquals(0, CellRepo.get(a).count())

        Phone.fix(13.75, 100.5); tickOnce()
        val pts = CellRepo.get(a).all()
        assertEquals(listOf("4G", "5G"), pts.map { it.networkType })
        // SIM2's 5G point has no CI; its NR identity goes in nci instead.
        assertEquals(listOf(12345678L, null), pts.map { it.ci })
        assertEquals(1234567890L, pts[1].nci)
        assertEquals(13.75, pts[0].latitude, 0.0)
        assertEquals(2, a.markers())
        assertEquals("จำนวนจุด: 2", a.text(R.id.txtCount))
        // One line per SIM: slot, carrier, type, area code, cell id, signal, band and frequency.
        assertEquals("SIM1 AIS 4G TAC 1001 CI 12345678 -95 dBm B3 1815.0 MHz\n" +
            "SIM2 TRUE 5G TAC 2002 NCI 1234567890 -90 dBm n78 3489.4 MHz", a.text(R.id.txtCurrent))

        // Each tick adds two points. After stopping, further ticks add none.
        tickOnce(); assertEquals(4, CellRepo.get(a).count())
        a.click(R.id.btnStop); tickOnce(); tickOnce()
        assertEquals(4, CellRepo.get(a).count())
    }

    @Test fun refusedPermissionSaysSoAndStoresNothing() {
        Phone.twoSims(); Phone.fix(13.75, 100.5)
        val a = main()
        a.click(R.id.btnStart)
        val req = shadowOf(a).lastRequestedPermission
        assertTrue(req.requestedPermissions.contains(Manifest.permission.READ_PHONE_STATE))
        // Every requested permission is answered as denied, and the status then says the survey
        // cannot run.
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions,
            IntArray(req.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        tickOnce()
        assertEquals("ไม่ได้รับอนุญาตตำแหน่ง/สถานะโทรศัพท์ — สำรวจไม่ได้", a.text(R.id.txtStatus))
        assertEquals(0, CellRepo.get(a).count())
    }

    @Test fun savePointKeepsTheNoteOrSaysWhyNot() {
        Phone.grant(); Phone.twoSims()
        val a = main()
        a.click(R.id.btnSave); latestDialog().press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("ยังไม่มีตำแหน่ง GPS", ShadowToast.getTextOfLatestToast())

        Phone.fix(13.7, 100.6)
        a.click(R.id.btnSave)
        val dlg = latestDialog()
        firstOf<EditText>(dlg.window!!.decorView)!!.setText("หน้าตลาด")
        dlg.press(AlertDialog.BUTTON_POSITIVE)
        val p = CellRepo.get(a).all().single()
        // Saving stores a single point, from slot 0, with the typed note, and adds one marker.
        assertEquals("หน้าตลาด", p.note); assertEquals(0, p.simSlot); assertEquals(1, a.markers())

        // Replacing the SIMs with one SIM that has an empty cell list leaves nothing to read, so
        // saving shows the cannot-read-cell toast.
        Phone.sims({ setAllCellInfo(emptyList()) })  // allCellInfo is one list for every SIM here
        a.click(R.id.btnSave); latestDialog().press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("อ่านข้อมูลเซลล์ไม่ได้", ShadowToast.getTextOfLatestToast())
    }

    @Test fun clearAsksThenRemovesPointsAndMarkers() {
        CellRepo.get(Phone.ctx).add(CellPoint(latitude = 13.0, longitude = 100.0))
        val a = main()
        // Negative keeps the points. Only positive clears both the points and their markers.
        a.click(R.id.btnClear); latestDialog().press(AlertDialog.BUTTON_NEGATIVE)
        assertEquals(1, CellRepo.get(a).count())
        a.click(R.id.btnClear); latestDialog().press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(0, CellRepo.get(a).count()); assertEquals(0, a.markers())
        assertEquals("จำนวนจุด: 0", a.text(R.id.txtCount))
    }

    @Test fun followCenterAndCollapse() {
        Phone.grant()
        val a = main()
        a.click(R.id.btnCenterMe)
        assertEquals("ยังไม่มีตำแหน่ง GPS", ShadowToast.getTextOfLatestToast())
        Phone.fix(14.0, 101.0); a.click(R.id.btnCenterMe)
        val map = a.find<MapView>(R.id.map)
        // Two seconds of looper time pass before the map centre is read, and it must then be
        // within 0.01° of 14.0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(14.0, map.mapCenter.latitude, 0.01)

        // Following starts on. Each tap toggles it and relabels the button.
        a.click(R.id.btnFollow); assertEquals("ติดตาม: ปิด", a.text(R.id.btnFollow))
        a.click(R.id.btnFollow); assertEquals("ติดตาม: เปิด", a.text(R.id.btnFollow))

        // Collapsing hides scrollBody and relabels the button. A second tap shows the panel again.
        a.click(R.id.btnCollapse); assertEquals(View.GONE, a.find<View>(R.id.scrollBody).visibility)
        assertEquals("แสดงแผง", a.text(R.id.btnCollapse))
        a.click(R.id.btnCollapse); assertEquals(View.VISIBLE, a.find<View>(R.id.scrollBody).visibility)
    }

    @Test fun frequencyShowsBandArfcnMhzAndQualityPerSim() {
        Phone.grant(); Phone.twoSims()
        main().click(R.id.btnFreq)
        // Only SIM2's entry has an RSRP/RSRQ/SINR line. Its NR cell info carries those values,
        // while SIM1 has only a ServiceState and an RSRP-only SignalStrength.
        assertEquals("SIM1 AIS 4G\nBand B3 ARFCN 1300 1815.0 MHz\nPCI 12\n\n" +
            "SIM2 TRUE 5G\nBand n78 ARFCN 632628 3489.4 MHz\nPCI 300\nRSRP -90 RSRQ -11 SINR 15", latestDialog().message())
    }

    @Test fun summaryCountsTypesAndCellsWithBestSignal() {
        val repo = CellRepo.get(Phone.ctx)
        repo.add(CellPoint(networkType = "4G", tac = 1, ci = 10, signalDbm = -100))
        repo.add(CellPoint(networkType = "4G", tac = 1, ci = 10, signalDbm = -80))
        repo.add(CellPoint(networkType = "3G", lac = 2, ci = 20))
        main().click(R.id.btnSummary)
        // Points are grouped by area code and cell id. For TAC 1 CI 10 the best signal is -80, the
        // higher of -100 and -80. A cell with no signal shows a dash.
        assertEquals("จุดทั้งหมด: 3\n4G: 2 จุด\n3G: 1 จุด\n\nเซลล์ที่พบ 2 เซลล์\n" +
            "TAC 1 CI 10 — 2 จุด, ดีสุด -80 dBm\nLAC 2 CI 20 — 1 จุด, ดีสุด - dBm", latestDialog().message())
    }

    @Test fun exitStopsTheSurveyAndCloses() {
        Phone.grant(); Phone.twoSims(); Phone.fix(13.75, 100.5)
        val a = main()
        a.click(R.id.btnStart); a.click(R.id.btnExit)
        assertTrue(a.isFinishing)
        // After exit, later ticks must not add points, so leaving also stops collection.
        val n = CellRepo.get(a).count(); tickOnce(); tickOnce()
        assertEquals(n, CellRepo.get(a).count())
    }
}

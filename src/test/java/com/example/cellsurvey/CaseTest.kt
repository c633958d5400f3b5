/*
 * Runs the case workflow through the main screen and through CaseHelper directly. The UI test
 * creates a case, finds it, makes it current, uploads points into it and deletes it. Each step
 * waits for a new dialog, so a menu tap always acts on the dialog it opened. The direct test
 * round-trips locks, the lockOnly flag and uploaded points. The lock test adds the serving cell as
 * a lock and checks that lockOnly makes the survey keep only that cell's points.
 */
package com.example.cellsurvey

import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CaseTest : AppTestBase() {
    /**
     * Clicks the view with the given id and returns the dialog that the click opens, not the one
     * that was already on top.
     */
    private fun MainActivity.tap(id: Int) = dialogAfter { find<android.view.View>(id).performClick() }
    /**
     * Remembers the top dialog, runs the action, then waits until a different dialog is showing.
     * Without that check, latestDialog() could still return the previous menu, and a chained press
     * or item click would land on the wrong dialog.
     */
    private fun dialogAfter(action: () -> Unit): AlertDialog {
        val old = runCatching { latestDialog() }.getOrNull(); action()
        waitUntil { runCatching { latestDialog() }.getOrNull().let { it != null && it != old && it.isShowing } }; return latestDialog() }
    /**
     * Clicks list row i of this dialog and returns the next dialog that opens, so menus can be
     * walked as tap(...).item(0).item(3).
     */
    private fun AlertDialog.item(i: Int) = dialogAfter { listView.performItemClick(null, i, 0) }
    /**
     * The case-and-lock summary label; the tests expect it to be empty when no case is current.
     */
    private fun MainActivity.lockText() = find<TextView>(R.id.txtLock).text.toString()

    @Test fun caseJobCreateFindPickUploadShowAndDelete() {
        AuthHelper.saveLogin(Phone.ctx, "officer")
        val a = main()
        // The positive button of the case menu opens the create form. Pressing it again with every
        // field blank must only raise the missing-code-and-name toast.
        val create = a.tap(R.id.btnCase).also { it.press(AlertDialog.BUTTON_POSITIVE) }.let { latestDialog() }
        create.press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("กรอกรหัสและชื่อคดี", ShadowToast.getTextOfLatestToast())
        a.tap(R.id.btnCase).press(AlertDialog.BUTTON_POSITIVE)
        // The EditTexts are filled in view-tree order, so the three values follow the order of the
        // form's fields.
        allViews(latestDialog().window!!.decorView).filterIsInstance<EditText>().zip(listOf("C-1", "ลักทรัพย์", "ตลาด"))
            .forEach { (e, v) -> e.setText(v) }
        latestDialog().press(AlertDialog.BUTTON_POSITIVE)
        waitUntil { ShadowToast.getTextOfLatestToast() == "สร้างคดี C-1 แล้ว" }

        a.tap(R.id.btnCase).press(AlertDialog.BUTTON_NEUTRAL)
        // The search text is lower case, but the single upper-case case C-1 is still listed: the
        // title reports one case.
        firstOf<EditText>(latestDialog().window!!.decorView)!!.setText("c-1")
        val found = dialogAfter { latestDialog().press(AlertDialog.BUTTON_POSITIVE) }
        assertEquals("คดีทั้งหมด 1 คดี", found.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        // Row 0 of the result list opens that case's menu, and row 0 of that menu makes the case
        // current, so the lock label then starts with its code and name.
        found.item(0).listView.performItemClick(null, 0, 0)
        assertTrue(a.lockText().startsWith("คดี: C-1 ลักทรัพย์"))
        // A fresh MainActivity shows the same case, so the current case is kept outside the
        // activity instance.
        assertTrue(main().let { b -> waitUntil { b.lockText().startsWith("คดี: C-1") }; true })  // remembered

        // In the case menu, row 2 uploads the stored points into the case. With an empty
        // repository it only shows the nothing-to-upload toast.
        a.tap(R.id.btnCase).item(0).listView.performItemClick(null, 2, 0)
        assertEquals("ยังไม่มีจุดให้อัพโหลด", ShadowToast.getTextOfLatestToast())
        CellRepo.get(a).add(CellPoint(latitude = 13.7, longitude = 100.5, networkType = "3G", lac = 300, ci = 123456))
        a.tap(R.id.btnCase).item(0).listView.performItemClick(null, 2, 0)
        waitUntil { a.find<TextView>(R.id.txtStatus).text == "อัพโหลด 1 จุดเข้าคดี C-1 แล้ว" }
        // Exactly one stub Firestore document has a path containing /files/. Its "by" field must
        // hold the signed-in user name as a string value.
        assertEquals("officer", stubs.firestore.docs.filterKeys { "/files/" in it }.values.single().getJSONObject("by").getString("stringValue"))
        // Row 1 loads the case's points back; the status then reports one point for C-1.
        a.tap(R.id.btnCase).item(0).listView.performItemClick(null, 1, 0)
        waitUntil { a.find<TextView>(R.id.txtStatus).text == "คดี C-1: 1 จุด" }

        // Row 3 opens a confirm dialog. Only its positive button deletes the case, which also
        // clears the current case and its lock label.
        a.tap(R.id.btnCase).item(0).item(3).press(AlertDialog.BUTTON_POSITIVE)
        waitUntil { a.find<TextView>(R.id.txtStatus).text == "ลบคดี C-1 แล้ว" }
        assertEquals("", a.lockText()); assertEquals(emptyList<CaseHelper.Case>(), CaseHelper.list())
    }

    @Test fun caseRulesLocksUploadedPointsAndDelete() {
        val c = CaseHelper.createNew("C-2", "ชื่อ", "")!!
        // The saved lock is LAC/TAC 1001, CI 12345678, type 4G, with lockOnly switched on. getById
        // must return both unchanged.
        assertTrue(CaseHelper.saveLocks(c.id, listOf(CaseHelper.Lock(1001, 12345678, "4G")), true))
        val back = CaseHelper.getById(c.id)!!
        assertEquals(listOf(CaseHelper.Lock(1001, 12345678, "4G")), back.locks); assertTrue(back.lockOnly)
        assertEquals("C-2", back.code)

        CaseHelper.uploadPoints(c.id, listOf(CellPoint(networkType = "3G", lac = 300, ci = 123456, latitude = 1.0, longitude = 2.0),
            CellPoint(networkType = "4G/5G", tac = 7, eci = 99, latitude = 3.0, longitude = 4.0)), "officer")
        val pts = CaseHelper.loadCasePoints(c.id)
        // The 3G CI 123456 (0x1E240) comes back as 57920 (0xE240), its low 16 bits. The point
        // labelled "4G/5G" with eci 99 comes back as type "5G" with ci 99.
        assertEquals(listOf(57920L, 99L), pts.map { it.ci }); assertEquals(listOf("3G", "5G"), pts.map { it.networkType })
        assertTrue(CaseHelper.delete(c.id)); assertEquals(0, CaseHelper.list().size)
    }

    @Test fun lockJobAddsTheServingCellAndLockOnlyFiltersTheSurvey() {
        Phone.grant(); Phone.twoSims(); Phone.fix(13.75, 100.5)
        main().find<android.view.View>(R.id.btnLock).performClick()
        assertEquals("ยังไม่ได้เลือกคดีปัจจุบัน", ShadowToast.getTextOfLatestToast())

        val c = CaseHelper.createNew("C-3", "ล็อก", "")!!
        // The current case is stored under "caseId" in the "main" preferences before the activity
        // starts, so the next main() picks it up without any menu.
        Phone.ctx.getSharedPreferences("main", 0).edit().putString("caseId", c.id).apply()
        val a = main(); waitUntil { a.lockText().isNotEmpty() }
        a.tap(R.id.btnLock).press(AlertDialog.BUTTON_POSITIVE)
        // The positive button adds the serving cell: SIM1's LTE cell from Phone.twoSims. The label
        // lists exactly one locked cell.
        waitUntil { a.lockText() == "คดี: C-3 ล็อก\nล็อก 1 เซลล์\nLAC 1001 CI 12345678 4G" }
        // The neutral button switches lockOnly on, which is written to the stored case.
        a.tap(R.id.btnLock).press(AlertDialog.BUTTON_NEUTRAL)
        waitUntil { CaseHelper.getById(c.id)!!.lockOnly }

        a.find<android.view.View>(R.id.btnStart).performClick()
        // One collection interval passes. SIM2's 5G cell is not locked, so only SIM1's 4G point is
        // stored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Config.COLLECT_INTERVAL_MS))
        assertEquals(listOf("4G"), CellRepo.get(a).all().map { it.networkType })

        // Row 0 of the lock dialog removes the lock, leaving the case with an empty lock list.
        a.tap(R.id.btnLock).listView.performItemClick(null, 0, 0)
        waitUntil { CaseHelper.getById(c.id)!!.locks.isEmpty() }
    }
}

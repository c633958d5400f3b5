/*
 * Checks the CSV and PDF exports and the settings dialog. Each export button starts a share
 * chooser, and the helper reads back the file the share intent points at. The tests then compare
 * its lines: the CSV's column count, quoting and empty fields, and the report's header and
 * summary. Empty repositories must raise a toast instead. The settings test signs out and checks
 * that LoginActivity opens with its form.
 */
package com.example.cellsurvey

import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ExportTest : AppTestBase() {

    /** Clicks the button and reads back the file that the shared intent points at. */
    private fun shared(a: MainActivity, id: Int, mime: String): List<String> {
        a.find<android.view.View>(id).performClick()
        // The started activity is a chooser. The real ACTION_SEND intent is its EXTRA_INTENT
        // extra.
        val send = shadowOf(a).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action); assertEquals(mime, send.type)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("com.example.cellsurvey.fileprovider", uri.authority)
        // The FileProvider URI's last segment is taken as the file name under cacheDir/exports.
        // The file is read as text lines.
        return File(File(a.cacheDir, "exports"), uri.lastPathSegment!!).readLines()
    }

    @Test fun csvAndPdfHoldEveryPointOrSayThereAreNone() {
        AuthHelper.saveLogin(Phone.ctx, "officer")
        val a = main()
        a.find<android.view.View>(R.id.btnExport).performClick()
        assertEquals("ยังไม่มีจุดให้ส่งออก", ShadowToast.getTextOfLatestToast())
        a.find<android.view.View>(R.id.btnPdf).performClick()
        assertEquals("ยังไม่มีจุดให้ทำรายงาน", ShadowToast.getTextOfLatestToast())

        val repo = CellRepo.get(a)
        repo.add(CellPoint(timestamp = 5, latitude = 13.7, longitude = 100.5, networkType = "4G", tac = 1001, ci = 7, note = "a, \"b\""))
        repo.add(CellPoint(timestamp = 6, latitude = 13.8, longitude = 100.6, networkType = "5G", tac = 2002, nci = 9, simSlot = 1))
        val csv = shared(a, R.id.btnExport, "text/csv")
        // The header line has 27 comma-separated columns.
        assertEquals(27, csv[0].split(',').size)
        // The note holds a comma and quotes, so the whole field is wrapped in quotes and each
        // inner quote is doubled. Unset values stay as empty fields.
        assertEquals("1,5,13.7,100.5,,,,4G,,1001,7,,,,,,\"a, \"\"b\"\"\",false,,,,,,,,,", csv[1])
        // Only this second point, built with simSlot = 1, has a value in the last column.
        assertEquals("2,6,13.8,100.6,,,,5G,,2002,,,9,,,,,false,,,,,,,,,1", csv[2])

        val pdf = shared(a, R.id.btnPdf, "application/pdf")
        assertEquals(listOf("--- page 1 (595x842)", "รายงานการสำรวจเซลล์", "ผู้ใช้: officer"), pdf.subList(1, 4))
        // The two points are two distinct cells, one 4G and one 5G.
        assertEquals("จำนวนจุด: 2  เซลล์: 2  4G: 1  5G: 1", pdf[5])
        // The second point's row shows SIM2 and its 5G identity. Its missing signal and other
        // values are printed as dashes.
        assertTrue(pdf[8].startsWith("2. ") && pdf[8].endsWith("SIM2 - 5G TAC 2002 NCI 9 - dBm - -"))
    }

    @Test fun settingsShowsTheUserAndSignsOut() {
        AuthHelper.saveLogin(Phone.ctx, "officer")
        val a = main()
        a.find<android.view.View>(R.id.btnSettings).performClick()
        assertEquals("ผู้ใช้: officer", latestDialog().message())
        // The positive button signs out: the saved login is cleared, this activity finishes and
        // LoginActivity is started.
        latestDialog().press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(null, AuthHelper.loggedInUser(a)); assertTrue(a.isFinishing)
        val next = shadowOf(a).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        val login = Robolectric.buildActivity(LoginActivity::class.java, next).setup().get()
        // With no saved login, LoginActivity stays open on its form instead of finishing straight
        // away.
        assertTrue(!login.isFinishing)
    }
}

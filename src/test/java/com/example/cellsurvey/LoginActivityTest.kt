/*
 * Drives LoginActivity against the stub Firestore users collection. Covers a good sign-in, four
 * kinds of refusal, skipping the form when a login is saved, and the register dialog. The register
 * dialog must stay open on each rejected form and store a pending account on success. The helpers
 * build a fresh activity per attempt and fill the register dialog's fields and check boxes in
 * view-tree order.
 */
package com.example.cellsurvey

import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest : AppTestBase() {

    /**
     * Starts a new LoginActivity for each attempt, so no field or message carries over from an
     * earlier try.
     */
    private fun login(user: String, pass: String): LoginActivity {
        val a = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        a.find<EditText>(R.id.edUser).setText(user)
        a.find<EditText>(R.id.edPass).setText(pass)
        a.find<Button>(R.id.btnLogin).performClick()
        return a
    }

    private fun err(a: LoginActivity) = a.find<android.widget.TextView>(R.id.txtErr).text.toString()

    @Test fun approvedAccountSignsInAndOpensMain() {
        val a = login("officer", "survey2026")
        // Sign-in completes asynchronously, so the test waits until a next activity has been
        // started.
        waitUntil { shadowOf(a).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertEquals("officer", AuthHelper.loggedInUser(a))
        assertTrue(a.isFinishing)
    }

    @Test fun eachRefusalShowsItsMessageAndClearsThePassword() {
        // Marks officer's stub account as pending, so the correct password hits the not-approved
        // refusal.
        stubs.firestore.fields("users/officer")!!.put("status", org.json.JSONObject().put("stringValue", "pending"))
        val cases = listOf(
            Triple("officer", "", "กรอกชื่อผู้ใช้และรหัสผ่าน"),
            Triple("nobody", "whatever1", "ไม่พบชื่อผู้ใช้นี้"),
            Triple("officer", "wrongpass", "รหัสผ่านไม่ถูกต้อง"),
            Triple("officer", "survey2026", "บัญชียังไม่ได้รับการอนุมัติจากผู้ดูแลระบบ"))
        // The cases are a blank password, an unknown user, a wrong password and a pending account.
        // Each must show its own message, empty the password field and start no activity.
        for ((user, pass, msg) in cases) {
            val a = login(user, pass)
            waitUntil { err(a) == msg }
            assertEquals("", a.find<EditText>(R.id.edPass).text.toString())
            assertEquals(null, shadowOf(a).nextStartedActivity)
        }
        // No refusal may leave a login saved.
        assertEquals(null, AuthHelper.loggedInUser(RuntimeEnvironment.getApplication()))
    }

    @Test fun savedLoginSkipsTheForm() {
        AuthHelper.saveLogin(RuntimeEnvironment.getApplication(), "officer")
        val a = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertTrue(a.isFinishing)
    }

    /** Fills the register dialog: nine fields in order, then the four permission boxes. */
    private fun fill(dlg: AlertDialog, values: List<String>, perms: List<Boolean> = listOf(false, true, false, false)) {
        // e and c count separately. Enabled EditTexts take values in order and disabled ones are
        // skipped, so a value never goes to a read-only field. The default perms tick only the
        // second box, so the field checks are not stopped by the permission rule.
        var e = 0; var c = 0
        for (v in allViews(dlg.window!!.decorView)) when (v) {
            is CheckBox -> v.isChecked = perms[c++]
            is EditText -> if (v.isEnabled) v.setText(values[e++])
        }
    }

    @Test fun registerChecksKeepTheDialogOpenThenStoresAPendingAccount() {
        val a = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        a.find<Button>(R.id.btnRegister).performClick()
        // Letting the looper run once lets the register dialog finish showing before it is read.
        waitUntil { true }
        val dlg = ShadowDialog.getLatestDialog() as AlertDialog
        val good = listOf("สมหญิง", "รักดี", "ด.ต.", "ผบ.หมู่", "สภ.เมือง", "0812345678", "newuser", "password1", "password1")
        // Each refusal changes one field of the good form. Field 2 is blank, the user name at
        // index 6 has a space, both passwords at 7 and 8 are short, or the confirmation at 8
        // differs.
        val refusals = listOf(
            good.toMutableList().apply { this[2] = "" } to "กรอกทุกช่องให้ครบ",
            good.toMutableList().apply { this[6] = "a b" } to "ชื่อผู้ใช้ใช้ตัวอักษร/ตัวเลขอย่างน้อย 3 ตัว (ไม่มีช่องว่าง)",
            good.toMutableList().apply { this[7] = "short"; this[8] = "short" } to "รหัสผ่านอย่างน้อย 8 ตัว",
            good.toMutableList().apply { this[8] = "password2" } to "ยืนยันรหัสผ่านไม่ตรงกัน")
        for ((values, msg) in refusals) {
            fill(dlg, values)
            dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            // The dialog must still be showing, so a rejected form is never dismissed.
            assertEquals(msg, ShadowToast.getTextOfLatestToast()); assertTrue(dlg.isShowing)
        }
        // Every field is valid but no permission box is ticked, which is refused too.
        fill(dlg, good, listOf(false, false, false, false))
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("เลือกสิทธิ์อย่างน้อย 1 รายการ", ShadowToast.getTextOfLatestToast()); assertTrue(dlg.isShowing)

        // With boxes 1 and 4 ticked, the form is accepted and the dialog closes. The success text
        // appears in txtErr, not in a toast.
        fill(dlg, good, listOf(true, false, false, true))
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { !dlg.isShowing }
        assertEquals("✓ ส่งคำขอสมัครแล้ว — รอผู้ดูแลระบบอนุมัติ", err(a))
        val doc = stubs.firestore.fields("users/newuser")!!
        assertEquals("pending", doc.getJSONObject("status").getString("stringValue"))
        // The new account is stored with status "pending", and its perms map holds meter as true.
        assertEquals(true, doc.getJSONObject("perms").getJSONObject("mapValue").getJSONObject("fields")
            .getJSONObject("meter").getBoolean("booleanValue"))

        // the same user name again is refused, and a pending account cannot sign in
        a.find<Button>(R.id.btnRegister).performClick()
        waitUntil { true }
        val again = ShadowDialog.getLatestDialog() as AlertDialog
        fill(again, good)
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The user-name-taken refusal arrives after an asynchronous lookup, so the test waits for
        // the toast.
        waitUntil { ShadowToast.getTextOfLatestToast() == "ชื่อผู้ใช้นี้ถูกใช้แล้ว" }
        assertTrue(again.isShowing)
    }
}

/*
 * Gates the app behind a login screen and offers a registration form. If a user is already saved,
 * it opens MainActivity straight away. Otherwise the login button checks the two fields and runs
 * AuthHelper.login off the main thread; on success it saves the user and opens MainActivity.
 * Registration is a dialog built in code: it checks the form and sends AuthHelper.register with a
 * map of requested permissions. A successful registration only shows a message and does not log
 * the user in.
 */
package com.example.cellsurvey

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.example.cellsurvey.databinding.ActivityLoginBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * หน้าเข้าสู่ระบบ + สมัครสมาชิก (ต้องล็อกอินก่อนใช้งาน)
 * ยืนยัน username/password
 */
class LoginActivity : AppCompatActivity() {

    private lateinit var binding: ActivityLoginBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // On this path onCreate returns before binding is assigned, so nothing reached here may
        // touch binding.
        if (AuthHelper.loggedInUser(this) != null) { goMain(); return }

        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.btnLogin.setOnClickListener {
            val user = binding.edUser.text.toString().trim()
            val pass = binding.edPass.text.toString()
            if (user.isEmpty() || pass.isEmpty()) {
                binding.txtErr.text = "กรอกชื่อผู้ใช้และรหัสผ่าน"; return@setOnClickListener
            }
            binding.txtErr.text = "กำลังตรวจสอบ…"
            binding.btnLogin.isEnabled = false
            lifecycleScope.launch {
                // Login runs on the IO dispatcher, and the rest of the block resumes on
                // lifecycleScope's main dispatcher, so the views can be updated there.
                val r = withContext(Dispatchers.IO) { AuthHelper.login(user, pass) }
                binding.btnLogin.isEnabled = true
                if (r.ok) {
                    // Saves the user name from the login result when there is one, otherwise the
                    // name that was typed.
                    AuthHelper.saveLogin(this@LoginActivity, r.user ?: user)
                    goMain()
                } else {
                    binding.txtErr.text = r.error ?: "เข้าสู่ระบบไม่สำเร็จ"
                    // Only the password is cleared, so the user name stays filled in for a retry.
                    binding.edPass.setText("")
                }
            }
        }

        binding.btnRegister.setOnClickListener { registerDialog() }
    }

    private fun goMain() {
        startActivity(Intent(this, MainActivity::class.java))
        // Finishing removes this screen from the back stack, so Back from MainActivity does not
        // return to the login screen.
        finish()
    }

    // ── สมัครสมาชิก (ข้อมูลส่วนตัว + สิทธิ์ที่ขอใช้) ─────────
    private fun registerDialog() {
        // For example, a density of 2.0 gives 32 px of side padding, and half of that at the top.
        val d = (16 * resources.displayMetrics.density).toInt()   // dp → px
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(d, d / 2, d, 0)
        }
        fun field(hint: String, pw: Boolean = false) = EditText(this).apply {
            this.hint = hint
            inputType = if (pw) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                        else InputType.TYPE_CLASS_TEXT
        }
        val eFirst  = field("ชื่อ *")
        val eLast   = field("นามสกุล *")
        val eRank   = field("ยศ *")
        val ePos    = field("ตำแหน่ง *")
        val eAffil  = field("สังกัด *")
        // Replaces the plain text input type set by field, so this box uses a phone keypad.
        val ePhone  = field("เบอร์โทร *").apply { inputType = InputType.TYPE_CLASS_PHONE }
        val eUser   = field("ชื่อผู้ใช้ (อังกฤษ/ตัวเลข) *")
        val ePass   = field("รหัสผ่าน (อย่างน้อย 8 ตัว) *", pw = true)
        val ePass2  = field("ยืนยันรหัสผ่าน *", pw = true)
        listOf(eFirst, eLast, eRank, ePos, eAffil, ePhone, eUser, ePass, ePass2)
            .forEach { root.addView(it) }

        val cCdr    = CheckBox(this).apply { text = "CDR" }
        val cLac    = CheckBox(this).apply { text = "LAC/CI (เว็บ + แอปสำรวจ)"; isChecked = true }
        val cSig    = CheckBox(this).apply { text = "ค้นหาสัญญาณ" }
        val cMeter  = CheckBox(this).apply { text = "ค้นหาบ้าน" }
        // A disabled, non-focusable EditText that serves only as a label through its hint text.
        val lblPerm = EditText(this).apply { isEnabled = false; isFocusable = false; hint = "เลือกสิทธิ์ที่ขอใช้งาน:" }
        root.addView(lblPerm)
        listOf(cCdr, cLac, cSig, cMeter).forEach { root.addView(it) }

        val scroll = ScrollView(this).apply { addView(root) }
        val dlg = AlertDialog.Builder(this)
            .setTitle("สมัครสมาชิก")
            .setView(scroll)
            .setNegativeButton("ยกเลิก", null)
            .setPositiveButton("ส่งคำขอ", null)
            .create()

        // The positive button was given a null listener, and its real handler is attached here
        // once the dialog is shown. That way a failed check keeps the dialog open instead of
        // letting the default handler dismiss it.
        dlg.setOnShowListener {
            dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val first = eFirst.text.toString().trim()
                val last  = eLast.text.toString().trim()
                val rank  = eRank.text.toString().trim()
                val pos   = ePos.text.toString().trim()
                val affil = eAffil.text.toString().trim()
                val phone = ePhone.text.toString().trim()
                val user  = eUser.text.toString().trim()
                val pass  = ePass.text.toString()
                val pass2 = ePass2.text.toString()

                // pass2 is left out of this check because an empty confirmation is caught by the
                // mismatch check below.
                if (first.isEmpty() || last.isEmpty() || rank.isEmpty() || pos.isEmpty() ||
                    affil.isEmpty() || phone.isEmpty() || user.isEmpty() || pass.isEmpty()
                ) { toast("กรอกทุกช่องให้ครบ"); return@setOnClickListener }
                // The name needs three or more characters from letters, digits, underscore, dot
                // and hyphen. For example, "j.doe" passes, while "ab" and "a b" fail.
                if (!user.matches(Regex("^[A-Za-z0-9_.-]{3,}$"))) {
                    toast("ชื่อผู้ใช้ใช้ตัวอักษร/ตัวเลขอย่างน้อย 3 ตัว (ไม่มีช่องว่าง)")
                    return@setOnClickListener
                }
                if (pass.length < 8) { toast("รหัสผ่านอย่างน้อย 8 ตัว"); return@setOnClickListener }
                if (pass != pass2) { toast("ยืนยันรหัสผ่านไม่ตรงกัน"); return@setOnClickListener }
                if (!cCdr.isChecked && !cLac.isChecked && !cSig.isChecked && !cMeter.isChecked) {
                    toast("เลือกสิทธิ์อย่างน้อย 1 รายการ"); return@setOnClickListener
                }
                // Every checkbox goes into the map, so unchecked permissions are sent as false
                // rather than left out.
                val perms = mapOf(
                    "cdr" to cCdr.isChecked, "lac" to cLac.isChecked,
                    "signal" to cSig.isChecked, "meter" to cMeter.isChecked
                )
                dlg.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
                toast("กำลังส่งคำขอ…")
                // The request runs in the dialog's own lifecycle scope, and the button stays
                // disabled until the result arrives.
                dlg.lifecycleScope.launch {
                    val r = withContext(Dispatchers.IO) {
                        AuthHelper.register(first, last, rank, pos, affil, phone, user, pass, perms)
                    }
                    if (r.ok) {
                        dlg.dismiss()
                        // On success the dialog closes and the user stays on this screen, because
                        // no login is saved.
                        binding.txtErr.text = "✓ ส่งคำขอสมัครแล้ว — รอผู้ดูแลระบบอนุมัติ"
                        toast("ส่งคำขอแล้ว รอแอดมินอนุมัติ")
                    } else {
                        // The button is re-enabled so the user can retry with the entered fields
                        // still filled in.
                        dlg.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true
                        toast(r.error ?: "สมัครไม่สำเร็จ")
                    }
                }
            }
        }
        dlg.show()
    }

    /**
     * Shows a short toast using this activity as the context.
     */
    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()
}

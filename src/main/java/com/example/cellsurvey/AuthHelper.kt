/*
 * Manages user accounts stored as Firestore documents, called over the REST API, and keeps the
 * logged-in name in the "auth" SharedPreferences. login and register both go through request,
 * which returns the HTTP status, plus the body only for 2xx, or -1 on any exception. The callers
 * turn that status into a Result carrying a Thai error message. register first probes the username
 * with GET and continues only on 404, then POSTs a typed-field document with status "pending".
 * login needs the stored passwordHash to equal the SHA-256 hex of the password and the status to
 * be "approved". Both calls block on HttpURLConnection, so Android requires them to run off the
 * main thread.
 */
package com.example.cellsurvey

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.json.JSONObject

/**
 * บัญชีผู้ใช้ — collection `users` บน Firestore ผ่าน REST API (document id = ชื่อผู้ใช้)
 *
 * สมัคร = สร้างเอกสารสถานะ "pending"; เข้าสู่ระบบได้เมื่อผู้ดูแลตั้งเป็น "approved"
 * และ SHA-256 ของรหัสผ่านตรงกัน ชื่อที่ล็อกอินอยู่เก็บใน SharedPreferences
 */
object AuthHelper {

    /**
     * When ok is true, user holds the account name and error is null; when ok is false, error
     * holds the message to show.
     */
    data class Result(val ok: Boolean, val user: String? = null, val error: String? = null)

    private const val PREFS = "auth"
    private const val KEY_USER = "user"
    private const val NET_ERR = "เชื่อมต่อเซิร์ฟเวอร์ไม่ได้"

    /**
     * Returns null when nobody has logged in or after logout has removed the key.
     */
    fun loggedInUser(ctx: Context): String? =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_USER, null)

    fun saveLogin(ctx: Context, user: String) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_USER, user).apply()

    fun logout(ctx: Context) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_USER).apply()

    /** อ่านเอกสารผู้ใช้ ตรวจรหัสผ่านแล้วสถานะ */
    fun login(user: String, pass: String): Result {
        // The encoded name is appended directly to FIRESTORE_USERS, so that value is expected to
        // end with a separator; register trims a trailing '/' from the same constant.
        val (code, body) = request("GET", Config.FIRESTORE_USERS + enc(user), null)
        // 404 is tested before the 2xx range; an unreachable server returns -1 and falls through
        // to NET_ERR.
        if (code == 404) return Result(false, error = "ไม่พบชื่อผู้ใช้นี้")
        if (code !in 200..299 || body == null) return Result(false, error = NET_ERR)
        // Malformed JSON and a document without "fields" both end as NET_ERR.
        val f = try { JSONObject(body).optJSONObject("fields") } catch (_: Exception) { null }
            ?: return Result(false, error = NET_ERR)
        // The password is checked before the status, so a pending account with a wrong password
        // reports the password error. A missing hash gives null, which never equals the
        // 64-character digest.
        if (str(f, "passwordHash") != sha256(pass)) return Result(false, error = "รหัสผ่านไม่ถูกต้อง")
        if (str(f, "status") != "approved") return Result(false, error = "บัญชียังไม่ได้รับการอนุมัติจากผู้ดูแลระบบ")
        // Returns the stored username field when present, otherwise the name as typed.
        return Result(true, user = str(f, "username") ?: user)
    }

    /** สร้างคำขอสมัคร (สถานะ pending) ถ้าชื่อผู้ใช้ยังว่าง */
    fun register(
        first: String, last: String, rank: String, pos: String, affil: String, phone: String,
        user: String, pass: String, perms: Map<String, Boolean>
    ): Result {
        val taken = "ชื่อผู้ใช้นี้ถูกใช้แล้ว"
        val (exists, _) = request("GET", Config.FIRESTORE_USERS + enc(user), null)
        // Any 2xx means the document exists; only 404 lets registration continue, and -1 or other
        // codes abort.
        if (exists in 200..299) return Result(false, error = taken)
        if (exists != 404) return Result(false, error = NET_ERR)
        // Every value uses Firestore's typed-value wrappers: stringValue for text, a mapValue of
        // booleanValue entries for perms, and integerValue for createdAt, which the REST API
        // accepts as a decimal string.
        val fields = JSONObject().apply {
            put("firstName", sv(first)); put("lastName", sv(last)); put("rank", sv(rank))
            put("position", sv(pos)); put("affiliation", sv(affil)); put("phone", sv(phone))
            put("username", sv(user)); put("passwordHash", sv(sha256(pass)))
            val pf = JSONObject()
            perms.forEach { (k, v) -> pf.put(k, JSONObject().put("booleanValue", v)) }
            put("perms", JSONObject().put("mapValue", JSONObject().put("fields", pf)))
            put("status", sv("pending"))
            put("createdAt", JSONObject().put("integerValue", System.currentTimeMillis().toString()))
        }
        // The documentId query parameter makes the username the document id. The POST goes to the
        // collection URL without a trailing slash.
        val url = Config.FIRESTORE_USERS.trimEnd('/') + "?documentId=" + enc(user)
        val (code, _) = request("POST", url, JSONObject().put("fields", fields))
        return when (code) {
            in 200..299 -> Result(true, user = user)
            // 409 covers another registration creating the same id between the GET probe and this
            // POST.
            409 -> Result(false, error = taken)
            else -> Result(false, error = NET_ERR)
        }
    }

    /**
     * Lowercase hex, two digits per byte, because Formatter renders a negative Byte as unsigned
     * (-1 becomes "ff").
     */
    private fun sha256(s: String): String =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    /**
     * Returns null when field k is absent, and "" when the field exists without a stringValue.
     */
    private fun str(f: JSONObject, k: String): String? = f.optJSONObject(k)?.optString("stringValue")

    private fun sv(v: String): JSONObject = JSONObject().put("stringValue", v)
    /**
     * Form encoding turns a space into '+'.
     */
    private fun enc(s: String): String = java.net.URLEncoder.encode(s, "UTF-8")

    /** (รหัสตอบกลับ, เนื้อหาเมื่อ 2xx); เชื่อมต่อไม่ได้ได้รหัส -1 */
    private fun request(method: String, url: String, payload: JSONObject?): Pair<Int, String?> {
        // Any exception, including timeouts and malformed URLs, becomes (-1, null).
        return try {
            val conn = URL(url).openConnection() as HttpURLConnection
            // The timeouts are in milliseconds: 8 s to connect and 12 s to read.
            conn.connectTimeout = 8000; conn.readTimeout = 12000
            conn.requestMethod = method
            if (payload != null) {
                conn.setRequestProperty("Content-Type", "application/json")
                conn.doOutput = true
                // Kotlin's toByteArray defaults to UTF-8, which matches the JSON content type.
                conn.outputStream.use { it.write(payload.toString().toByteArray()) }
            }
            val code = conn.responseCode
            // Error bodies are never read, so callers only see the status for non-2xx replies.
            val body = if (code in 200..299) conn.inputStream.bufferedReader().use { it.readText() } else null
            conn.disconnect(); code to body
        } catch (_: Exception) { -1 to null }
    }
}

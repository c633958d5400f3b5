/*
 * Reads and writes case records in the Firestore `cases` collection through its REST API, using
 * HttpURLConnection and org.json with no client library. Every public call builds a URL from FS,
 * sends one blocking request, and converts the JSON reply with parseDoc or by walking rows
 * directly. Any network, HTTP or parse failure yields empty, null or false rather than an
 * exception. Cell-lock lists are stored as one JSON string in `locks`. Uploaded survey points go
 * into a `files` subcollection under each case, one document per upload.
 */
package com.example.cellsurvey

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * Firebase "ข้อมูลคดี" — collection `cases` บน Firestore ผ่าน REST API
 *
 * เอกสาร 1 ใบ = 1 คดี: code, name, detail,
 * locks = JSON string [{lac,ci,rat}], lockOnly
 */
object CaseHelper {

    /**
     * In-memory form of one case document, built only by parseDoc; createdAt is 0 when the stored
     * value is missing or unparsable.
     */
    data class Case(
        val id: String,            // document id
        val code: String,          // รหัส/เลขคดี (ใช้ค้นหา)
        val name: String,          // ชื่อคดี
        val detail: String,        // รายละเอียดคดี
        val locks: List<Lock> = emptyList(),
        val lockOnly: Boolean = false,
        val createdAt: Long = 0L
    )

    /**
     * One locked cell; rat is null when the stored entry has no rat key, because locksToJson omits
     * null rat values.
     */
    data class Lock(val lac: Int, val ci: Long, val rat: String?)

    /**
     * Base URL of the collection; other URLs append /{id} for a single case or /{id}/files for its
     * uploads.
     */
    private const val FS = "https://firestore.googleapis.com/v1/projects/YOUR_PROJECT_ID/databases/(default)/documents/cases"

    /** ดึงรายการคดีทั้งหมด */
    fun list(): List<Case> {
        // A failed request or a non-2xx status gives an empty list, the same result as a
        // collection with no cases.
        val body = httpGet(FS) ?: return emptyList()
        return try {
            // Documents that parseDoc rejects are dropped, and sorting puts cases with createdAt 0
            // last.
            val docs = JSONObject(body).optJSONArray("documents") ?: return emptyList()
            (0 until docs.length()).mapNotNull { parseDoc(docs.getJSONObject(it)) }
                .sortedByDescending { it.createdAt }
        } catch (_: Exception) { emptyList() }
    }

    /** ดึงคดีเดียวด้วย docId */
    fun getById(id: String): Case? {
        // A missing document gets a non-2xx reply, so httpGet returns null and so does this call.
        val body = httpGet("$FS/${enc(id)}") ?: return null
        return try { parseDoc(JSONObject(body)) } catch (_: Exception) { null }
    }

    /** ค้นหาคดีจากรหัส/เลขคดี (จับคู่ตรงตัว ไม่สนตัวพิมพ์) */
    fun findByCode(code: String): List<Case> =
        list().filter { it.code.equals(code, ignoreCase = true) }

    /** สร้างคดีใหม่ คืน Case ที่สร้าง หรือ null ถ้าล้มเหลว */
    fun createNew(code: String, name: String, detail: String): Case? {
        // Firestore's REST format wraps each value in a typed object; int64 values go as decimal
        // strings, hence toString on the millisecond clock. No locks or lockOnly are written, so a
        // new case reads back with no locks and lockOnly false.
        val fields = JSONObject().apply {
            put("name", sv(name))
            put("detail", sv(detail))
            put("code", sv(code))
            put("createdAt", JSONObject().put("integerValue", System.currentTimeMillis().toString()))
        }
        val payload = JSONObject().put("fields", fields)
        // The created document, including its server-assigned id, is read from the reply body.
        val body = postReturn(FS, payload) ?: return null
        return try { parseDoc(JSONObject(body)) } catch (_: Exception) { null }
    }

    /**
     * True only for a 2xx status; any exception also gives false.
     */
    fun delete(id: String): Boolean {
        return try {
            val conn = URL("$FS/${enc(id)}").openConnection() as HttpURLConnection
            conn.requestMethod = "DELETE"
            val ok = conn.responseCode in 200..299
            conn.disconnect(); ok
        } catch (_: Exception) { false }
    }

    /** อัพเดต locks + lockOnly ของคดี (updateMask เฉพาะ 2 ฟิลด์นี้) */
    fun saveLocks(id: String, locks: List<Lock>, lockOnly: Boolean): Boolean {
        // Restricts the update to these two fields, so code, name, detail and createdAt keep their
        // stored values.
        val mask = "updateMask.fieldPaths=locks&updateMask.fieldPaths=lockOnly"
        val fields = JSONObject().apply {
            put("locks", sv(locksToJson(locks)))
            put("lockOnly", JSONObject().put("booleanValue", lockOnly))
        }
        val payload = JSONObject().put("fields", fields)
        return patch("$FS/${enc(id)}?$mask", payload)
    }

    /**
     * อัพโหลดจุดที่มี LAC/CI เข้าคดี โดยเพิ่มเป็น "ไฟล์ใหม่" ใต้คดี
     * (ไม่เขียนทับ) เก็บเป็นรายการ string-JSON
     * @return true ถ้าอัพสำเร็จ
     */
    fun uploadPoints(id: String, points: List<CellPoint>, by: String): Boolean {
        // False here means nothing was sent, not that the request failed.
        if (points.isEmpty()) return false
        val rows = JSONArray()
        val tfmt = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US)
        for (p in points) {
            // Points with no area code, or with none of ci, eci or nci, are skipped; lac wins over
            // tac, and ci over eci over nci.
            val lac = p.lac ?: p.tac ?: continue
            var ci = p.ci ?: p.eci ?: p.nci ?: continue
            // For 3G only, keeps the low 16 bits of the cell id, e.g. 70000 % 65536 = 4464.
            if (p.networkType == "3G" && ci > 65535) ci %= 65536
            // Any type containing "5G" becomes "5G" in gen, while tech keeps the full string.
            val gen = when {
                p.networkType?.contains("5G") == true -> "5G"
                else -> p.networkType ?: ""
            }
            rows.put(JSONObject().apply {
                put("lat", p.latitude); put("lon", p.longitude)
                // Formatted in the device's default time zone.
                put("time", tfmt.format(java.util.Date(p.timestamp)))
                put("tech", p.networkType ?: "")
                put("gen", gen)
                put("signal", p.signalDbm?.toString() ?: "")
                // signal is a string (blank when unknown), and sigNum is a number that falls back
                // to 0.
                put("sigNum", p.signalDbm ?: 0)
                val mcc = p.mcc ?: ""; val mnc = p.mnc ?: ""
                // Missing mcc or mnc leave empty parts, e.g. "--1234-4464".
                put("code", "$mcc-$mnc-$lac-$ci")
                put("mcc", mcc); put("mnc", mnc); put("lac", lac.toString()); put("ci", ci.toString())
                put("file", "app")
            })
        }
        // Every point was skipped for lacking lac or ci.
        if (rows.length() == 0) return false
        val fileDoc = JSONObject().apply {
            put("fields", JSONObject().apply {
                // Upload name comes from the local clock at send time, not from the points'
                // timestamps.
                put("name", sv("app-" + java.text.SimpleDateFormat("yyyyMMdd_HHmmss",
                    java.util.Locale.US).format(java.util.Date())))
                put("by", sv(by))
                put("at", JSONObject().put("integerValue", System.currentTimeMillis().toString()))
                put("count", JSONObject().put("integerValue", rows.length().toString()))
                put("data", sv(rows.toString()))
            })
        }
        // POST to the subcollection lets Firestore assign the document id, so earlier uploads are
        // never overwritten.
        return post("$FS/${enc(id)}/files", fileDoc)
    }

    /**
     * ดึงจุด cell จาก "ไฟล์" ทั้งหมดใต้คดี (ไฟล์ที่อัพเป็น string-JSON) → List<CellPoint>
     */
    fun loadCasePoints(id: String): List<CellPoint> {
        // Reads rows written by uploadPoints; only lat, lon, gen or tech, mcc, mnc, lac, ci and
        // signal are read back.
        val body = httpGet("$FS/${enc(id)}/files") ?: return emptyList()
        val out = ArrayList<CellPoint>()
        try {
            val docs = JSONObject(body).optJSONArray("documents") ?: return emptyList()
            for (i in 0 until docs.length()) {
                val f = docs.getJSONObject(i).optJSONObject("fields") ?: continue
                val dataStr = f.optJSONObject("data")?.optString("stringValue") ?: continue
                // A file whose data string is not a JSON array is skipped, not treated as fatal.
                val arr = try { JSONArray(dataStr) } catch (_: Exception) { continue }
                for (j in 0 until arr.length()) {
                    val r = arr.optJSONObject(j) ?: continue
                    val lat = r.optDouble("lat", Double.NaN)
                    val lon = r.optDouble("lon", Double.NaN)
                    if (lat.isNaN() || lon.isNaN()) continue
                    // gen is used first; tech is the fallback for rows without it, and blank
                    // becomes null.
                    val gen = r.optString("gen").ifBlank { r.optString("tech") }.takeIf { it.isNotBlank() }
                    val mcc = r.optString("mcc").takeIf { it.isNotBlank() }
                    val mnc = r.optString("mnc").takeIf { it.isNotBlank() }
                    val lac = r.optString("lac").toIntOrNull()
                    val ci = r.optString("ci").toLongOrNull()
                    // The blank signal written for unknown strength parses to null here.
                    val sig = r.optString("signal").toIntOrNull()
                    out += CellPoint(
                        latitude = lat, longitude = lon,
                        mcc = mcc, mnc = mnc, networkType = gen,
                        lac = lac, ci = ci, signalDbm = sig
                    )
                }
            }
        } catch (_: Exception) {}
        // An exception partway through leaves the points already collected in out.
        return out
    }

    private fun post(url: String, payload: JSONObject): Boolean {
        return try {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "application/json")
            conn.doOutput = true
            conn.outputStream.use { it.write(payload.toString().toByteArray()) }
            val ok = conn.responseCode in 200..299
            conn.disconnect(); ok
        } catch (_: Exception) { false }
    }

    /**
     * Same request as post, but returns the 2xx body so the caller can parse the stored document.
     */
    private fun postReturn(url: String, payload: JSONObject): String? {
        return try {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "application/json")
            conn.doOutput = true
            conn.outputStream.use { it.write(payload.toString().toByteArray()) }
            val code = conn.responseCode
            val body = if (code in 200..299) conn.inputStream.bufferedReader().use { it.readText() } else null
            conn.disconnect(); body
        } catch (_: Exception) { null }
    }

    private fun patch(url: String, payload: JSONObject): Boolean {
        return try {
            val conn = URL(url).openConnection() as HttpURLConnection
            // HttpURLConnection rejects "PATCH" as a request method, so a POST is sent with the
            // override header instead.
            conn.requestMethod = "POST"   // ใช้ PATCH ผ่าน X-HTTP-Method-Override
            conn.setRequestProperty("X-HTTP-Method-Override", "PATCH")
            conn.setRequestProperty("Content-Type", "application/json")
            conn.doOutput = true
            conn.outputStream.use { it.write(payload.toString().toByteArray()) }
            val ok = conn.responseCode in 200..299
            conn.disconnect(); ok
        } catch (_: Exception) { false }
    }

    private fun parseDoc(doc: JSONObject): Case? {
        // The document id is the last segment of the full resource name, e.g.
        // ".../documents/cases/abc123" gives "abc123".
        val id = doc.optString("name").substringAfterLast('/').takeIf { it.isNotBlank() } ?: return null
        val f = doc.optJSONObject("fields") ?: return null
        val locksS = f.optJSONObject("locks")?.optString("stringValue").orEmpty()
        // A blank or missing code falls back to the document id, so every case has a non-empty
        // code to search by.
        val code = f.optJSONObject("code")?.optString("stringValue").orEmpty().ifBlank { id }
        return Case(
            id = id,
            code = code,
            name = f.optJSONObject("name")?.optString("stringValue") ?: code,
            detail = f.optJSONObject("detail")?.optString("stringValue").orEmpty(),
            locks = jsonToLocks(locksS),
            lockOnly = f.optJSONObject("lockOnly")?.optBoolean("booleanValue") ?: false,
            createdAt = f.optJSONObject("createdAt")?.optString("integerValue")?.toLongOrNull() ?: 0L
        )
    }

    private fun locksToJson(locks: List<Lock>): String {
        val arr = JSONArray()
        // putOpt leaves out a null rat entirely, and jsonToLocks reads the absent key back as
        // null.
        for (l in locks) arr.put(JSONObject().put("lac", l.lac).put("ci", l.ci).putOpt("rat", l.rat))
        return arr.toString()
    }

    /**
     * An empty string, invalid JSON or any entry without an integer lac or ci makes the whole list
     * empty.
     */
    private fun jsonToLocks(s: String): List<Lock> {
        return try {
            val arr = JSONArray(s)
            (0 until arr.length()).map {
                val o = arr.getJSONObject(it)
                Lock(o.getInt("lac"), o.getLong("ci"), if (o.isNull("rat")) null else o.optString("rat"))
            }
        } catch (_: Exception) { emptyList() }
    }

    private fun sv(v: String): JSONObject = JSONObject().put("stringValue", v)
    /**
     * Form-style encoding of a path segment.
     */
    private fun enc(s: String): String = java.net.URLEncoder.encode(s, "UTF-8")

    private fun httpGet(url: String): String? {
        return try {
            val conn = URL(url).openConnection() as HttpURLConnection
            // Only GETs set timeouts: 8 s to connect and 12 s to read.
            conn.connectTimeout = 8000; conn.readTimeout = 12000
            val code = conn.responseCode
            val body = if (code in 200..299) conn.inputStream.bufferedReader().use { it.readText() } else null
            conn.disconnect(); body
        } catch (_: Exception) { null }
    }
}

/*
 * Looks up a cell's position by trying four sources in a fixed order and returning the first one
 * that answers. search calls firestore (retrying with ci % 65536 when ci is above 65535), then
 * mls, beacon and unwired. Each returns a Result or null, and any network or parsing error becomes
 * null so the chain moves on. GET lookups go through httpGet and BeaconDB's POST through httpPost,
 * both returning a body only for 2xx replies. The object keeps no state between calls, and every
 * call does blocking network I/O.
 */
package com.example.cellsurvey

import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

/**
 * ค้นหาตำแหน่ง cell จาก 4 แหล่ง ตามลำดับ:
 * 1. Firestore centroid
 * 2. MLS
 * 3. BeaconDB
 * 4. Unwired
 */
object SearchHelper {

    /**
     * acc is the reported accuracy radius, or for the first source a radius derived from the
     * stored bounding box; source names which lookup produced it.
     */
    data class Result(val lat: Double, val lon: Double, val acc: Int, val source: String)

    const val WEB = "https://towerlookup.example"

    /**
     * Returns null only when all sources miss. For example, ci 70000 is retried in the first
     * source as 70000 % 65536 = 4464.
     */
    fun search(mcc: String, mnc: String, lac: Int, ci: Long): Result? {
        // 1) Firestore centroid
        firestore(lac, ci)?.let { return it }
        // 1b) ของดวงเก่า cid 32 บิต -> ลอง ci%65536
        if (ci > 65535) firestore(lac, ci % 65536)?.let { return it }
        // 2) MLS
        mls(lac, ci)?.let { return it }
        // 3) BeaconDB (ลองหลาย MNC)
        beacon(mcc, mnc, lac, ci)?.let { return it }
        // 4) Unwired
        unwired(mcc, mnc, lac, ci)?.let { return it }
        return null
    }

    private fun firestore(lac: Int, ci: Long): Result? {
        // The document id is lac and ci joined by an underscore, so lac 1234 and ci 5678 give
        // "1234_5678".
        val url = Config.FIRESTORE_SURVEY + "${lac}_${ci}"
        val text = httpGet(url) ?: return null
        return try {
            val f = JSONObject(text).optJSONObject("fields") ?: return null
            // Firestore's REST format carries integers as strings under integerValue, so the count
            // is parsed from text. A count of zero or less is rejected before it is used as a
            // divisor.
            val n = f.optJSONObject("n")?.optString("integerValue")?.toIntOrNull() ?: return null
            if (n <= 0) return null
            val sLat = f.optJSONObject("sLat")?.optString("doubleValue")?.toDoubleOrNull() ?: return null
            val sLon = f.optJSONObject("sLon")?.optString("doubleValue")?.toDoubleOrNull() ?: return null
            // The centroid is the stored sum divided by the count, so sLat 40.0 with n 4 gives
            // 10.0.
            val lat = sLat / n
            val lon = sLon / n
            val minLat = f.optJSONObject("minLat")?.optString("doubleValue")?.toDoubleOrNull()
            // รัศมีจากพื้นที่กรอบ lat/lon ที่เก็บได้ (เทียบเป็นวงกลม) ขั้นต่ำ 100 ม.
            val radM = if (minLat == null) 600.0 else {
                val maxLat = f.optJSONObject("maxLat")?.optString("doubleValue")?.toDoubleOrNull() ?: minLat
                val minLon = f.optJSONObject("minLon")?.optString("doubleValue")?.toDoubleOrNull() ?: lon
                val maxLon = f.optJSONObject("maxLon")?.optString("doubleValue")?.toDoubleOrNull() ?: lon
                val areaM2 = (maxLat - minLat) * 111320.0 * ((maxLon - minLon) * 111320.0 * cos(lat * PI / 180))
                // The radius is that of a circle with the box's area. For example, 1,000,000 m²
                // gives sqrt(1e6/π) ≈ 564.
                max(sqrt(max(areaM2, 1.0) / PI), 100.0)
            }
            Result(lat, lon, radM.toInt(), "ฐานกลาง")
        } catch (e: Exception) { null }
    }

    private fun mls(lac: Int, ci: Long): Result? {
        // The per-LAC file is an object keyed by cell id, and its values are arrays of lat, lon
        // and an optional accuracy.
        val text = httpGet("$WEB/mls/${lac}.json") ?: return null
        return try {
            val obj = JSONObject(text)
            // รองรับ key ดวงเก่า cid 32 บิต -> หา key ที่ตรง
            val arr = obj.optJSONArray(ci.toString()) ?: run {
                var found: JSONArray? = null
                val keys = obj.keys()
                while (keys.hasNext()) {
                    val k = keys.next()
                    val kc = k.toLongOrNull() ?: continue
                    // For a large ci, any key equal after dropping the low 8 bits matches. For a
                    // small ci, a large key whose low 16 bits equal ci matches, so ci 4464 matches
                    // key 70000. The first match in key order wins.
                    val match = if (ci > 65535) (kc / 256 == ci / 256) else (kc > 65535 && kc % 65536 == ci)
                    if (match) { found = obj.optJSONArray(k); break }
                }
                found
            } ?: return null
            // Accuracy defaults to 500 and is raised to at least 100.
            Result(arr.getDouble(0), arr.getDouble(1), arr.optInt(2, 500).coerceAtLeast(100), "MLS")
        } catch (e: Exception) { null }
    }

    private fun unwired(mcc: String, mnc: String, lac: Int, ci: Long): Result? {
        val text = httpGet("$WEB/unwired?mcc=$mcc&mnc=$mnc&lac=$lac&ci=$ci") ?: return null
        return try {
            val obj = JSONObject(text)
            if (obj.optString("status") != "ok") return null
            val lat = obj.optDouble("lat", 0.0)
            val lon = obj.optDouble("lon", 0.0)
            // Both coordinates at 0.0 are treated as no answer.
            if (lat == 0.0 && lon == 0.0) return null
            Result(lat, lon, obj.optInt("accuracy", 500), "Unwired")
        } catch (e: Exception) { null }
    }

    private fun httpGet(url: String): String? {
        return try {
            val c = URL(url).openConnection() as HttpURLConnection
            c.connectTimeout = 8000; c.readTimeout = 12000
            val code = c.responseCode
            // Non-2xx codes yield null instead of reading the error stream.
            val text = if (code in 200..299) c.inputStream.bufferedReader().use { it.readText() } else null
            c.disconnect()
            text
        } catch (e: Exception) { null }
    }

    // BeaconDB: ลอง MNC หลายแบบ + เลือกจุดที่ accuracy ดีสุด
    private fun beacon(mcc: String, mnc: String, lac: Int, ci: Long): Result? {
        // An unparsable MCC falls back to 520.
        val mccInt = mcc.toIntOrNull() ?: 520
        // The insertion order puts the caller's MNC first, and the set drops it from the fixed
        // list if it repeats.
        val mncSet = LinkedHashSet<Int>()
        mnc.toIntOrNull()?.let { mncSet.add(it) }
        mncSet.addAll(listOf(3, 5, 1, 99))
        var best: Result? = null
        // Every MNC is queried for a radio type, keeping the smallest accuracy. The loop stops
        // after the first type that yields any result.
        for (radioType in listOf("lte", "wcdma", "gsm")) {
            for (mncI in mncSet) {
                val body = JSONObject().apply {
                    put("considerIp", false)
                    put("radioType", radioType)
                    put("cellTowers", JSONArray().put(JSONObject().apply {
                        put("radioType", radioType)
                        put("mobileCountryCode", mccInt)
                        put("mobileNetworkCode", mncI)
                        put("locationAreaCode", lac)
                        put("cellId", ci)
                    }))
                }.toString()
                val text = httpPost("https://api.beacondb.net/v1/geolocate", body) ?: continue
                try {
                    val obj = JSONObject(text)
                    // Replies marked fallback and accuracies above 3000 are skipped.
                    if (obj.has("fallback")) continue
                    val loc = obj.optJSONObject("location") ?: continue
                    val lat = loc.optDouble("lat", 0.0)
                    val lon = loc.optDouble("lng", 0.0)
                    if (lat == 0.0 && lon == 0.0) continue
                    val acc = obj.optInt("accuracy", 1000)
                    if (acc > 3000) continue
                    if (best == null || acc < best.acc) best = Result(lat, lon, acc, "BeaconDB")
                } catch (_: Exception) {}
            }
            if (best != null) break
        }
        return best
    }

    private fun httpPost(url: String, json: String): String? {
        return try {
            val c = URL(url).openConnection() as HttpURLConnection
            c.requestMethod = "POST"
            c.connectTimeout = 8000; c.readTimeout = 12000
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(json.toByteArray()) }
            // Reading responseCode sends the request, so the body must be written before it.
            val code = c.responseCode
            val text = if (code in 200..299) c.inputStream.bufferedReader().use { it.readText() } else null
            c.disconnect()
            text
        } catch (e: Exception) { null }
    }
}

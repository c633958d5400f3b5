/*
 * Aggregates surveyed cell fixes per cell and merges each aggregate into a Firestore document over
 * REST. upload groups points by a lac_ci key, trims outliers in each group with trimOutliers,
 * folds the kept points into an Agg, then calls upsert once per cell, one after another. upsert
 * reads the stored counters, adds the batch to them, clamps the bounding box and writes the whole
 * document back.
 */
package com.example.cellsurvey

import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt
import org.json.JSONObject

/**
 * Batch-upload to the central Firestore survey store. One aggregate doc per cell:
 *   survey/{lac}_{cid} → rat, lac, ci, n, sLat, sLon, minLat, maxLat,
 *                        minLon, maxLon, updated
 * n is fetched and incremented so repeat uploads accumulate rather than overwrite.
 */
object CentralUploader {

    /**
     * Running accumulator for one cell; the min fields start at the largest valid coordinate and
     * the max fields at the smallest, so the first folded point replaces all four.
     */
    private class Agg(val lac: Int, val ci: Long, var rat: String) {
        var n = 0
        var sLat = 0.0; var sLon = 0.0
        var minLat = 90.0; var maxLat = -90.0
        var minLon = 180.0; var maxLon = -180.0
    }

    private class Pt(val lat: Double, val lon: Double)

    /** Returns (towers uploaded, total towers found). */
    fun upload(points: List<CellPoint>): Pair<Int, Int> {
        /**
         * Insertion-ordered, so cells are uploaded in the order their first point appears.
         */
        val groups = LinkedHashMap<String, MutableList<Pt>>()
        val meta   = HashMap<String, Triple<Int, Long, String>>()  // docId -> (lac, ci, netType)

        for (p in points) {
            // The area code falls back from lac to tac, and the cell id from ci to eci to nci;
            // points with neither an area code nor a cell id are skipped.
            val lac = p.lac ?: p.tac ?: continue
            var ci  = p.ci ?: p.eci ?: p.nci ?: continue
            // 3G ids above 16 bits are reduced to their lower 16 bits
            val isLongUmtsCid = p.networkType == "3G" && ci > 65535L
            if (isLongUmtsCid) ci %= 65536
            val docId = "${lac}_$ci"
            groups.getOrPut(docId) { mutableListOf() }.add(Pt(p.latitude, p.longitude))
            val nt = p.networkType ?: ""
            // Only the first point of a cell sets its stored ids and network type; a missing type
            // becomes an empty string.
            if (meta[docId] == null) meta[docId] = Triple(lac, ci, nt)
        }
        var up = 0; var tot = 0
        for ((docId, list) in groups) {
            val kept = trimOutliers(list)
            if (kept.isEmpty()) continue
            // tot counts cells that have points left after trimming, while up counts only those
            // whose write succeeded.
            tot++
            val (lac, ci, nt) = meta[docId]!!
            val a = Agg(lac, ci, nt)
            for (p in kept) {
                a.n++; a.sLat += p.lat; a.sLon += p.lon
                a.minLat = minOf(a.minLat, p.lat); a.maxLat = maxOf(a.maxLat, p.lat)
                a.minLon = minOf(a.minLon, p.lon); a.maxLon = maxOf(a.maxLon, p.lon)
            }
            if (upsert(docId, a)) up++
        }
        return up to tot
    }

    /** Drop fixes > 2.5 km from the median center. */
    private fun trimOutliers(pts: List<Pt>): List<Pt> {
        // Groups of fewer than four points are returned untouched.
        if (pts.size < 4) return pts
        val sLat = pts.map { it.lat }.sorted(); val sLon = pts.map { it.lon }.sorted()
        // Latitude and longitude medians are taken separately at index size/2, which is the upper
        // middle for even sizes; for four points that is index 2.
        val mLat = sLat[pts.size / 2]; val mLon = sLon[pts.size / 2]
        val cosM = cos(Math.PI * mLat / 180.0)
        val kept = pts.filter {
            val dy = (it.lat - mLat) * 111320.0
            // 111320 is metres per degree of latitude, and longitude degrees shrink by cos(lat):
            // at 60° 0.01° of longitude is about 557 m.
            val dx = (it.lon - mLon) * 111320.0 * cosM
            sqrt(dx * dx + dy * dy) <= 2500.0
        }
        // If every point is farther than 2.5 km, all points are kept so the cell is still
        // reported.
        return if (kept.isEmpty()) pts else kept
    }

    /** Fetch existing doc counters, merge with our batch, PATCH. Returns success. */
    private fun upsert(docId: String, a: Agg): Boolean {
        val url = Config.FIRESTORE_SURVEY + docId
        // Defaults so a first write never crashes; merge starts at our own bbox.
        var n = 0; var sLat = 0.0; var sLon = 0.0
        var minLat = a.minLat; var maxLat = a.maxLat
        var minLon = a.minLon; var maxLon = a.maxLon
        try {
            // Any failure to read, such as a document that does not exist yet, gives null, so the
            // merge starts from zero counters.
            val resp = try { URL(url).readBytes().toString(Charsets.UTF_8) } catch (_: Exception) { null }
            val f = try { resp?.let { JSONObject(it).optJSONObject("fields") } } catch (_: Exception) { null }
            if (f != null) {
                fun num(k: String): Double? =
                    f.optJSONObject(k)?.optString("doubleValue")?.toDoubleOrNull()
                // The Firestore REST API sends integer values as strings, so n is parsed from the
                // text.
                n = f.optJSONObject("n")?.optString("integerValue")?.toIntOrNull() ?: 0
                sLat = num("sLat") ?: 0.0; sLon = num("sLon") ?: 0.0
                num("minLat")?.let { minLat = min(minLat, it) }
                num("maxLat")?.let { maxLat = max(maxLat, it) }
                num("minLon")?.let { minLon = min(minLon, it) }
                num("maxLon")?.let { maxLon = max(maxLon, it) }
            }
            val tn = n + a.n
            // Guards the centroid division against a zero count.
            if (tn > 0) {
                // Clamp the bbox to 3 km around the merged centroid.
                val centLat = (sLat + a.sLat) / tn; val centLon = (sLon + a.sLon) / tn
                // The half-width is about 0.027° of latitude, and the longitude half-width grows
                // with 1/cos(lat), so at 60° it is about 0.054°.
                val halfLat = 3000.0 / 111320.0
                val halfLon = 3000.0 / (111320.0 * cos(Math.PI * centLat / 180.0))
                minLat = max(minLat, centLat - halfLat); maxLat = min(maxLat, centLat + halfLat)
                minLon = max(minLon, centLon - halfLon); maxLon = min(maxLon, centLon + halfLon)
            }
            val body = JSONObject().put("fields", JSONObject().apply {
                put("lac", dv("stringValue", a.lac.toString()))
                put("ci", dv("stringValue", a.ci.toString()))
                put("rat", dv("stringValue", a.rat))
                put("n", dv("integerValue", (n + a.n).toString()))
                put("sLat", dvD(sLat + a.sLat)); put("sLon", dvD(sLon + a.sLon))
                put("minLat", dvD(minLat)); put("maxLat", dvD(maxLat))
                put("minLon", dvD(minLon)); put("maxLon", dvD(maxLon))
                put("updated", dv("integerValue", System.currentTimeMillis().toString()))
            })
            val conn = URL(url).openConnection() as HttpURLConnection
            // HttpURLConnection does not accept PATCH as a method, so the request is sent as POST
            // with an override header.
            conn.requestMethod = "POST"
            conn.setRequestProperty("X-HTTP-Method-Override", "PATCH")
            conn.setRequestProperty("Content-Type", "application/json")
            conn.doOutput = true
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode; conn.disconnect()
            // Only a 2xx status counts as success; any exception anywhere returns false.
            return code in 200..299
        } catch (_: Exception) { return false }
    }

    /**
     * Wraps a value in the typed-value object the Firestore REST API expects, keyed by the value
     * type.
     */
    private fun dv(type: String, v: String): JSONObject = JSONObject().put(type, v)

    private fun dvD(v: Double): JSONObject = JSONObject().put("doubleValue", v)
}

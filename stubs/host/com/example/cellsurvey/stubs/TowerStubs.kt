// Stand-ins for the tower-lookup services, on 127.0.0.1, for the start and the tests. Each source
// keeps its own copy of the towers in stubs/data/towers.csv (radio, mcc, mnc, lac, ci, lat, lon, range).
// - TowerWebStub, for https://towerlookup.example: GET /mls/{lac}.json ({"ci": [lat, lon, range]})
//   and GET /unwired?mcc&mnc&lac&ci ({"status":"ok", lat, lon, accuracy} or status "error").
// - BeaconDbStub, for https://api.beacondb.net: POST /v1/geolocate with cellTowers ->
//   {"location": {"lat", "lng"}, "accuracy"}, 404 when no tower matches radio, MCC, MNC, LAC and cell id.
package com.example.cellsurvey.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

data class Tower(val radio: String, val mcc: Int, val mnc: Int, val lac: Int, val ci: Long,
                 val lat: Double, val lon: Double, val range: Int)

abstract class TowerServer(context: String) {
    protected fun load(): MutableList<Tower> = javaClass.getResourceAsStream("/towers.csv")!!.bufferedReader().readLines()
        .drop(1).filter { it.isNotBlank() }.map { it.split(',') }
        .map { Tower(it[0], it[1].toInt(), it[2].toInt(), it[3].toInt(), it[4].toLong(), it[5].toDouble(), it[6].toDouble(), it[7].toInt()) }
        .toMutableList()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val port: Int get() = server.address.port

    init {
        server.createContext(context) { ex -> try { handle(ex) } catch (e: Exception) { send(ex, 400, JSONObject().put("error", e.toString())) } }
        server.start()
    }

    fun stop() = server.stop(0)
    protected abstract fun handle(ex: HttpExchange)
}

class TowerWebStub : TowerServer("/") {
    val mls = load()
    val unwired = load()

    override fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        if (path.startsWith("/mls/") && path.endsWith(".json")) {
            val lac = path.removePrefix("/mls/").removeSuffix(".json").toInt()
            val out = JSONObject()
            mls.filter { it.lac == lac }.forEach { out.put(it.ci.toString(), JSONArray().put(it.lat).put(it.lon).put(it.range)) }
            return if (out.length() == 0) send(ex, 404, JSONObject()) else send(ex, 200, out)
        }
        if (path == "/unwired") {
            val q = (ex.requestURI.rawQuery ?: "").split('&').associate {
                it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val t = unwired.firstOrNull { it.mcc == q["mcc"]?.toIntOrNull() && it.mnc == q["mnc"]?.toIntOrNull() &&
                it.lac == q["lac"]?.toIntOrNull() && it.ci == q["ci"]?.toLongOrNull() }
                ?: return send(ex, 200, JSONObject().put("status", "error").put("message", "No matches found"))
            return send(ex, 200, JSONObject().put("status", "ok").put("lat", t.lat).put("lon", t.lon).put("accuracy", t.range))
        }
        send(ex, 404, JSONObject())
    }
}

class BeaconDbStub : TowerServer("/v1/geolocate") {
    val towers = load()

    override fun handle(ex: HttpExchange) {
        val req = JSONObject(ex.requestBody.bufferedReader().use { it.readText() })
        // Only the first cell tower is looked up, while the real geolocate API weighs every tower
        // given.
        val c = req.getJSONArray("cellTowers").getJSONObject(0)
        val radio = c.optString("radioType", req.optString("radioType"))
        val t = towers.firstOrNull { it.radio == radio && it.mcc == c.getInt("mobileCountryCode") &&
            it.mnc == c.getInt("mobileNetworkCode") && it.lac == c.getInt("locationAreaCode") && it.ci == c.getLong("cellId") }
            ?: return send(ex, 404, JSONObject().put("error", JSONObject().put("code", 404).put("message", "Not found")))
        send(ex, 200, JSONObject().put("location", JSONObject().put("lat", t.lat).put("lng", t.lon)).put("accuracy", t.range))
    }
}

/*
 * Keeps one app-wide in-memory list of CellPoint records and mirrors it to a JSON file in the
 * app's private files directory. The constructor loads the file once, and add, clear and setAll
 * each rewrite the whole file after changing the list. add assigns ids from a counter that load
 * resumes past the highest stored id. Load and save errors are silently ignored, and a load that
 * fails partway keeps the records read before the error.
 */
package com.example.cellsurvey

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class CellRepo private constructor(ctx: Context) {

    private val file = File(ctx.filesDir, "cellpoints.json")
    private val list = mutableListOf<CellPoint>()
    private var nextId = 1L

    init { load() }

    companion object {
        @Volatile private var instance: CellRepo? = null
        fun get(ctx: Context): CellRepo = instance ?: synchronized(this) {
            instance ?: CellRepo(ctx.applicationContext).also { instance = it }
        }
    }

    /**
     * Returns the backing mutable list itself, so callers see later changes made through this
     * repository.
     */
    fun all(): List<CellPoint> = list
    fun count(): Int = list.size

    fun add(p: CellPoint): CellPoint {
        // Any id already on p is replaced; for example, if the file held ids 3 and 7, nextId is 8,
        // so this point gets 8 and the counter moves to 9.
        val n = p.copy(id = nextId++)
        list.add(n)
        save()
        return n
    }

    fun clear() { list.clear(); save() }

    /**
     * The ids in newList are stored as given, and nextId is left unchanged.
     */
    fun setAll(newList: List<CellPoint>) {
        list.clear()
        list.addAll(newList)
        save()
    }

    private fun load() {
        if (!file.exists()) return
        try {
            val arr = JSONArray(file.readText())
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                list.add(fromJson(o))
            }
            // continue numbering after the highest stored id
            nextId = (list.maxOfOrNull { it.id } ?: 0L) + 1
        } catch (_: Exception) {}
    }

    private fun save() {
        try {
            val arr = JSONArray()
            list.forEach { arr.put(toJson(it)) }
            // The whole list is serialized and the file overwritten on every save, so the cost
            // grows with the number of points.
            file.writeText(arr.toString())
        } catch (_: Exception) {}
    }

    private fun toJson(p: CellPoint): JSONObject = JSONObject().apply {
        put("id", p.id)
        put("timestamp", p.timestamp)
        put("latitude", p.latitude)
        put("longitude", p.longitude)
        // putOpt omits null values, so absent fields never appear as keys, and the nullable
        // helpers below turn missing keys back into null.
        putOpt("mcc", p.mcc)
        putOpt("mnc", p.mnc)
        putOpt("operatorName", p.operatorName)
        putOpt("networkType", p.networkType)
        putOpt("lac", p.lac)
        putOpt("tac", p.tac)
        putOpt("ci", p.ci)
        putOpt("eci", p.eci)
        putOpt("nci", p.nci)
        putOpt("psc", p.psc)
        putOpt("pci", p.pci)
        putOpt("signalDbm", p.signalDbm)
        putOpt("note", p.note)
        put("registered", p.registered)
        putOpt("rsrp", p.rsrp)
        putOpt("rsrq", p.rsrq)
        putOpt("sinr", p.sinr)
        putOpt("arfcn", p.arfcn)
        putOpt("band", p.band)
        putOpt("freqMhz", p.freqMhz)
        putOpt("towerLat", p.towerLat)
        putOpt("towerLon", p.towerLon)
        putOpt("simSlot", p.simSlot)
    }

    /**
     * Missing id or timestamp become 0, missing coordinates become NaN, and a missing registered
     * flag becomes false.
     */
    private fun fromJson(o: JSONObject) = CellPoint(
        id = o.optLong("id"),
        timestamp = o.optLong("timestamp"),
        latitude = o.optDouble("latitude"),
        longitude = o.optDouble("longitude"),
        mcc = o.optStringOrNull("mcc"),
        mnc = o.optStringOrNull("mnc"),
        operatorName = o.optStringOrNull("operatorName"),
        networkType = o.optStringOrNull("networkType"),
        lac = o.optIntOrNull("lac"),
        tac = o.optIntOrNull("tac"),
        ci = o.optLongOrNull("ci"),
        eci = o.optLongOrNull("eci"),
        nci = o.optLongOrNull("nci"),
        psc = o.optIntOrNull("psc"),
        pci = o.optIntOrNull("pci"),
        signalDbm = o.optIntOrNull("signalDbm"),
        note = o.optStringOrNull("note"),
        registered = o.optBoolean("registered"),
        rsrp = o.optIntOrNull("rsrp"),
        rsrq = o.optIntOrNull("rsrq"),
        sinr = o.optIntOrNull("sinr"),
        arfcn = o.optIntOrNull("arfcn"),
        band = o.optStringOrNull("band"),
        freqMhz = o.optDoubleOrNull("freqMhz"),
        towerLat = o.optDoubleOrNull("towerLat"),
        towerLon = o.optDoubleOrNull("towerLon"),
        simSlot = o.optIntOrNull("simSlot")
    )

    /**
     * Both an absent key and an explicit JSON null give null; a value that cannot be converted
     * throws, which ends load through its catch.
     */
    private fun JSONObject.optStringOrNull(k: String): String? =
        if (has(k) && !isNull(k)) getString(k) else null

    private fun JSONObject.optIntOrNull(k: String): Int? =
        if (has(k) && !isNull(k)) getInt(k) else null

    private fun JSONObject.optLongOrNull(k: String): Long? =
        if (has(k) && !isNull(k)) getLong(k) else null

    private fun JSONObject.optDoubleOrNull(k: String): Double? =
        if (has(k) && !isNull(k)) getDouble(k) else null
}

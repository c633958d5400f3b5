/*
 * One immutable survey sample that pairs a position and time with serving-cell identity, signal
 * readings and optional tower coordinates, leaving absent values null.
 */
package com.example.cellsurvey

/**
 * The timestamp default reads the wall clock in epoch milliseconds when the object is built, while
 * copy() keeps the existing timestamp. The id defaults to 0 and the latitude and longitude to 0.0.
 */
data class CellPoint(
    val id: Long = 0L,
    val timestamp: Long = System.currentTimeMillis(),
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val mcc: String? = null,
    val mnc: String? = null,
    val operatorName: String? = null,
    val networkType: String? = null,
    val lac: Int? = null,
    val tac: Int? = null,
    val ci: Long? = null,
    val eci: Long? = null,
    val nci: Long? = null,
    val psc: Int? = null,
    val pci: Int? = null,
    val signalDbm: Int? = null,
    val note: String? = null,
    val registered: Boolean = false,
    // Extended radio metrics
    val rsrp: Int? = null,
    val rsrq: Int? = null,
    val sinr: Int? = null,
    val arfcn: Int? = null,
    val band: String? = null,
    val freqMhz: Double? = null,
    // Optional tower coordinates if known
    val towerLat: Double? = null,
    val towerLon: Double? = null,
    val simSlot: Int? = null
)

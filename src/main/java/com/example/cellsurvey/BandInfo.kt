/*
 * Converts cellular channel numbers to a band label and downlink frequency in MHz, with one
 * function per radio technology. LTE offsets from the matched band's first channel. NR works out
 * the frequency before searching band ranges, while UMTS and GSM use inline ranges. Each function
 * returns a null pair for a null channel.
 */
package com.example.cellsurvey

// Maps radio channel numbers (EARFCN, NR-ARFCN, UARFCN, ARFCN) to a band name and downlink frequency in MHz.
object BandInfo {
    /**
     * Channels lo through hi, inclusive, map to fdlLow plus 0.1 MHz for each channel above lo.
     */
    private data class LteB(val name: String, val lo: Int, val hi: Int, val fdlLow: Double)
    private data class NrB(val name: String, val flo: Double, val fhi: Double)

    private val lte = listOf(
        LteB("B1",    0,    599,   2110.0), LteB("B3",    1200, 1949, 1805.0),
        LteB("B5",    2400, 2649,  869.0),  LteB("B7",    2750, 3449, 2620.0),
        LteB("B8",    3450, 3799,  925.0),  LteB("B20",   6150, 6449,  791.0),
        LteB("B28",   9210, 9659,  758.0),  LteB("B38",  37750, 38249, 2570.0),
        LteB("B40",  38650, 39649, 2300.0), LteB("B41", 39650, 41589, 2496.0),
    )

    private val nr = listOf(
        NrB("n28",  758.0,  803.0), NrB("n1",  2110.0, 2170.0),
        NrB("n3",  1805.0, 1880.0), NrB("n40", 2300.0, 2400.0),
        NrB("n41", 2496.0, 2690.0), NrB("n78",  3300.0, 3800.0),
    )

    fun lte(earfcn: Int?): Pair<String?, Double?> {
        if (earfcn == null) return null to null
        /**
         * A channel outside every range yields null for both the name and the frequency.
         */
        val b = lte.find { earfcn in it.lo..it.hi } ?: return null to null
        /**
         * Example: 1300 falls in B3, giving 1805 + 100 × 0.1 = 1815.0. Multiplying by 10, rounding
         * and dividing by 10.0 keeps one decimal.
         */
        return b.name to Math.round((b.fdlLow + (earfcn - b.lo) * 0.1) * 10) / 10.0
    }

    fun nr(nrarfcn: Int?): Pair<String?, Double?> {
        if (nrarfcn == null) return null to null
        // Global frequency raster: 5 kHz below 3 GHz, 15 kHz up to 24.25 GHz, 60 kHz above
        val freq = when {
            nrarfcn < 600000    -> nrarfcn * 5.0    / 1000.0
            // Example: 630000 gives 3000 + 30000 × 15 / 1000 = 3450.0 MHz, which lies inside n78.
            nrarfcn < 2016667   -> 3000.0  + (nrarfcn - 600000)  * 15.0 / 1000.0
            else                -> 24250.08 + (nrarfcn - 2016667) * 60.0 / 1000.0
        }
        // Unlike lte, an unmatched frequency is still returned, with a null band name.
        val b = nr.find { freq >= it.flo && freq <= it.fhi }
        return b?.name to Math.round(freq * 10) / 10.0
    }

    fun umts(uarfcn: Int?): Pair<String?, Double?> {
        if (uarfcn == null) return null to null
        val freq = uarfcn * 0.2
        val band = when {
            // until excludes the upper channel, and the frequency is returned even when no band
            // matches.
            uarfcn in 10562 until 10839 -> "B1"
            uarfcn in 9662  until 9939  -> "B2"
            uarfcn in 2937  until 3089  -> "B8"
            uarfcn in 4357  until 4459  -> "B5"
            else -> null
        }
        // Band 8's downlink channels count from 340 MHz: 2937 gives 340 + 587.4 = 927.4.
        return band to Math.round((if (band == "B8") freq + 340.0 else freq) * 10) / 10.0
    }

    fun gsm(arfcn: Int?): Pair<String?, Double?> {
        if (arfcn == null) return null to null
        // Channels 975 to 1023 lie below channel 0: 975 gives 935 + (975 − 1024) × 0.2 = 925.2
        // MHz.
        return when (arfcn) {
            in 0..124    -> "GSM900"  to (935.0  + arfcn * 0.2)
            in 512..885  -> "DCS1800" to (1805.2 + (arfcn - 512) * 0.2)
            in 975..1023 -> "GSM900"  to (935.0  + (arfcn - 1024) * 0.2)
            else -> null to null
        }
    }
}

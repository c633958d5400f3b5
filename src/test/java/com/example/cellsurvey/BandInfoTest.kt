/*
 * Unit tests for BandInfo, which maps channel numbers for LTE, NR, UMTS and GSM to a band name and
 * a downlink frequency in MHz. They cover null input, channels with no band, and band boundaries.
 * check compares names exactly and frequencies within 0.001 MHz.
 */
package com.example.cellsurvey

import org.junit.Assert.assertEquals
import org.junit.Test

class BandInfoTest {
    private fun check(expected: Pair<String?, Double?>, actual: Pair<String?, Double?>) {
        assertEquals(expected.first, actual.first)
        // Unwraps with !!, so a null actual frequency fails with a NullPointerException rather
        // than an assertion message.
        if (expected.second == null) assertEquals(null, actual.second) else assertEquals(expected.second!!, actual.second!!, 0.001)
    }

    @Test fun lteBandAndDownlink() {
        check("B3" to 1815.0, BandInfo.lte(1300)); check("B1" to 2110.0, BandInfo.lte(0))
        check(null to null, BandInfo.lte(5000)); check(null to null, BandInfo.lte(null))
    }

    @Test fun nrRasterStepsAndFrequencyOutsideAnyBand() {
        check("n78" to 3489.4, BandInfo.nr(632628)); check("n28" to 780.0, BandInfo.nr(156000))
        check(null to 9000.0, BandInfo.nr(1000000))
    }

    @Test fun umtsBandsHaveExclusiveUpperBounds() {
        // 10839 still yields a frequency but no band name, showing that the band's upper bound is
        // exclusive.
        check("B1" to 2140.0, BandInfo.umts(10700)); check(null to 2167.8, BandInfo.umts(10839))
        check("B2" to 1932.4, BandInfo.umts(9662)); check("B8" to 927.4, BandInfo.umts(2937))
    }

    @Test fun gsmBands() {
        check("GSM900" to 947.0, BandInfo.gsm(60)); check("DCS1800" to 1822.8, BandInfo.gsm(600))
        check("GSM900" to 930.2, BandInfo.gsm(1000)); check(null to null, BandInfo.gsm(300))
    }
}

/*
 * Checks how CellInfoHelper.readAllSims turns each SIM's telephony state into CellPoints. It
 * covers which cell counts as serving, the 4G/5G/3G labels, how a 3G cell id is cut down, and how
 * unavailable values are handled. Each test describes its SIMs with Phone.sims, reads once at
 * fixed coordinates and compares the returned points.
 */
package com.example.cellsurvey

import android.telephony.CellInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.CellInfoWcdmaBuilder
import org.robolectric.shadows.CellSignalStrengthWcdmaBuilder

@RunWith(RobolectricTestRunner::class)
class CellInfoHelperTest {

    /**
     * Each test starts with location and phone-state permissions granted.
     */
    @Before fun phone() = Phone.grant()

    /**
     * Reads every active SIM at latitude 1.0 and longitude 2.0. The result has at most one point
     * per SIM, in slot order, as the two-SIM test shows.
     */
    private fun read() = CellInfoHelper.readAllSims(Phone.ctx, 1.0, 2.0)

    /**
     * SIM1's ServiceState names cell 111, while allCellInfo holds a registered cell 222 at a
     * stronger -60 dBm. The ServiceState cell still wins.
     */
    @Test fun serviceStateWinsOverAStrongerCellInAllCellInfo() {
        Phone.sims({
            setServiceState(Phone.serviceState(Phone.lteId(ci = 111)))
            setAllCellInfo(listOf(Phone.lteInfo(true, -60, ci = 222)))
        })
        val p = read().single()
        // For LTE, eci equals ci. The operator name "AIS" and slot 0 come from the first
        // subscription that Phone.sims builds.
        assertEquals(111L, p.ci); assertEquals(111L, p.eci); assertEquals("4G", p.networkType)
        assertEquals("AIS", p.operatorName); assertEquals(0, p.simSlot)
    }

    /**
     * With no ServiceState, the unregistered cell 1 at -50 dBm is ignored. Of the registered
     * cells, -85 beats -110, so cell 3 is chosen.
     */
    @Test fun withoutServiceStateTheRegisteredThenStrongestCellIsServing() {
        Phone.sims({ setAllCellInfo(listOf(Phone.lteInfo(false, -50, ci = 1), Phone.lteInfo(true, -110, ci = 2),
            Phone.lteInfo(true, -85, ci = 3))) })
        val p = read().single()
        assertEquals(3L, p.ci); assertEquals(-85, p.signalDbm); assertEquals(true, p.registered)
        // RSRQ -10 and SINR 12 are the fixed values in Phone.lteInfo. Band B3 is derived from the
        // default EARFCN 1300.
        assertEquals(-10, p.rsrq); assertEquals(12, p.sinr); assertEquals("B3", p.band)
    }

    /**
     * SIM1's LTE registration plus an NR-only access is labelled "4G/5G". SIM2 carries an NR
     * identity with an NCI, so it is "5G" and comes from slot 1.
     */
    @Test fun lteWithNrAccessIsLabelled4g5gAndNrWithAnNciIs5g() {
        Phone.sims({ setServiceState(Phone.serviceState(Phone.lteId(), nrAccess = true)) },
            { setServiceState(Phone.serviceState(Phone.lteId(), Phone.nrId())) })
        val (lte, nr) = read()
        assertEquals("4G/5G", lte.networkType)
        assertEquals("5G", nr.networkType); assertEquals(1234567890L, nr.nci); assertEquals(1, nr.simSlot)
    }

    @Test fun a3gCellIdIsReducedTo16Bits() {
        val w: CellInfo = CellInfoWcdmaBuilder.newBuilder().setRegistered(true).setCellIdentity(Phone.wcdmaId(0x1E240))
            .setCellSignalStrength(CellSignalStrengthWcdmaBuilder.newBuilder().build()).build()
        Phone.sims({ setAllCellInfo(listOf(w)) })
        val p = read().single()
        // 0x1E240 is reduced to 0xE240. LAC 300 and PSC 99 come straight from Phone.wcdmaId.
        assertEquals("3G", p.networkType); assertEquals(0xE240L, p.ci); assertEquals(300, p.lac); assertEquals(99, p.psc)
    }

    @Test fun unavailableValuesBecomeNullAndAnLteCellWithoutCiIsSkipped() {
        // An LTE cell with an unavailable EARFCN still produces a point, but its ARFCN, band,
        // frequency and signal are all null.
        Phone.sims({ setServiceState(Phone.serviceState(Phone.lteId(earfcn = CellInfo.UNAVAILABLE))) })
        val p = read().single()
        assertNull(p.arfcn); assertNull(p.band); assertNull(p.freqMhz); assertNull(p.signalDbm)

        // An LTE ServiceState cell whose CI is unavailable, with no cell info to fall back on,
        // gives no point at all.
        Phone.sims({ setServiceState(Phone.serviceState(Phone.lteId(ci = CellInfo.UNAVAILABLE))); setAllCellInfo(emptyList()) })
        assertEquals(emptyList<CellPoint>(), read())

        // An RSRP of UNAVAILABLE becomes a null signalDbm rather than a number.
        Phone.sims({ setAllCellInfo(listOf(Phone.lteInfo(true, CellInfo.UNAVAILABLE))) })
        assertNull(read().single().signalDbm)
    }
}

/*
 * Fakes the phone for Robolectric tests: runtime permissions, a GPS location and one or more SIMs.
 * Each SIM gets its own TelephonyManager, registered for its subscription id. Each one is
 * described by a ServiceState, a SignalStrength or a cell-info list. The builders fix MCC/MNC,
 * TAC, CI, PCI, ARFCN and signal values, which the other tests then expect to see in points,
 * labels and dialogs. twoSims is the common setup: SIM1 is seen through ServiceState and SIM2
 * through allCellInfo.
 */
package com.example.cellsurvey

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.telephony.AccessNetworkConstants
import android.telephony.CellIdentity
import android.telephony.CellInfo
import android.telephony.CellSignalStrength
import android.telephony.NetworkRegistrationInfo
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.CellIdentityLteBuilder
import org.robolectric.shadows.CellIdentityNrBuilder
import org.robolectric.shadows.CellIdentityWcdmaBuilder
import org.robolectric.shadows.CellInfoLteBuilder
import org.robolectric.shadows.CellInfoNrBuilder
import org.robolectric.shadows.CellSignalStrengthLteBuilder
import org.robolectric.shadows.CellSignalStrengthNrBuilder
import org.robolectric.shadows.NetworkRegistrationInfoTestBuilder
import org.robolectric.shadows.ServiceStateBuilder
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import org.robolectric.shadows.ShadowTelephonyManager
import org.robolectric.shadows.SignalStrengthBuilder
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** The phone's side for the tests: permissions, GPS fixes and SIMs with their cells. */
object Phone {
    /**
     * A getter, so each access returns the current test's application instead of one kept from an
     * earlier test.
     */
    val ctx: Context get() = RuntimeEnvironment.getApplication()

    fun grant() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.READ_PHONE_STATE)

    /**
     * Turns on the GPS provider and pushes a location with 5 m accuracy, stamped with the current
     * time.
     */
    fun fix(lat: Double, lon: Double) {
        val lm = ctx.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; accuracy = 5f; time = System.currentTimeMillis() })
    }

    /** One SIM a setup, in slots 0, 1, …; each setup fills its own TelephonyManager. */
    fun sims(vararg setups: ShadowTelephonyManager.() -> Unit) {
        // The default TelephonyManager. Each SIM's own manager is registered with it for that
        // SIM's subscription id.
        val base = ctx.getSystemService(TelephonyManager::class.java)
        // Subscription ids are slot + 1, so slot 0 is id 1 and slot 1 is id 2.
        val infos = setups.mapIndexed { slot, setup ->
            val subId = slot + 1
            // A separate TelephonyManager per subscription, so each setup lambda configures only
            // its own SIM's cells.
            val tm = ReflectionHelpers.callConstructor(TelephonyManager::class.java,
                ClassParameter.from(Context::class.java, ctx), ClassParameter.from(Int::class.javaPrimitiveType, subId))
            shadowOf(tm).setup()
            shadowOf(base).setTelephonyManagerForSubscriptionId(subId, tm)
            // Slot 0 is carrier "AIS" with MNC 03. Every other slot is "TRUE" with MNC 04. All use
            // MCC 520.
            SubscriptionInfoBuilder.newBuilder().setId(subId).setSimSlotIndex(slot)
                .setCarrierName(if (slot == 0) "AIS" else "TRUE").setMcc("520").setMnc(if (slot == 0) "03" else "04")
                .buildSubscriptionInfo()
        }
        // Replaces the whole active subscription list, so a later sims call drops SIMs from an
        // earlier call.
        shadowOf(ctx.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfoList(infos)
    }

    /**
     * The default LTE cell: TAC 1001, CI 12345678, PCI 12, EARFCN 1300. Other tests expect these
     * exact values.
     */
    fun lteId(tac: Int = 1001, ci: Int = 12345678, earfcn: Int = 1300) = CellIdentityLteBuilder.newBuilder()
        .setMcc("520").setMnc("03").setTac(tac).setCi(ci).setPci(12).setEarfcn(earfcn).build()
    /**
     * The NR cell uses MNC 04, TAC 2002, PCI 300 and NR-ARFCN 632628.
     */
    fun nrId(nci: Long = 1234567890L) = CellIdentityNrBuilder.newBuilder()
        .setMcc("520").setMnc("04").setTac(2002).setNci(nci).setPci(300).setNrarfcn(632628).build()
    fun wcdmaId(cid: Int) = CellIdentityWcdmaBuilder.newBuilder()
        .setMcc("520").setMnc("01").setLac(300).setCid(cid).setPsc(99).setUarfcn(10700).build()

    /**
     * RSRQ -10 and RSSNR 12 are fixed, so only registration, RSRP and CI vary between cells.
     */
    fun lteInfo(registered: Boolean, rsrp: Int, ci: Int = 12345678): CellInfo = CellInfoLteBuilder.newBuilder()
        .setRegistered(registered).setCellIdentity(lteId(ci = ci))
        .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(rsrp).setRsrq(-10).setRssnr(12).build()).build()
    /**
     * Registered, with SS-RSRP -90, SS-RSRQ -11 and SS-SINR 15. The survey and frequency tests
     * show these values.
     */
    fun nrInfo(): CellInfo = CellInfoNrBuilder.newBuilder().setRegistered(true).setCellIdentity(nrId())
        .setCellSignalStrength(CellSignalStrengthNrBuilder.newBuilder().setSsRsrp(-90).setSsRsrq(-11).setSsSinr(15).build()).build()

    /** A ServiceState whose registrations carry these identities (PS, registered), plus any NR-only access. */
    fun serviceState(vararg ids: CellIdentity, nrAccess: Boolean = false) = ServiceStateBuilder.newBuilder()
        .setNetworkRegistrationInfoList(ids.map { nri(it, TelephonyManager.NETWORK_TYPE_LTE) } +
            (if (nrAccess) listOf(nri(null, TelephonyManager.NETWORK_TYPE_NR)) else emptyList())).build()

    /**
     * A home, packet-switched, WWAN registration for the given technology. The cell identity is
     * set only when one is given.
     */
    private fun nri(id: CellIdentity?, tech: Int) = NetworkRegistrationInfoTestBuilder.newBuilder()
        .setTransportType(AccessNetworkConstants.TRANSPORT_TYPE_WWAN).setDomain(NetworkRegistrationInfo.DOMAIN_PS)
        .setRegistrationState(NetworkRegistrationInfo.REGISTRATION_STATE_HOME).setAccessNetworkTechnology(tech)
        .apply { if (id != null) setCellIdentity(id) }.build()

    /**
     * A SignalStrength that carries only the given per-technology strengths.
     */
    fun signal(vararg css: CellSignalStrength) = SignalStrengthBuilder.newBuilder().setCellSignalStrengths(css.toList()).build()
    fun lteSignal(rsrp: Int) = CellSignalStrengthLteBuilder.newBuilder().setRsrp(rsrp).build()

    /** SIM 1 on LTE by ServiceState, SIM 2 on NR by allCellInfo. */
    fun twoSims() = sims(
        { setServiceState(serviceState(lteId())); setSignalStrength(signal(lteSignal(-95))) },
        { setAllCellInfo(listOf(nrInfo())) })
}

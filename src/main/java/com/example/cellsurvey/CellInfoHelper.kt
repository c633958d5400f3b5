/*
 * Reads the serving cell of each active SIM into CellPoint records stamped with a position the
 * caller passes in. simTms builds a TelephonyManager for each active subscription, or uses the
 * default one. readAllSims walks those managers, and readServingTm asks ServiceState first through
 * servingFromSs and parseIdentity, then falls back to ranking getAllCellInfo entries and parsing
 * them with parse. The subscription's MCC, MNC and carrier name fill any gaps the cell identity
 * leaves. A display-info listener for each subscription is registered on the first read and
 * records whether the modem shows 5G, so LTE results can be labelled 4G/5G.
 */
package com.example.cellsurvey

import android.content.Context
import android.os.Build
import android.telephony.AccessNetworkConstants
import android.telephony.CellIdentity
import android.telephony.CellIdentityGsm
import android.telephony.CellIdentityLte
import android.telephony.CellIdentityNr
import android.telephony.CellIdentityWcdma
import android.telephony.CellInfo
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.CellInfoNr
import android.telephony.CellInfoWcdma
import android.telephony.CellSignalStrengthGsm
import android.telephony.CellSignalStrengthLte
import android.telephony.CellSignalStrengthNr
import android.telephony.CellSignalStrengthWcdma
import android.telephony.NetworkRegistrationInfo
import android.telephony.ServiceState
import android.telephony.SignalStrength
import android.telephony.SubscriptionManager
import android.telephony.TelephonyCallback
import android.telephony.TelephonyDisplayInfo
import android.telephony.TelephonyManager
import java.util.Collections
import java.util.HashSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/**
 * Holds process-wide state (the executor and the display-info maps), so every caller shares one
 * set of listeners and one 5G flag per subscription.
 */
object CellInfoHelper {
    /**
     * Created only on the first requestRefresh call; being single-threaded, its CellInfoCallbacks
     * run one at a time.
     */
    private val refreshExec by lazy { Executors.newSingleThreadExecutor() }

    /**
     * A subscription-specific TelephonyManager plus the subscription fields used to fill gaps in
     * parsed cells; subId is -1 and the other fields are null when simTms falls back to the
     * default manager.
     */
    private data class SimRef(
        val tm: TelephonyManager,
        val subId: Int,
        val slot: Int,
        val carrier: String?,
        val mcc: String?,
        val mnc: String?
    )

    // Per-subId displayInfo NSA listener state
    private val nrDisplayMap = ConcurrentHashMap<Int, Boolean>()
    /**
     * Holds each subId whose listener registered without throwing, so ensureDisplayListener
     * registers at most once per subId after success.
     */
    private val displayRegistered = Collections.synchronizedSet(HashSet<Int>())

    /**
     * True when the radio type itself is NR or the override marks NR on an LTE anchor; for
     * example, networkType LTE with override NR_NSA gives true, and LTE with no override gives
     * false.
     */
    private fun is5g(di: TelephonyDisplayInfo): Boolean {
        val ov = di.overrideNetworkType
        return di.networkType == TelephonyManager.NETWORK_TYPE_NR ||
                ov == TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA ||
                ov == TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_ADVANCED ||
                ov == TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA_MMWAVE
    }

    /**
     * Does nothing below Android R, so nrDisplayMap stays empty there and only isNrActive can
     * trigger the 4G/5G label.
     */
    private fun ensureDisplayListener(ctx: Context, tm: TelephonyManager, subId: Int) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        // Checking before registering keeps repeated readAllSims calls from stacking callbacks for
        // the same subscription.
        if (displayRegistered.contains(subId)) return

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val cb = object : TelephonyCallback(), TelephonyCallback.DisplayInfoListener {
                    override fun onDisplayInfoChanged(di: TelephonyDisplayInfo) {
                        nrDisplayMap[subId] = is5g(di)
                    }
                }
                // Callbacks run on the main executor and write to a concurrent map, so readers on
                // other threads see the latest flag; until the first callback arrives, the map has
                // no entry for this subId.
                tm.registerTelephonyCallback(ctx.mainExecutor, cb)
            } else {
                // Android 11 (R)
                @Suppress("DEPRECATION")
                val listener = object : android.telephony.PhoneStateListener() {
                    @Deprecated("Deprecated in Java")
                    override fun onDisplayInfoChanged(displayInfo: TelephonyDisplayInfo) {
                        nrDisplayMap[subId] = is5g(displayInfo)
                    }
                }
                // On Android R the legacy listener delivers the same display-info events, keyed by
                // the same subId.
                @Suppress("DEPRECATION")
                tm.listen(listener, android.telephony.PhoneStateListener.LISTEN_DISPLAY_INFO_CHANGED)
            }
            // Marked only after registration returns; if registration throws (for example, on a
            // missing permission), the subId stays unmarked and the next read tries again.
            displayRegistered.add(subId)
        } catch (_: Exception) { /* ignore */ }
    }

    /**
     * Returns one SimRef per active subscription, or a single default entry when the subscription
     * list is null, empty or unreadable.
     */
    private fun simTms(ctx: Context): List<SimRef> {
        val out = mutableListOf<SimRef>()
        // Without a telephony service the result is an empty list, so readAllSims returns no
        // points.
        val base = ctx.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager ?: return out

        try {
            val sm = ctx.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as? SubscriptionManager
            val infos = sm?.activeSubscriptionInfoList

            // An empty or null list, including the null from a missing SubscriptionManager, skips
            // the loop and uses the default entry below.
            if (!infos.isNullOrEmpty()) {
                for (si in infos) {
                    val tm = base.createForSubscriptionId(si.subscriptionId)

                    val mcc = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        si.mccString
                    } else {
                        // Before Q the numeric MCC is used, with 0 treated as absent.
                        @Suppress("DEPRECATION") si.mcc.takeIf { it != 0 }?.toString()
                    }

                    val mnc = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        si.mncString
                    } else {
                        // The numeric MNC is padded to two digits, so 1 becomes "01" and 26 stays
                        // "26"; 0 is treated as absent.
                        @Suppress("DEPRECATION") si.mnc.takeIf { it != 0 }?.let { String.format("%02d", it) }
                    }

                    out += SimRef(
                        tm = tm,
                        subId = si.subscriptionId,
                        slot = si.simSlotIndex,
                        carrier = si.carrierName?.toString()?.takeIf { it.isNotBlank() },
                        mcc = mcc,
                        mnc = mnc
                    )
                }
                // Returning here keeps the default entry out whenever subscriptions were listed;
                // if the loop throws partway, entries already added stay and the default entry is
                // added after them.
                return out
            }
        } catch (_: Exception) { /* fall through */ }

        out += SimRef(
            tm = base,
            subId = -1,
            slot = 0,
            carrier = null,
            mcc = null,
            mnc = null
        )
        return out
    }

    /**
     * Asks each SIM's modem for fresh cell data; the callback ignores the list, so the only effect
     * is the update request itself, and nothing waits for it.
     */
    fun requestRefresh(ctx: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
        for (ref in simTms(ctx)) {
            try {
                ref.tm.requestCellInfoUpdate(
                    refreshExec,
                    object : TelephonyManager.CellInfoCallback() {
                        override fun onCellInfo(list: MutableList<CellInfo>) { }
                    }
                )
            } catch (_: Exception) { /* ignore */ }
        }
    }

    /**
     * Returns at most one point per SIM, ordered by slot; SIMs with no parsable serving cell are
     * left out.
     */
    fun readAllSims(ctx: Context, lat: Double, lon: Double): List<CellPoint> {
        val out = mutableListOf<CellPoint>()
        for (ref in simTms(ctx)) {
            // The listener is registered before the read, but its first result arrives later on
            // the main executor, so a new SIM's first point relies on ServiceState alone for 5G
            // detection.
            ensureDisplayListener(ctx, ref.tm, ref.subId)
            val p = readServingTm(ref, lat, lon)
            if (p != null) out += p
        }
        // sortedBy is stable, so SIMs that share a slot keep the subscription order, and a null
        // slot sorts as slot 0.
        return out.sortedBy { it.simSlot ?: 0 }
    }

    /**
     * Picks the lowest-slot point after the sort, or null when no SIM yields a cell.
     */
    fun readServing(ctx: Context, lat: Double, lon: Double): CellPoint? = readAllSims(ctx, lat, lon).firstOrNull()

    /**
     * Builds one SIM's serving point: ServiceState candidates first, then the ranked cell list,
     * then subscription fills, the NSA label, and finally the slot and operator name.
     */
    private fun readServingTm(ref: SimRef, lat: Double, lon: Double): CellPoint? {
        val tm = ref.tm

        // ServiceState is read only on R and later, which also keeps networkRegistrationInfoList
        // calls in servingFromSs and isNrActive to those versions.
        val ss = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try { tm.serviceState } catch (_: Exception) { null }
        } else null

        val sig = try { tm.signalStrength } catch (_: Exception) { null }

        // The subscription's carrier name wins over the network operator name, and blank values
        // count as absent.
        val opName = ref.carrier ?: tm.networkOperatorName?.takeIf { it.isNotBlank() }

        // 1) ServiceState authority
        var base: CellPoint? = servingFromSs(ss, sig, lat, lon, opName)

        // 2) Fallback: best registered from allCellInfo
        if (base == null) {
            val infos = try { tm.allCellInfo } catch (_: Exception) { null }
            if (!infos.isNullOrEmpty()) {
                // Registered cells sort first, then by signal; for example, a registered LTE cell
                // at -110 dBm beats an unregistered one at -80 dBm, and cells parse returns null
                // for are skipped.
                base = infos
                    .sortedWith(compareByDescending<CellInfo> { it.isRegistered }
                        .thenByDescending { dbmOf(it) })
                    .firstNotNullOfOrNull { parse(it, lat, lon, opName) }
            }
        }

        // With no point from either source, this SIM contributes nothing to readAllSims.
        if (base == null) return null

        // Fill missing mcc/mnc from subscription
        base = if (base.mcc == null && ref.mcc != null) base.copy(mcc = ref.mcc) else base
        // Each field is filled on its own, so a cell that reports an MCC but no MNC keeps its MCC
        // and takes only the subscription's MNC.
        base = if (base.mnc == null && ref.mnc != null) base.copy(mnc = ref.mnc) else base

        // 5G display (NSA)
        val nrActive = (nrDisplayMap[ref.subId] == true) || isNrActive(ss)
        // Only plain "4G" is relabelled, so a 5G or 3G result stays as it is.
        if (base.networkType == "4G" && nrActive) base = base.copy(networkType = "4G/5G")

        // A carrier name already on the point is kept, and opName fills it only when that name is
        // null.
        return base.copy(simSlot = ref.slot, operatorName = base.operatorName ?: opName)
    }

    /**
     * Picks one candidate from ServiceState's WWAN registrations in a fixed order of preference;
     * any exception gives null, which sends readServingTm to its cell-list fallback.
     */
    private fun servingFromSs(
        ss: ServiceState?,
        sig: SignalStrength?,
        lat: Double,
        lon: Double,
        opName: String?
    ): CellPoint? {
        if (ss == null) return null
        try {
            val candidates = ArrayList<Pair<NetworkRegistrationInfo, CellPoint>>()
            for (nri in ss.networkRegistrationInfoList) {
                // Only cellular (WWAN) registrations count, so WLAN registrations never become
                // candidates.
                if (nri.transportType != AccessNetworkConstants.TRANSPORT_TYPE_WWAN) continue
                val id = nri.cellIdentity ?: continue
                val p = parseIdentity(id, sig, lat, lon, opName, nri.isRegistered) ?: continue
                candidates += nri to p
            }
            // Preference order: a 5G cell with an NCI, then a registered PS-domain cell, then any
            // PS-domain cell, then any registered cell, then the first one. Domain is matched by
            // equality, so an entry marked for both CS and PS only matches the last two steps.
            return candidates.firstOrNull { it.second.networkType == "5G" && it.second.nci != null }?.second
                ?: candidates.firstOrNull {
                    it.first.domain == NetworkRegistrationInfo.DOMAIN_PS && it.second.registered
                }?.second
                ?: candidates.firstOrNull { it.first.domain == NetworkRegistrationInfo.DOMAIN_PS }?.second
                ?: candidates.firstOrNull { it.second.registered }?.second
                ?: candidates.firstOrNull()?.second
        } catch (_: Exception) { return null }
    }

    /**
     * Turns a registration's CellIdentity into a CellPoint; signal strength comes from dbmOfType
     * by radio type, not from the identity itself, and RSRP/RSRQ/SINR are left unset.
     */
    private fun parseIdentity(
        id: CellIdentity,
        sig: SignalStrength?,
        lat: Double,
        lon: Double,
        opName: String?,
        registered: Boolean
    ): CellPoint? {
        val now = System.currentTimeMillis()
        return when (id) {
            is CellIdentityNr -> {
                // NR, LTE and WCDMA identities without a usable cell id give null and drop out as
                // candidates, while GSM is kept even without a CID.
                val nci = id.nci.validL() ?: return null
                val arfcn = id.nrarfcn.valid()
                val band5g = BandInfo.nr(arfcn)
                CellPoint(
                    timestamp = now, latitude = lat, longitude = lon,
                    mcc = id.mccString, mnc = id.mncString, operatorName = opName,
                    networkType = "5G", lac = null, tac = id.tac.valid(),
                    nci = nci, pci = id.pci.valid(),
                    signalDbm = dbmOfType(sig, "5G"), registered = registered,
                    arfcn = arfcn, band = band5g?.first, freqMhz = band5g?.second
                )
            }
            is CellIdentityLte -> {
                val ci = id.ci.valid() ?: return null
                val e = id.earfcn.valid()
                val band = BandInfo.lte(e)
                CellPoint(
                    timestamp = now, latitude = lat, longitude = lon,
                    mcc = id.mccString, mnc = id.mncString, operatorName = opName,
                    networkType = "4G", tac = id.tac.valid(),
                    eci = ci.toLong(), ci = ci.toLong(), pci = id.pci.valid(),
                    signalDbm = dbmOfType(sig, "4G"), registered = registered,
                    arfcn = e, band = band?.first, freqMhz = band?.second
                )
            }
            is CellIdentityWcdma -> {
                // The shortened id is stored in ci, and the full id is not kept on the point; for
                // example, 74565 is above 65535 and becomes 74565 % 65536 = 9029.
                val cid = id.cid.valid() ?: return null
                // Strip the RNC id from the long UTRAN cell id
                val cidRnc = cid.toLong().let { if (it > 65535L) it % 65536 else it }
                val psc = id.psc.valid()
                val u = id.uarfcn.valid()
                val band = BandInfo.umts(u)
                CellPoint(
                    timestamp = now, latitude = lat, longitude = lon,
                    mcc = id.mccString, mnc = id.mncString, operatorName = opName,
                    networkType = "3G", lac = id.lac.valid(),
                    ci = cidRnc, psc = psc,
                    signalDbm = dbmOfType(sig, "3G"), registered = registered,
                    arfcn = u, band = band?.first, freqMhz = band?.second
                )
            }
            is CellIdentityGsm -> {
                val arfcn = id.arfcn.valid()
                val band2g = BandInfo.gsm(arfcn)
                val lac = id.lac.valid()
                // For GSM, a missing CID leaves ci null rather than rejecting the cell.
                val cid = id.cid.valid()?.toLong()
                CellPoint(
                    timestamp = now, latitude = lat, longitude = lon,
                    mcc = id.mccString, mnc = id.mncString, operatorName = opName,
                    networkType = "2G", lac = lac,
                    ci = cid,
                    signalDbm = dbmOfType(sig, "2G"), registered = registered,
                    arfcn = arfcn, band = band2g?.first, freqMhz = band2g?.second
                )
            }
            else -> null
        }
    }

    /**
     * Returns the dBm of the first signal entry of the matching radio class, or null below Q, for
     * an unknown SignalStrength, or when no entry matches.
     */
    private fun dbmOfType(sig: SignalStrength?, type: String): Int? {
        if (sig == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
        val css = sig.cellSignalStrengths
        val pick = when (type) {
            "5G" -> css.firstOrNull { it is CellSignalStrengthNr }
            "4G" -> css.firstOrNull { it is CellSignalStrengthLte }
            "3G" -> css.firstOrNull { it is CellSignalStrengthWcdma }
            "2G" -> css.firstOrNull { it is CellSignalStrengthGsm }
            else -> css.firstOrNull()
        } ?: return null
        val d = pick.dbm
        // Both the unavailable marker and readings below -150 give null; for example, -160 gives
        // null and -95 is kept.
        return if (d == CellInfo.UNAVAILABLE || d < -150) null else d
    }

    private fun nrFromServiceState(ss: ServiceState?, lat: Double, lon: Double, opName: String?): CellPoint? {
        if (ss == null) return null
        try {
            for (nri in ss.networkRegistrationInfoList) {
                val id = nri.cellIdentity
                if (id is CellIdentityNr) {
                    val nci = id.nci.validL() ?: continue
                    val arfcn = id.nrarfcn.valid()
                    val band5g = BandInfo.nr(arfcn)
                    return CellPoint(
                        timestamp = System.currentTimeMillis(), latitude = lat, longitude = lon,
                        mcc = id.mccString, mnc = id.mncString, operatorName = opName,
                        networkType = "5G", tac = id.tac.valid(),
                        nci = nci, pci = id.pci.valid(),
                        registered = nri.isRegistered,
                        arfcn = arfcn, band = band5g?.first, freqMhz = band5g?.second
                    )
                }
            }
        } catch (_: Exception) { /* ignore */ }
        return null
    }

    /**
     * True when any registration, on any transport or domain, reports NR as its access technology;
     * exceptions count as false.
     */
    private fun isNrActive(ss: ServiceState?): Boolean {
        if (ss == null) return false
        return try {
            ss.networkRegistrationInfoList.any { it.accessNetworkTechnology == TelephonyManager.NETWORK_TYPE_NR }
        } catch (_: Exception) { false }
    }

    private fun nrDbm(tm: TelephonyManager): Int? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
        return try {
            val ss = tm.signalStrength ?: return null
            val css = ss.cellSignalStrengths ?: return null
            val nr = css.firstOrNull { it is CellSignalStrengthNr }
            if (nr != null) nr.dbm.valid() else null
        } catch (_: Exception) { null }
    }

    /**
     * Gives a sort key for the cell-list fallback; unknown cell types, NR below Q, unavailable
     * values and exceptions all map to -140, so they rank with the weakest cells.
     */
    private fun dbmOf(ci: CellInfo): Int = try {
        when (ci) {
            is CellInfoLte     -> ci.cellSignalStrength.dbm
            is CellInfoWcdma   -> ci.cellSignalStrength.dbm
            is CellInfoGsm     -> ci.cellSignalStrength.dbm
            else -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ci is CellInfoNr) ci.cellSignalStrength.dbm else -140
        }.let { if (it == CellInfo.UNAVAILABLE) -140 else it } // the unavailable marker sorts as unknown, not strongest
    } catch (_: Exception) { -140 }

    /**
     * Parses a getAllCellInfo entry, adding LTE and NR quality metrics; unlike parseIdentity it
     * keeps cells without an id, so it gives null only for types not handled here.
     */
    private fun parse(ci: CellInfo, lat: Double, lon: Double, opName: String?): CellPoint? {
        val now = System.currentTimeMillis()
        return when {
            ci is CellInfoLte -> {
                val id = ci.cellIdentity
                val ss = ci.cellSignalStrength
                val e = id.earfcn.valid()
                val band = BandInfo.lte(e)
                CellPoint(
                    timestamp = now, latitude = lat, longitude = lon,
                    mcc = mcc(id), mnc = mnc(id), operatorName = opName,
                    networkType = "4G", tac = id.tac.valid(),
                    eci = id.ci.valid()?.toLong(), ci = id.ci.valid()?.toLong(), pci = id.pci.valid(),
                    signalDbm = ss.dbm.valid(), registered = ci.isRegistered,
                    rsrp = rsrpSafe(ss), rsrq = rsrqSafe(ss), sinr = rssnrSafe(ss),
                    arfcn = e, band = band?.first, freqMhz = band?.second
                )
            }

            // The version check comes before the type test because CellInfoNr exists only from Q;
            // the casts rely on CellInfoNr carrying NR identity and signal objects. RSRP, RSRQ and
            // SINR are null below S.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ci is CellInfoNr -> {
                val id = ci.cellIdentity as CellIdentityNr
                val ss = ci.cellSignalStrength as CellSignalStrengthNr
                val arfcn = id.nrarfcn.valid()
                val band5g = BandInfo.nr(arfcn)
                CellPoint(
                    timestamp = now, latitude = lat, longitude = lon,
                    mcc = id.mccString, mnc = id.mncString, operatorName = opName,
                    networkType = "5G", tac = id.tac.valid(),
                    nci = id.nci.validL(), pci = id.pci.valid(),
                    signalDbm = ss.dbm.valid(), registered = ci.isRegistered,
                    rsrp = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ss.ssRsrp.valid() else null,
                    rsrq = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ss.ssRsrq.valid() else null,
                    sinr = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ss.ssSinr.valid() else null,
                    arfcn = arfcn, band = band5g?.first, freqMhz = band5g?.second
                )
            }

            ci is CellInfoWcdma -> {
                val id = ci.cellIdentity
                val ss = ci.cellSignalStrength
                val uarfcn = id.uarfcn.valid()
                val band = BandInfo.umts(uarfcn)
                // Kept as a nullable value, so a missing CID gives a 3G point with a null ci
                // instead of skipping the cell.
                val cidFull = id.cid.valid()?.toLong()
                // Strip the RNC id from the long UTRAN cell id
                val cidRnc = cidFull?.let { if (it > 0xFFFF) it % 65536 else it }
                CellPoint(
                    timestamp = now, latitude = lat, longitude = lon,
                    mcc = mcc(id), mnc = mnc(id), operatorName = opName,
                    networkType = "3G", lac = id.lac.valid(),
                    ci = cidRnc, psc = id.psc.valid(),
                    signalDbm = ss.dbm.valid(), registered = ci.isRegistered,
                    arfcn = uarfcn, band = band?.first, freqMhz = band?.second
                )
            }

            ci is CellInfoGsm -> {
                val id = ci.cellIdentity
                val ss = ci.cellSignalStrength
                val arfcn = id.arfcn.valid()
                val band2g = BandInfo.gsm(arfcn)
                CellPoint(
                    timestamp = now, latitude = lat, longitude = lon,
                    mcc = mcc(id), mnc = mnc(id), operatorName = opName,
                    networkType = "2G", lac = id.lac.valid(),
                    ci = id.cid.valid()?.toLong(),
                    signalDbm = ss.dbm.valid(), registered = ci.isRegistered,
                    arfcn = arfcn, band = band2g?.first, freqMhz = band2g?.second
                )
            }

            else -> null
        }
    }

    /**
     * Takes Any so it can be called with LTE, WCDMA and GSM identities; any other type, or any
     * version below P, gives null, and readServingTm may then fill the value from the
     * subscription.
     */
    private fun mcc(id: Any): String? = try {
        when (id) {
            is CellIdentityLte   -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) id.mccString else null
            is CellIdentityWcdma -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) id.mccString else null
            is CellIdentityGsm   -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) id.mccString else null
            else -> null
        }
    } catch (_: Exception) { null }

    private fun mnc(id: Any): String? = try {
        when (id) {
            is CellIdentityLte   -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) id.mncString else null
            is CellIdentityWcdma -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) id.mncString else null
            is CellIdentityGsm   -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) id.mncString else null
            else -> null
        }
    } catch (_: Exception) { null }

    /**
     * Maps the platform's unavailable marker (Int.MAX_VALUE) and -1 to null; for example, a PCI of
     * -1 becomes null and 0 is kept.
     */
    private fun Int.valid(): Int? = if (this == CellInfo.UNAVAILABLE || this == -1) null else this
    private fun Long.validL(): Long? = if (this == CellInfo.UNAVAILABLE_LONG || this == -1L) null else this
    /**
     * These LTE getters are read only on O and later; on older versions the metrics are null.
     */
    private fun rsrpSafe(s: CellSignalStrengthLte): Int? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) s.rsrp.valid() else null
    private fun rsrqSafe(s: CellSignalStrengthLte): Int? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) s.rsrq.valid() else null
    private fun rssnrSafe(s: CellSignalStrengthLte): Int? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) s.rssnr.valid() else null
}

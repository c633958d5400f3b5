/*
 * Main screen: an osmdroid map showing the survey points stored in CellRepo, driven by a panel of
 * buttons. startSurvey registers a GPS listener, which only keeps the fix fresh and moves the "me"
 * marker, and posts tick. Every Config.COLLECT_INTERVAL_MS, tick reads the last GPS fix and each
 * SIM's cell through CellInfoHelper, stores the points and adds markers; stopSurvey undoes both.
 * Server work (CaseHelper, CentralUploader, SearchHelper) runs on Dispatchers.IO inside
 * lifecycleScope, and views are updated afterwards on the main thread. The current case, whose id
 * is remembered under caseId, supplies cell locks that can restrict which points are kept. Point,
 * tower and case markers sit in separate lists, so each group can be removed from the overlays on
 * its own.
 */
package com.example.cellsurvey

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.example.cellsurvey.databinding.ActivityMainBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.osmdroid.config.Configuration
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.Marker

/**
 * หน้าหลัก: แผนที่ osmdroid + จุดสำรวจที่เก็บไว้ + แผงปุ่มควบคุม
 */
class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    private lateinit var repo: CellRepo
    /**
     * Holds one marker per stored point, so confirmClear can remove exactly these overlays.
     */
    private val pointMarkers = mutableListOf<Marker>()
    private lateinit var lm: LocationManager
    /**
     * Uses the main looper, so tick runs on the UI thread and may touch views directly.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Guards startSurvey and stopSurvey against double registration; tick reposts itself only
     * while this is true.
     */
    private var collecting = false
    /**
     * When true, showMe recenters the map on every new fix.
     */
    private var following = true
    private var meMarker: Marker? = null
    /**
     * Markers come from both searchDialog and findTowers. Only findTowers clears the old ones
     * first.
     */
    private val towerMarkers = mutableListOf<Marker>()
    private val caseMarkers = mutableListOf<Marker>()
    /**
     * Loaded asynchronously in onCreate; while null, collection keeps every point and the lock
     * label is empty.
     */
    private var currentCase: CaseHelper.Case? = null

    /**
     * granted() requires every one of these, so a partial grant still blocks the survey.
     */
    private val perms = arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.READ_PHONE_STATE
    )

    // Keeps the GPS on; each tick reads the last fix from LocationManager.
    private val gpsListener = LocationListener { loc -> showMe(loc) }

    /**
     * Runs collectOnce, then reschedules itself. If stopSurvey ran meanwhile, removeCallbacks
     * drops the pending post and the collecting check stops any further repost.
     */
    private val tick = object : Runnable {
        override fun run() {
            collectOnce()
            if (collecting) handler.postDelayed(this, Config.COLLECT_INTERVAL_MS)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // osmdroid needs its settings and a user agent before the map view is inflated.
        Configuration.getInstance().load(this, getSharedPreferences("osmdroid", MODE_PRIVATE))
        // osmdroid uses this as the HTTP user agent for tile downloads.
        Configuration.getInstance().userAgentValue = packageName

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        repo = CellRepo.get(this)

        binding.map.setMultiTouchControls(true)
        binding.map.controller.setZoom(15.0)
        // จุดที่เก็บไว้จากครั้งก่อน
        repo.all().forEach { addPointMarker(it) }
        // Centers the map on the most recently stored point; with an empty repo it keeps the
        // default center at zoom 15.
        repo.all().lastOrNull()?.let { binding.map.controller.setCenter(GeoPoint(it.latitude, it.longitude)) }
        updateCount()
        lm = getSystemService(LOCATION_SERVICE) as LocationManager

        binding.btnStart.setOnClickListener { startSurvey() }
        binding.btnStop.setOnClickListener { stopSurvey(); status("หยุดสำรวจแล้ว") }
        binding.btnSave.setOnClickListener { savePointDialog() }
        binding.btnClear.setOnClickListener { confirmClear() }
        binding.btnFollow.setOnClickListener {
            following = !following
            binding.btnFollow.text = if (following) "ติดตาม: เปิด" else "ติดตาม: ปิด"
            // Turning follow back on jumps to the last fix at once instead of waiting for the next
            // one.
            if (following) lastFix()?.let { center(it) }
        }
        binding.btnCenterMe.setOnClickListener {
            lastFix()?.let { center(it) } ?: toast("ยังไม่มีตำแหน่ง GPS")
        }
        binding.btnCollapse.setOnClickListener {
            val show = binding.scrollBody.visibility != View.VISIBLE
            binding.scrollBody.visibility = if (show) View.VISIBLE else View.GONE
            binding.btnCollapse.text = if (show) "ซ่อนแผง" else "แสดงแผง"
        }
        binding.btnFreq.setOnClickListener { showFrequencies() }
        binding.btnSummary.setOnClickListener { showSummary() }
        // stopSurvey runs before finish so the handler callback and the GPS listener are released.
        binding.btnExit.setOnClickListener { stopSurvey(); finish() }
        binding.btnUpload.setOnClickListener { uploadCentral() }
        binding.btnCase.setOnClickListener { caseList() }
        binding.btnExport.setOnClickListener { exportCsv() }
        binding.btnPdf.setOnClickListener { exportPdf() }
        binding.btnSettings.setOnClickListener { settingsDialog() }
        binding.btnLock.setOnClickListener { lockDialog() }
        binding.btnSearch.setOnClickListener { searchDialog() }
        binding.btnTower.setOnClickListener { findTowers() }
        binding.btnWeb.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(SearchHelper.WEB)))
        }

        // คดีปัจจุบันที่จำไว้ อ่านกลับจากฐานข้อมูล
        prefs().getString(KEY_CASE, null)?.let { id ->
            lifecycleScope.launch {
                // The case is re-read by id on the IO thread. If this yields null, showLock clears
                // the label but the id stays in prefs.
                currentCase = withContext(Dispatchers.IO) { CaseHelper.getById(id) }
                showLock()
            }
        }
    }

    /**
     * Stops the pending ticks and GPS updates so they do not outlive the activity.
     */
    override fun onDestroy() { stopSurvey(); super.onDestroy() }

    // ── สำรวจ ─────────────────────────────────────────────
    private fun granted() = perms.all { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }

    private fun startSurvey() {
        // Asks for permissions and returns; onRequestPermissionsResult calls startSurvey again
        // once all are granted.
        if (!granted()) { ActivityCompat.requestPermissions(this, perms, REQ_PERMS); return }
        if (collecting) return
        collecting = true
        try {
            // Uses the collection interval as the minimum time and 0 m as the minimum distance.
            // Any exception is ignored, so ticks still run and simply report no fix until one
            // exists.
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, Config.COLLECT_INTERVAL_MS, 0f, gpsListener)
        } catch (_: Exception) { }
        status("เริ่มสำรวจ…")
        // post rather than postDelayed, so the first collection happens immediately.
        handler.post(tick)
    }

    private fun stopSurvey() {
        if (!collecting) return
        collecting = false
        handler.removeCallbacks(tick)
        try { lm.removeUpdates(gpsListener) } catch (_: Exception) { }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQ_PERMS) return
        // Re-checks with granted() instead of reading grantResults, so every permission in perms
        // must be held.
        if (grantResults.isNotEmpty() && granted()) startSurvey()
        else status("ไม่ได้รับอนุญาตตำแหน่ง/สถานะโทรศัพท์ — สำรวจไม่ได้")
    }

    /**
     * Returns the cached GPS fix, which may be old, or null when there is none or permission is
     * missing.
     */
    private fun lastFix(): Location? =
        try { lm.getLastKnownLocation(LocationManager.GPS_PROVIDER) } catch (_: SecurityException) { null }

    /** เก็บจุดของทุกซิมจากตำแหน่ง GPS ล่าสุด */
    private fun collectOnce() {
        // Without a fix the tick only updates the status; it keeps rescheduling, so collection
        // resumes once GPS reports.
        val loc = lastFix() ?: run { status("ยังไม่มีตำแหน่ง GPS — รอสัญญาณ"); return }
        showMe(loc)
        CellInfoHelper.requestRefresh(this)
        val pts = CellInfoHelper.readAllSims(this, loc.latitude, loc.longitude)
        if (pts.isEmpty()) { status("อ่านข้อมูลเซลล์ไม่ได้"); return }
        // Shows every SIM's cell, including ones the lock filter then skips.
        binding.txtCurrent.text = pts.joinToString("\n") { describe(it) }
        var kept = 0
        val case = currentCase
        for (p in pts) {
            // ล็อกเท่านั้น: เก็บเฉพาะจุดที่เซลล์อยู่ในรายการล็อกของคดี
            if (case != null && case.lockOnly && case.locks.none { isLocked(it, p) }) continue
            // The marker is built from the point that repo.add returns, not from p.
            addPointMarker(repo.add(p)); kept++
        }
        updateCount()
        status("กำลังสำรวจ — เก็บ $kept จุด")
    }

    private fun showMe(loc: Location) {
        val gp = GeoPoint(loc.latitude, loc.longitude)
        // Creates the "me" marker on the first fix and reuses it afterwards.
        val m = meMarker ?: Marker(binding.map).also {
            it.title = "ตำแหน่งของฉัน"
            it.icon = ContextCompat.getDrawable(this, R.drawable.round_navigation_white_48)
            meMarker = it; binding.map.overlays.add(it)
        }
        m.position = gp
        if (following) binding.map.controller.setCenter(gp)
        binding.map.invalidate()
    }

    private fun center(loc: Location) {
        binding.map.controller.animateTo(GeoPoint(loc.latitude, loc.longitude))
    }

    // ── บันทึกจุดเดียว / ล้าง ─────────────────────────────
    private fun savePointDialog() {
        val input = EditText(this).apply { hint = "หมายเหตุ" }
        AlertDialog.Builder(this)
            .setTitle("บันทึกจุดนี้")
            .setView(input)
            .setNegativeButton("ยกเลิก", null)
            .setPositiveButton("บันทึก") { _, _ ->
                val loc = lastFix() ?: run { toast("ยังไม่มีตำแหน่ง GPS"); return@setPositiveButton }
                // Reads only the serving cell, unlike the survey, which reads every SIM.
                val p = CellInfoHelper.readServing(this, loc.latitude, loc.longitude)
                    ?: run { toast("อ่านข้อมูลเซลล์ไม่ได้"); return@setPositiveButton }
                // A blank note is stored as null, so CSV and PDF show nothing for it.
                val note = input.text.toString().trim().ifEmpty { null }
                addPointMarker(repo.add(p.copy(note = note)))
                updateCount()
                toast("บันทึกจุดแล้ว")
            }
            .show()
    }

    private fun confirmClear() {
        AlertDialog.Builder(this)
            .setTitle("ล้างจุดทั้งหมด?")
            .setMessage("ลบจุดที่เก็บไว้ ${repo.count()} จุด")
            .setNegativeButton("ยกเลิก", null)
            .setPositiveButton("ล้าง") { _, _ ->
                repo.clear()
                // Removes only the point markers; tower and case markers stay on the map.
                binding.map.overlays.removeAll(pointMarkers.toSet())
                pointMarkers.clear()
                binding.map.invalidate()
                updateCount()
                status("ล้างจุดแล้ว")
            }
            .show()
    }

    // ── ความถี่ / สรุป ────────────────────────────────────
    private fun showFrequencies() {
        val pts = cellsNow()
        if (pts.isEmpty()) { toast("อ่านข้อมูลเซลล์ไม่ได้"); return }
        val text = pts.joinToString("\n\n") { p ->
            val id = p.pci?.let { "PCI $it" } ?: p.psc?.let { "PSC $it" } ?: "PCI -"
            val q = listOfNotNull(p.rsrp?.let { "RSRP $it" }, p.rsrq?.let { "RSRQ $it" }, p.sinr?.let { "SINR $it" })
            "SIM${(p.simSlot ?: 0) + 1} ${p.operatorName ?: "-"} ${p.networkType ?: "-"}\n" +
                "Band ${p.band ?: "-"} ARFCN ${p.arfcn ?: "-"} ${p.freqMhz?.let { "$it MHz" } ?: "-"}\n" +
                id + (if (q.isEmpty()) "" else "\n" + q.joinToString(" "))
        }
        AlertDialog.Builder(this).setTitle("ความถี่ที่ใช้อยู่").setMessage(text).setPositiveButton("ปิด", null).show()
    }

    private fun showSummary() {
        val pts = repo.all()
        // Counts points per network type, with a missing type counted under "-".
        val byType = pts.groupingBy { it.networkType ?: "-" }.eachCount()
        val cells = pts.groupBy { cellKey(it) }
        val sb = StringBuilder("จุดทั้งหมด: ${pts.size}\n")
        byType.forEach { (t, n) -> sb.append("$t: $n จุด\n") }
        sb.append("\nเซลล์ที่พบ ${cells.size} เซลล์\n")
        cells.forEach { (k, list) ->
            val best = list.mapNotNull { it.signalDbm }.maxOrNull()
            sb.append("$k — ${list.size} จุด, ดีสุด ${best ?: "-"} dBm\n")
        }
        AlertDialog.Builder(this).setTitle("สรุปการสำรวจ").setMessage(sb.toString().trim()).setPositiveButton("ปิด", null).show()
    }

    /** LAC (2G/3G) หรือ TAC (4G/5G) และรหัสเซลล์ CI/ECI/NCI ของจุด */
    private fun area(p: CellPoint) = p.lac ?: p.tac
    /**
     * The order is CI, ECI, then NCI, unlike cellKey, which puts NCI first. Lock matching and
     * search use this order.
     */
    private fun cellId(p: CellPoint) = p.ci ?: p.eci ?: p.nci

    /** เซลล์ที่ใช้อยู่ตอนนี้ของทุกซิม (ตำแหน่ง GPS ล่าสุด หรือ 0,0 ถ้ายังไม่มี) */
    private fun cellsNow(): List<CellPoint> {
        val loc = lastFix()
        return CellInfoHelper.readAllSims(this, loc?.latitude ?: 0.0, loc?.longitude ?: 0.0)
    }

    /**
     * Example: lac null, tac 2301, nci 123 gives "TAC 2301 NCI 123". With every field null the
     * result is "LAC - CI -", so such points group together.
     */
    private fun cellKey(p: CellPoint): String {
        val area = p.lac?.let { "LAC $it" } ?: p.tac?.let { "TAC $it" } ?: "LAC -"
        val id = p.nci?.let { "NCI $it" } ?: (p.ci ?: p.eci)?.let { "CI $it" } ?: "CI -"
        return "$area $id"
    }

    // ── ฐานกลาง / ค้นหาเซลล์ / หาเสา ───────────────────────
    private fun uploadCentral() {
        // toList snapshots the points before the coroutine starts, so later collection does not
        // change what is sent.
        val pts = repo.all().toList()
        if (pts.isEmpty()) { toast("ยังไม่มีจุดให้อัพโหลด"); return }
        status("กำลังอัพโหลดฐานกลาง…")
        lifecycleScope.launch {
            // The pair is read as (uploaded, total) and shown as counts of cells.
            val (up, tot) = withContext(Dispatchers.IO) { CentralUploader.upload(pts) }
            status("อัพโหลดฐานกลางแล้ว $up จาก $tot เซลล์")
        }
    }

    private fun searchDialog() {
        // Pre-fills the form from the first SIM's current cell, if one can be read.
        val cur = cellsNow().firstOrNull()
        fun num(hint: String, v: Any?) = EditText(this).apply {
            this.hint = hint; inputType = InputType.TYPE_CLASS_NUMBER; setText(v?.toString() ?: "")
        }
        val eMcc = num("MCC", cur?.mcc)
        val eMnc = num("MNC", cur?.mnc)
        val eLac = num("LAC/TAC", cur?.let { area(it) })
        val eCi = num("CI", cur?.let { cellId(it) })
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            listOf(eMcc, eMnc, eLac, eCi).forEach { addView(it) }
        }
        AlertDialog.Builder(this)
            .setTitle("ค้นหาตำแหน่งเซลล์")
            .setView(box)
            .setNegativeButton("ยกเลิก", null)
            .setPositiveButton("ค้นหา") { _, _ ->
                val mcc = eMcc.text.toString().trim(); val mnc = eMnc.text.toString().trim()
                // LAC is parsed as Int and CI as Long, since LTE and NR cell identities can exceed
                // Int range.
                val lac = eLac.text.toString().trim().toIntOrNull()
                val ci = eCi.text.toString().trim().toLongOrNull()
                // MCC and MNC are only validated as numbers; they are passed on as trimmed
                // strings, so leading zeros such as "01" survive.
                if (mcc.toIntOrNull() == null || mnc.toIntOrNull() == null || lac == null || ci == null) {
                    toast("กรอก MCC, MNC, LAC, CI เป็นตัวเลขให้ครบ"); return@setPositiveButton
                }
                status("กำลังค้นหา…")
                lifecycleScope.launch {
                    val r = withContext(Dispatchers.IO) { SearchHelper.search(mcc, mnc, lac, ci) }
                    if (r == null) { status("ไม่พบตำแหน่งของเซลล์นี้"); return@launch }
                    // Search results accumulate as tower markers until findTowers replaces them.
                    towerMarkers += marker(r.lat, r.lon, "LAC $lac CI $ci", "${r.source} ±${r.acc} ม.")
                    binding.map.controller.animateTo(GeoPoint(r.lat, r.lon))
                    status("พบ LAC $lac CI $ci: ${r.source} ±${r.acc} ม.")
                }
            }
            .show()
    }

    /** หาเสาของทุกเซลล์ที่เก็บไว้ แล้วเขียน towerLat/towerLon ลงจุดของเซลล์นั้น */
    private fun findTowers() {
        val pts = repo.all().toList()
        if (pts.isEmpty()) { toast("ยังไม่มีจุด"); return }
        // Only cells with both an area and an id are searched, one lookup per cellKey, using the
        // first point of that cell.
        val cells = pts.filter { area(it) != null && cellId(it) != null }.groupBy { cellKey(it) }
        status("กำลังหาเสา ${cells.size} เซลล์…")
        lifecycleScope.launch {
            val found = withContext(Dispatchers.IO) {
                cells.mapValues { (_, list) ->
                    val p = list.first()
                    // A missing MCC or MNC is sent as an empty string.
                    SearchHelper.search(p.mcc ?: "", p.mnc ?: "", area(p)!!, cellId(p)!!)
                }.filterValues { it != null }
            }
            // Clears every earlier tower marker, including those added by searchDialog.
            binding.map.overlays.removeAll(towerMarkers.toSet()); towerMarkers.clear()
            // Re-reads repo.all(), so points stored during the lookup are also tagged. Points
            // whose cell was not found keep their earlier tower coordinates.
            repo.setAll(repo.all().map { p ->
                found[cellKey(p)]?.let { p.copy(towerLat = it.lat, towerLon = it.lon) } ?: p
            })
            found.forEach { (k, r) -> towerMarkers += marker(r!!.lat, r.lon, "เสา $k", "${r.source} ±${r.acc} ม.") }
            binding.map.invalidate()
            status("พบเสา ${found.size} จาก ${cells.size} เซลล์")
        }
    }

    // ── คดี ──────────────────────────────────────────────
    private fun prefs() = getSharedPreferences("main", MODE_PRIVATE)

    /**
     * With no argument, fetches the list on IO and calls itself again on the main thread with the
     * result.
     */
    private fun caseList(cases: List<CaseHelper.Case>? = null) {
        if (cases == null) {
            lifecycleScope.launch { caseList(withContext(Dispatchers.IO) { CaseHelper.list() }) }
            return
        }
        AlertDialog.Builder(this)
            .setTitle(if (cases.isEmpty()) "ยังไม่มีคดี" else "คดีทั้งหมด ${cases.size} คดี")
            .setItems(cases.map { "${it.code} — ${it.name}" }.toTypedArray()) { _, i -> caseActions(cases[i]) }
            .setPositiveButton("คดีใหม่") { _, _ -> newCaseDialog() }
            .setNeutralButton("ค้นหารหัส") { _, _ -> findCaseDialog() }
            .setNegativeButton("ปิด", null)
            .show()
    }

    private fun findCaseDialog() {
        val eCode = EditText(this).apply { hint = "รหัส/เลขคดี" }
        AlertDialog.Builder(this).setTitle("ค้นหาคดี").setView(eCode)
            .setNegativeButton("ยกเลิก", null)
            .setPositiveButton("ค้นหา") { _, _ ->
                val code = eCode.text.toString().trim()
                // Results reuse the list dialog, so no match shows the empty-list title.
                lifecycleScope.launch { caseList(withContext(Dispatchers.IO) { CaseHelper.findByCode(code) }) }
            }
            .show()
    }

    private fun newCaseDialog() {
        val eCode = EditText(this).apply { hint = "รหัส/เลขคดี *" }
        val eName = EditText(this).apply { hint = "ชื่อคดี *" }
        val eDetail = EditText(this).apply { hint = "รายละเอียด" }
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            listOf(eCode, eName, eDetail).forEach { addView(it) }
        }
        AlertDialog.Builder(this).setTitle("คดีใหม่").setView(box)
            .setNegativeButton("ยกเลิก", null)
            .setPositiveButton("สร้าง") { _, _ ->
                val code = eCode.text.toString().trim(); val name = eName.text.toString().trim()
                // Code and name are required; the detail may be blank.
                if (code.isEmpty() || name.isEmpty()) { toast("กรอกรหัสและชื่อคดี"); return@setPositiveButton }
                lifecycleScope.launch {
                    val c = withContext(Dispatchers.IO) { CaseHelper.createNew(code, name, eDetail.text.toString().trim()) }
                    toast(if (c != null) "สร้างคดี ${c.code} แล้ว" else "สร้างคดีไม่สำเร็จ")
                }
            }
            .show()
    }

    private fun caseActions(c: CaseHelper.Case) {
        val items = arrayOf("ตั้งเป็นคดีปัจจุบัน", "แสดงจุดของคดีบนแผนที่", "อัพโหลดจุดเข้าคดี", "ลบคดี")
        AlertDialog.Builder(this).setTitle("${c.code} — ${c.name}")
            .setItems(items) { _, i ->
                when (i) {
                    // Stores the id so onCreate restores this case on the next launch.
                    0 -> { currentCase = c; prefs().edit().putString(KEY_CASE, c.id).apply(); showLock() }
                    1 -> showCasePoints(c)
                    2 -> uploadToCase(c)
                    else -> confirmDeleteCase(c)
                }
            }
            .setNegativeButton("ปิด", null)
            .show()
    }

    private fun showCasePoints(c: CaseHelper.Case) {
        lifecycleScope.launch {
            val pts = withContext(Dispatchers.IO) { CaseHelper.loadCasePoints(c.id) }
            // Replaces earlier case markers and centers the map on the case's first point.
            binding.map.overlays.removeAll(caseMarkers.toSet()); caseMarkers.clear()
            pts.forEach { p -> caseMarkers += marker(p.latitude, p.longitude, describe(p)) }
            pts.firstOrNull()?.let { binding.map.controller.setCenter(GeoPoint(it.latitude, it.longitude)) }
            binding.map.invalidate()
            status("คดี ${c.code}: ${pts.size} จุด")
        }
    }

    private fun uploadToCase(c: CaseHelper.Case) {
        val pts = repo.all().toList()
        if (pts.isEmpty()) { toast("ยังไม่มีจุดให้อัพโหลด"); return }
        // Records the logged-in user as the uploader, or "" when nobody is logged in.
        val by = AuthHelper.loggedInUser(this) ?: ""
        lifecycleScope.launch {
            val ok = withContext(Dispatchers.IO) { CaseHelper.uploadPoints(c.id, pts, by) }
            status(if (ok) "อัพโหลด ${pts.size} จุดเข้าคดี ${c.code} แล้ว" else "อัพโหลดเข้าคดีไม่สำเร็จ")
        }
    }

    private fun confirmDeleteCase(c: CaseHelper.Case) {
        AlertDialog.Builder(this).setTitle("ลบคดี ${c.code}?")
            .setNegativeButton("ยกเลิก", null)
            .setPositiveButton("ลบ") { _, _ ->
                lifecycleScope.launch {
                    val ok = withContext(Dispatchers.IO) { CaseHelper.delete(c.id) }
                    // The current case is cleared only when the deleted case is the current one.
                    if (ok && currentCase?.id == c.id) {
                        currentCase = null; prefs().edit().remove(KEY_CASE).apply(); showLock()
                    }
                    status(if (ok) "ลบคดี ${c.code} แล้ว" else "ลบคดีไม่สำเร็จ")
                }
            }
            .show()
    }

    // ── ล็อกเซลล์ของคดี ──────────────────────────────────
    private fun isLocked(l: CaseHelper.Lock, p: CellPoint) = l.lac == area(p) && l.ci == cellId(p)

    private fun lockDialog() {
        val c = currentCase ?: run { toast("ยังไม่ได้เลือกคดีปัจจุบัน"); return }
        AlertDialog.Builder(this)
            .setTitle("ล็อกของคดี ${c.code} (แตะเพื่อลบ)")
            .setItems(c.locks.map { "LAC ${it.lac} CI ${it.ci} ${it.rat ?: ""}" }.toTypedArray()) { _, i ->
                saveLocks(c, c.locks - c.locks[i], c.lockOnly)
            }
            .setPositiveButton("เพิ่มเซลล์ปัจจุบัน") { _, _ ->
                val p = cellsNow().firstOrNull()
                val lac = p?.let { area(it) }
                val ci = p?.let { cellId(it) }
                if (p == null || lac == null || ci == null) { toast("อ่านข้อมูลเซลล์ไม่ได้"); return@setPositiveButton }
                // A cell that is already locked is not added again; its rat is taken from
                // networkType.
                if (c.locks.none { isLocked(it, p) }) saveLocks(c, c.locks + CaseHelper.Lock(lac, ci, p.networkType), c.lockOnly)
            }
            .setNeutralButton(if (c.lockOnly) "ล็อกเท่านั้น: ปิด" else "ล็อกเท่านั้น: เปิด") { _, _ ->
                saveLocks(c, c.locks, !c.lockOnly)
            }
            .show()
    }

    /**
     * Writes to the server first and updates currentCase only on success, so the screen and the
     * collection filter follow the stored state.
     */
    private fun saveLocks(c: CaseHelper.Case, locks: List<CaseHelper.Lock>, lockOnly: Boolean) {
        lifecycleScope.launch {
            val ok = withContext(Dispatchers.IO) { CaseHelper.saveLocks(c.id, locks, lockOnly) }
            if (ok) { currentCase = c.copy(locks = locks, lockOnly = lockOnly); showLock() }
            else toast("บันทึกล็อกไม่สำเร็จ")
        }
    }

    private fun showLock() {
        val c = currentCase ?: run { binding.txtLock.text = ""; return }
        // Example: one lock with lockOnly set reads "ล็อก 1 เซลล์ (เก็บเฉพาะที่ล็อก)", followed by
        // one line per lock; trimEnd removes the space left when rat is null.
        binding.txtLock.text = "คดี: ${c.code} ${c.name}\nล็อก ${c.locks.size} เซลล์" +
            (if (c.lockOnly) " (เก็บเฉพาะที่ล็อก)" else "") +
            c.locks.joinToString("") { "\nLAC ${it.lac} CI ${it.ci} ${it.rat ?: ""}".trimEnd() }
    }

    // ── ส่งออก CSV / รายงาน PDF / ตั้งค่า ──────────────────
    private fun exportFile(ext: String): File {
        val dir = File(cacheDir, "exports").apply { mkdirs() }
        // The name has one-second resolution, so two exports of the same type in one second
        // overwrite each other.
        return File(dir, "cellsurvey_" + SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date()) + ".$ext")
    }

    private fun share(f: File, mime: String, title: String) {
        // FileProvider throws IllegalArgumentException unless this authority is configured with a
        // path covering cache/exports.
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", f)
        val send = Intent(Intent.ACTION_SEND).setType(mime).putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(Intent.createChooser(send, title))
    }

    private fun exportCsv() {
        val pts = repo.all().toList()
        if (pts.isEmpty()) { toast("ยังไม่มีจุดให้ส่งออก"); return }
        fun q(v: Any?): String {
            val t = v?.toString() ?: ""
            // Quotes a field that contains a comma, quote or newline and doubles its quotes: He
            // said "hi" becomes "He said ""hi""". Null becomes an empty field.
            return if (t.any { it == ',' || it == '"' || it == '\n' }) "\"" + t.replace("\"", "\"\"") + "\"" else t
        }
        // The header order must match the value list built below, column for column.
        val sb = StringBuilder("id,timestamp,latitude,longitude,mcc,mnc,operatorName,networkType,lac,tac,ci,eci,nci," +
            "psc,pci,signalDbm,note,registered,rsrp,rsrq,sinr,arfcn,band,freqMhz,towerLat,towerLon,simSlot\n")
        for (p in pts) {
            sb.append(listOf(p.id, p.timestamp, p.latitude, p.longitude, p.mcc, p.mnc, p.operatorName, p.networkType,
                p.lac, p.tac, p.ci, p.eci, p.nci, p.psc, p.pci, p.signalDbm, p.note, p.registered, p.rsrp, p.rsrq,
                p.sinr, p.arfcn, p.band, p.freqMhz, p.towerLat, p.towerLon, p.simSlot).joinToString(",") { q(it) }).append('\n')
        }
        val f = exportFile("csv")
        f.writeText(sb.toString())
        share(f, "text/csv", "ส่งออก CSV")
    }

    /** รายงาน PDF: หัวเรื่อง ผู้ใช้ วันที่ จำนวน แล้วจุดละ 1 บรรทัด (ขึ้นหน้าใหม่เมื่อเต็ม) */
    private fun exportPdf() {
        val pts = repo.all().toList()
        if (pts.isEmpty()) { toast("ยังไม่มีจุดให้ทำรายงาน"); return }
        val lines = mutableListOf(
            "รายงานการสำรวจเซลล์",
            "ผู้ใช้: ${AuthHelper.loggedInUser(this) ?: "-"}",
            "วันที่: " + SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date()),
            "จำนวนจุด: ${pts.size}  เซลล์: ${pts.map { cellKey(it) }.distinct().size}  " +
                pts.groupingBy { it.networkType ?: "-" }.eachCount().entries.joinToString("  ") { "${it.key}: ${it.value}" },
            ""
        )
        val tf = SimpleDateFormat("HH:mm:ss", Locale.US)
        pts.forEach { p ->
            lines += "${p.id}. ${tf.format(Date(p.timestamp))} ${"%.5f".format(Locale.US, p.latitude)}," +
                "${"%.5f".format(Locale.US, p.longitude)} ${describe(p)}" + (p.note?.let { " [$it]" } ?: "")
        }
        val doc = PdfDocument()
        val paint = Paint().apply { textSize = 10f }
        // 50 lines at 15 pt spacing starting at y 48 put the last baseline at 48 + 49 × 15 = 783,
        // inside the 842 pt A4 page height.
        val perPage = 50
        lines.chunked(perPage).forEachIndexed { i, chunk ->
            val page = doc.startPage(PdfDocument.PageInfo.Builder(595, 842, i + 1).create())
            chunk.forEachIndexed { j, line -> page.canvas.drawText(line, 36f, 48f + j * 15f, paint) }
            doc.finishPage(page)
        }
        val f = exportFile("pdf")
        // The document is closed even when writing the file fails.
        try { f.outputStream().use { doc.writeTo(it) } } finally { doc.close() }
        share(f, "application/pdf", "รายงาน PDF")
    }

    private fun settingsDialog() {
        AlertDialog.Builder(this)
            .setTitle("ตั้งค่า")
            .setMessage("ผู้ใช้: ${AuthHelper.loggedInUser(this) ?: "-"}")
            .setNegativeButton("ปิด", null)
            .setPositiveButton("ออกจากระบบ") { _, _ ->
                stopSurvey()
                AuthHelper.logout(this)
                startActivity(Intent(this, LoginActivity::class.java))
                finish()
            }
            .show()
    }

    private fun status(s: String) { binding.txtStatus.text = s }
    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()

    /**
     * osmdroid's MapView needs onResume and onPause forwarded from the activity.
     */
    override fun onResume() { super.onResume(); binding.map.onResume() }
    override fun onPause() { binding.map.onPause(); super.onPause() }

    /** หมุดใหม่บนแผนที่ */
    private fun marker(lat: Double, lon: Double, title: String, snippet: String? = null): Marker =
        Marker(binding.map).also {
            it.position = GeoPoint(lat, lon); it.title = title; it.snippet = snippet
            binding.map.overlays.add(it)
        }

    private fun addPointMarker(p: CellPoint) {
        pointMarkers += marker(p.latitude, p.longitude, describe(p)).apply {
            // Point markers are anchored at their center, so the icon sits on the coordinate.
            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
        }
        binding.map.invalidate()
    }

    private fun updateCount() { binding.txtCount.text = "จำนวนจุด: ${repo.count()}" }

    /** ข้อความของเซลล์ 1 จุด: ผู้ให้บริการ ชนิด LAC/TAC CI/NCI dBm แบนด์ MHz */
    private fun describe(p: CellPoint): String {
        // simSlot is zero-based: slot 0 shows as "SIM1 ", and null omits the prefix.
        val sim = p.simSlot?.let { "SIM${it + 1} " } ?: ""
        return "$sim${p.operatorName ?: "-"} ${p.networkType ?: "-"} ${cellKey(p)} " +
            "${p.signalDbm ?: "-"} dBm ${p.band ?: "-"} ${p.freqMhz?.let { "$it MHz" } ?: "-"}"
    }

    companion object {
        /**
         * Matched in onRequestPermissionsResult to recognise this activity's own request.
         */
        private const val REQ_PERMS = 1
        private const val KEY_CASE = "caseId"
    }
}

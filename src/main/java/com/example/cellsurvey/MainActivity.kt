package com.example.cellsurvey

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.example.cellsurvey.databinding.ActivityMainBinding
import org.osmdroid.config.Configuration
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.Marker

/**
 * หน้าหลัก: แผนที่ osmdroid + จุดสำรวจที่เก็บไว้ + แผงปุ่มควบคุม
 */
class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    private lateinit var repo: CellRepo
    private val pointMarkers = mutableListOf<Marker>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // osmdroid needs its settings and a user agent before the map view is inflated.
        Configuration.getInstance().load(this, getSharedPreferences("osmdroid", MODE_PRIVATE))
        Configuration.getInstance().userAgentValue = packageName

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        repo = CellRepo.get(this)

        binding.map.setMultiTouchControls(true)
        binding.map.controller.setZoom(15.0)
        // จุดที่เก็บไว้จากครั้งก่อน
        repo.all().forEach { addPointMarker(it) }
        repo.all().lastOrNull()?.let { binding.map.controller.setCenter(GeoPoint(it.latitude, it.longitude)) }
        updateCount()
    }

    override fun onResume() { super.onResume(); binding.map.onResume() }
    override fun onPause() { binding.map.onPause(); super.onPause() }

    private fun addPointMarker(p: CellPoint) {
        val m = Marker(binding.map).apply {
            position = GeoPoint(p.latitude, p.longitude)
            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
            title = describe(p)
        }
        pointMarkers += m
        binding.map.overlays.add(m)
        binding.map.invalidate()
    }

    private fun updateCount() { binding.txtCount.text = "จำนวนจุด: ${repo.count()}" }

    /** ข้อความของเซลล์ 1 จุด: ผู้ให้บริการ ชนิด LAC/TAC CI/NCI dBm แบนด์ MHz */
    private fun describe(p: CellPoint): String {
        val area = p.lac?.let { "LAC $it" } ?: p.tac?.let { "TAC $it" } ?: "LAC -"
        val id = p.nci?.let { "NCI $it" } ?: (p.ci ?: p.eci)?.let { "CI $it" } ?: "CI -"
        val sim = p.simSlot?.let { "SIM${it + 1} " } ?: ""
        return "$sim${p.operatorName ?: "-"} ${p.networkType ?: "-"} $area $id " +
            "${p.signalDbm ?: "-"} dBm ${p.band ?: "-"} ${p.freqMhz?.let { "$it MHz" } ?: "-"}"
    }
}

package com.example.cellsurvey

import android.os.Looper
import com.example.cellsurvey.stubs.Stubs
import org.junit.After
import org.junit.Before
import org.robolectric.Shadows.shadowOf

/** Fresh stand-ins and a fresh CellRepo for each test; helpers to wait on the app's coroutines. */
abstract class AppTestBase {
    lateinit var stubs: Stubs

    @Before fun startStubs() {
        CellRepo::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        stubs = Stubs()
    }

    @After fun stopStubs() = stubs.stop()

    /** Runs the main looper until cond holds (the app's IO calls finish on other threads). */
    fun waitUntil(timeoutMs: Long = 15_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }
}

/** A view of the activity that must be there. */
fun <T : android.view.View> android.app.Activity.find(id: Int): T = findViewById<T>(id)!!

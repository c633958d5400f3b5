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
        // Clear the singleton before each test so that no CellRepo state carries over from the
        // previous test.
        restartRepo()
        stubs = Stubs()
    }

    /** As after a new process: CellRepo's singleton is gone, its file stays. */
    fun restartRepo() = CellRepo::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)

    fun main(): MainActivity = org.robolectric.Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @After fun stopStubs() = stubs.stop()

    /** Runs the main looper until cond holds (the app's IO calls finish on other threads). */
    fun waitUntil(timeoutMs: Long = 15_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Work that the IO threads post back to the main thread runs only when the main looper
            // is idled here.
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            // The check comes after cond, so a condition met right at the deadline still passes.
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }
}

/** A view of the activity that must be there. */
fun <T : android.view.View> android.app.Activity.find(id: Int): T = findViewById<T>(id)!!

/** The first view of type T below v, depth first. */
inline fun <reified T : android.view.View> firstOf(v: android.view.View): T? = allViews(v).filterIsInstance<T>().firstOrNull()

/**
 * A parent comes before its children, so firstOf can return v itself.
 */
fun allViews(v: android.view.View): List<android.view.View> =
    listOf(v) + if (v is android.view.ViewGroup) (0 until v.childCount).flatMap { allViews(v.getChildAt(it)) } else emptyList()

/** The newest dialog, its message and its buttons. */
fun latestDialog() = org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
fun androidx.appcompat.app.AlertDialog.message() = findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString()
/**
 * Idle after the click so the button's handlers run before the caller looks.
 */
fun androidx.appcompat.app.AlertDialog.press(which: Int) { getButton(which).performClick(); shadowOf(Looper.getMainLooper()).idle() }

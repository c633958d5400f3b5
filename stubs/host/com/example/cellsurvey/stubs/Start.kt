// The start: runs LoginActivity under Robolectric (the phone here) as the launcher would, with the
// stand-ins running and the app's hosts routed to them, prints what the screen shows, then signs in
// with the seeded account and prints the main screen.
package com.example.cellsurvey.stubs

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import kotlin.system.exitProcess

object Start {
    @JvmStatic
    fun main(args: Array<String>) {
        val result = JUnitCore.runClasses(StartApp::class.java)
        result.failures.forEach { println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val stubs = Stubs()
        try {
            val ctx = RuntimeEnvironment.getApplication()
            val launch = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
                ?: Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(ctx.packageName)
            val cls = ctx.packageManager.resolveActivity(launch, 0)!!.activityInfo.name
            val login = Robolectric.buildActivity(Class.forName(cls) as Class<android.app.Activity>, launch).setup().get()
            println("== ${login.javaClass.simpleName}")
            printScreen(login.window.decorView)

            val root = login.window.decorView
            root.findViewById<EditText>(com.example.cellsurvey.R.id.edUser)!!.setText("officer")
            root.findViewById<EditText>(com.example.cellsurvey.R.id.edPass)!!.setText("survey2026")
            root.findViewById<View>(com.example.cellsurvey.R.id.btnLogin)!!.performClick()
            val deadline = System.currentTimeMillis() + 15_000
            var started: Intent? = null
            while (started == null && System.currentTimeMillis() < deadline) {
                // Under Robolectric's paused looper, posted main-thread work runs only when idle()
                // is called, unlike on a device.
                shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50)
                started = shadowOf(login).peekNextStartedActivity()
            }
            val err = root.findViewById<TextView>(com.example.cellsurvey.R.id.txtErr)!!.text
            if (started == null) { println("== sign-in failed: $err"); return }
            println("== signed in as officer")
            // Robolectric only records intents passed to startActivity, while Android would launch
            // the activity, so the main screen is built here.
            val main = Robolectric.buildActivity(Class.forName(started.component!!.className) as Class<android.app.Activity>, started).setup().get()
            println("== ${main.javaClass.simpleName}")
            printScreen(main.window.decorView)
        } finally { stubs.stop() }
    }

    private fun printScreen(v: View, depth: Int = 0) {
        if (v.visibility != View.VISIBLE) return
        if (v is TextView) {
            val hint = if (v is EditText && v.text.isEmpty()) "[${v.hint ?: ""}]" else ""
            val label = v.text.toString().ifEmpty { hint }
            if (label.isNotEmpty()) println("  ".repeat(depth.coerceAtMost(4)) + "${v.javaClass.simpleName}: $label")
        }
        if (v is ViewGroup) for (i in 0 until v.childCount) printScreen(v.getChildAt(i), depth + 1)
    }
}

// Routing of the app's https hosts to the stand-ins on 127.0.0.1, for the start and the tests: a
// URLStreamHandlerFactory, set once per JVM, that opens https://HOST/PATH as
// http://127.0.0.1:PORT/PATH. The app keeps its URLs. Ports live in system properties, so every
// Robolectric sandbox sees the servers started last; any other https host has no network here.
package com.example.cellsurvey.stubs

import java.io.IOException
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.net.URLStreamHandlerFactory

object HostRouting : URLStreamHandlerFactory {

    fun install() {
        if (System.getProperty("stubs.routing") != null) return
        URL.setURLStreamHandlerFactory(this)
        System.setProperty("stubs.routing", "on")
    }

    fun route(host: String, port: Int) { System.setProperty("stubs.route.$host", port.toString()) }

    override fun createURLStreamHandler(protocol: String): URLStreamHandler? =
        if (protocol != "https") null else object : URLStreamHandler() {
            override fun openConnection(u: URL): URLConnection {
                val port = System.getProperty("stubs.route.${u.host}") ?: throw IOException("no network here: ${u.host}")
                return URL("http", "127.0.0.1", port.toInt(), u.file).openConnection()
            }
        }
}

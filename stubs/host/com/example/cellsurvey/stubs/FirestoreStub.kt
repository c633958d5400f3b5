// Stand-in for Firestore's REST API on 127.0.0.1, for the start and the tests: documents under
// /v1/projects/{project}/databases/(default)/documents/{path}, kept in memory, any collection and
// sub-collection. GET a document or a collection, POST to a collection (new id or ?documentId=),
// POST with X-HTTP-Method-Override: PATCH (updateMask.fieldPaths honoured), DELETE.
package com.example.cellsurvey.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentSkipListMap
import org.json.JSONArray
import org.json.JSONObject

class FirestoreStub(seed: Boolean = true) {
    /** Full document name (projects/.../documents/users/x) to its fields. */
    val docs = ConcurrentSkipListMap<String, JSONObject>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val port: Int get() = server.address.port

    init {
        if (seed) {
            val text = javaClass.getResourceAsStream("/firestore-seed.json")!!.bufferedReader().use { it.readText() }
            val o = JSONObject(text)
            o.keys().forEach { docs[it] = o.getJSONObject(it).getJSONObject("fields") }
        }
        server.createContext("/v1/") { ex -> try { handle(ex) } catch (e: Exception) { send(ex, 500, JSONObject().put("error", e.toString())) } }
        server.start()
    }

    fun stop() = server.stop(0)

    /** The fields of a document, by its path below documents/ in any project. */
    fun fields(path: String): JSONObject? = docs.entries.firstOrNull { it.key.endsWith("/documents/$path") }?.value

    /**
     * Requests are answered without checking any Authorization header or security rules, unlike
     * Firestore, which applies its rules to each request.
     */
    private fun handle(ex: HttpExchange) {
        val name = ex.requestURI.path.removePrefix("/v1/").trimEnd('/')
        val query = (ex.requestURI.rawQuery ?: "").split('&').filter { it.contains('=') }
            .map { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val isDoc = name.substringAfter("/documents/").split('/').size % 2 == 0
        val method = ex.requestHeaders.getFirst("X-HTTP-Method-Override") ?: ex.requestMethod
        val body = ex.requestBody.bufferedReader().use { it.readText() }
        when {
            method == "GET" && isDoc -> docs[name]?.let { send(ex, 200, doc(name, it)) } ?: send(ex, 404, notFound(name))
            method == "GET" -> {
                val list = JSONArray()
                docs.forEach { (k, v) -> if (k.substringBeforeLast('/') == name) list.put(doc(k, v)) }
                // The whole collection comes back in one answer with pageSize, pageToken and
                // orderBy ignored, whereas Firestore pages its lists.
                send(ex, 200, if (list.length() == 0) JSONObject() else JSONObject().put("documents", list))
            }
            method == "POST" && !isDoc -> {
                val id = query.firstOrNull { it.first == "documentId" }?.second ?: UUID.randomUUID().toString().replace("-", "").take(20)
                val key = "$name/$id"
                // The error here is a bare string, unlike Firestore's error object with code,
                // message and status.
                if (docs.containsKey(key)) return send(ex, 409, JSONObject().put("error", "ALREADY_EXISTS"))
                docs[key] = JSONObject(body).optJSONObject("fields") ?: JSONObject()
                send(ex, 200, doc(key, docs[key]!!))
            }
            method == "PATCH" && isDoc -> {
                val given = JSONObject(body).optJSONObject("fields") ?: JSONObject()
                val mask = query.filter { it.first == "updateMask.fieldPaths" }.map { it.second }
                val merged = if (mask.isEmpty()) given else (docs[name] ?: JSONObject()).also { f ->
                    mask.forEach { k -> if (given.has(k)) f.put(k, given.get(k)) else f.remove(k) }
                }
                docs[name] = merged
                send(ex, 200, doc(name, merged))
            }
            method == "DELETE" && isDoc -> { docs.remove(name); send(ex, 200, JSONObject()) }
            else -> send(ex, 400, JSONObject().put("error", "unsupported $method $name"))
        }
    }

    /**
     * Documents carry only name and fields here; Firestore also returns createTime and updateTime.
     */
    private fun doc(name: String, fields: JSONObject) = JSONObject().put("name", name).put("fields", fields)
    private fun notFound(name: String) = JSONObject().put("error", JSONObject().put("code", 404).put("message", "Document \"$name\" not found."))
}

/** Writes a JSON answer with its status. */
internal fun send(ex: HttpExchange, code: Int, body: Any) {
    val bytes = body.toString().toByteArray(Charsets.UTF_8)
    ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
    ex.sendResponseHeaders(code, bytes.size.toLong())
    ex.responseBody.use { it.write(bytes) }
}

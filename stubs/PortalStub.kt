// A stand-in for the school portal's backend, for tests only: an HTTP server on this machine that
// answers the receiver's poll from the notices and attendance marks that a test gives it.
package com.brarelin.school

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject

class PortalStub(private val sessionCookie: String) {
    val notifications = JSONArray()
    val liveAttendance = JSONArray()
    private val readIds = HashSet<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/api/backend") { exchange ->
            val request = JSONObject(exchange.requestBody.bufferedReader().readText())
            var code = 401
            var reply = JSONObject().put("ok", false)
            if (exchange.requestHeaders.getFirst("Cookie") == sessionCookie &&
                request.optString("action") == "check_notifications") {
                val unread = JSONArray()
                for (i in 0 until notifications.length()) {
                    val item = notifications.getJSONObject(i)
                    val id = item.optString("id")
                    if (id in readIds) continue
                    unread.put(item)
                    if (request.optBoolean("markRead")) readIds.add(id)
                }
                code = 200
                reply = JSONObject().put("ok", true).put("notifications", unread).put("liveAttendance", liveAttendance)
            }
            val bytes = reply.toString().toByteArray()
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    fun stop() = server.stop(0)
}

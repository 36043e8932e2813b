// Stand-in for the examdesk API server (not to be had here): on this machine, keeps each employee's messaging token.
package examdesk

import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

class ExamdeskApi : AutoCloseable {
    val tokens = ConcurrentHashMap<String, String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { exchange ->
            val call = Regex("/api/employee/(updateFCM|clearFCM)/([^/]+)").matchEntire(exchange.requestURI.path)
            val code = if (call == null || exchange.requestMethod != "POST") 404 else {
                val (action, empId) = call.destructured
                val token = JsonParser.parseString(exchange.requestBody.reader().readText()).asJsonObject["FCM"].asString
                if (action == "updateFCM") tokens[empId] = token else tokens.remove(empId)
                200
            }
            exchange.sendResponseHeaders(code, -1)
            exchange.close()
        }
        server.start()
    }

    override fun close() = server.stop(0)
}

// Stand-in for the proxy API and the Slack incoming webhook, on this machine (the settings point at
// 127.0.0.1:8765). GET /proxy answers the proxy of a web_id and currency from proxies.txt beside
// this file, to its token; POST /slack prints a report's text and keeps it.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList

import org.json.JSONObject

object StubServer {
    /** Rows of proxies.txt: token, web_id, currency, host, port, username, password. */
    val proxies = CopyOnWriteArrayList<List<String>>()
    val reports = CopyOnWriteArrayList<String>()

    private val server by lazy {
        HttpServer.create(InetSocketAddress("127.0.0.1", 8765), 0).apply {
            createContext("/proxy") { ex ->
                val query = ex.requestURI.rawQuery.orEmpty().split("&").associate {
                    it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
                }
                val token = ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")
                val row = proxies.find { it.take(3) == listOf(token, query["web_id"], query["currency"]) }
                if (row == null) reply(ex, 404, "No proxy for this token, web_id and currency")
                else reply(ex, 200, JSONObject().put("data", JSONObject().put("host", row[3])
                    .put("port", row[4]).put("username", row[5]).put("password", row[6])).toString())
            }
            // Any POST is accepted; Slack's webhook answers 400 to a body without text, but here
            // getString throws before any reply is sent.
            createContext("/slack") { ex ->
                val text = JSONObject(ex.requestBody.reader().readText()).getString("text")
                println("Slack: $text")
                reports += text
                reply(ex, 200, "ok")
            }
            start()
        }
    }

    /** Starts the server once and (re)loads the proxies from the data file. */
    fun start() {
        proxies.clear()
        File("stubs/test/proxies.txt").readLines().drop(1).mapTo(proxies) { it.split(" ") }
        server
    }

    private fun reply(ex: HttpExchange, code: Int, body: String) {
        val bytes = body.toByteArray()
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}

// Stand-in for Fast Android Networking's request (com.androidnetworking.common), built in place:
// it runs on its own thread through HttpURLConnection and answers on the main thread.
package com.androidnetworking.common

import android.os.Handler
import android.os.Looper

import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.androidnetworking.interfaces.StringRequestListener

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.concurrent.thread

import org.json.JSONObject

enum class Priority { HIGH }

class ANRequest(private val method: String, private val url: String) {
    private val headers = mutableMapOf<String, String>()
    private val query = mutableListOf<String>()
    private var body: JSONObject? = null

    fun addHeaders(key: String, value: String) = apply { headers[key] = value }
    fun addQueryParameter(key: String, value: String) = apply { query += "$key=${URLEncoder.encode(value, "UTF-8")}" }
    fun addJSONObjectBody(json: JSONObject) = apply { body = json }
    /**
     * The priority is ignored here, whereas the library uses it to order its request queue.
     */
    fun setPriority(priority: Priority) = this
    fun build() = this

    fun getAsJSONObject(listener: JSONObjectRequestListener) =
        execute({ JSONObject(it) }, listener::onResponse, listener::onError)

    fun getAsString(listener: StringRequestListener) = execute({ it }, listener::onResponse, listener::onError)

    private fun <T> execute(parse: (String) -> T, onResponse: (T) -> Unit, onError: (ANError) -> Unit) {
        val main = Handler(Looper.getMainLooper())
        thread {
            try {
                val value = parse(fetch())
                main.post { onResponse(value) }
            } catch (e: Exception) {
                main.post { onError(e as? ANError ?: ANError(e.toString())) }
            }
        }
    }

    private fun fetch(): String {
        val conn = URL(if (query.isEmpty()) url else "$url?${query.joinToString("&")}").openConnection() as HttpURLConnection
        conn.requestMethod = method
        headers.forEach(conn::setRequestProperty)
        body?.let { json ->
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(json.toString().toByteArray()) }
        }
        val ok = conn.responseCode in 200..299
        val text = (if (ok) conn.inputStream else conn.errorStream)?.bufferedReader()?.use { it.readText() }.orEmpty()
        // A non-2xx status becomes an ANError whose message holds the code and body, whereas the
        // library fills the error's code and body fields.
        if (!ok) throw ANError("HTTP ${conn.responseCode} from $url: $text")
        return text
    }
}

package com.elsanor.mobifitnessdemo.data.api

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.elsanor.mobifitnessdemo.R
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors
import org.json.JSONException
import org.json.JSONObject

/** The app's HTTP client, at the server_url setting. */
class ApiClient(context: Context) {

    private val baseUrl = context.getString(R.string.server_url)
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Calls [path] in the background, a POST of [form] when given, and answers on the main thread: the
     * JSON of a 200, else the HTTP status, -1 when the server didn't answer.
     */
    fun call(path: String, form: Map<String, String>?, onSuccess: (JSONObject) -> Unit, onError: (Int) -> Unit) {
        executor.execute {
            var status = -1
            val body = try {
                val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
                if (form != null) {
                    connection.doOutput = true
                    connection.outputStream.write(form.map { it.key + "=" + URLEncoder.encode(it.value, "UTF-8") }.joinToString("&").toByteArray())
                }
                status = connection.responseCode
                if (status == 200) JSONObject(connection.inputStream.reader().use { it.readText() }) else null
            } catch (e: IOException) {
                null
            } catch (e: JSONException) {
                null
            }
            mainHandler.post { if (body != null) onSuccess(body) else onError(status) }
        }
    }

    companion object {
        private val executor = Executors.newSingleThreadExecutor()
    }
}

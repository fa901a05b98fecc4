/*
 * Fetches pages of 24 GIPHY GIFs, trending or search results, and hands each page to a
 * OneArgFunction callback. onResult or onError builds a request URL using the key from
 * GifProviderSettings. fetchAsync then moves the blocking GET off the main thread, where
 * fetchRequest reads the body and parsePage turns it into a GifResponse. The result is posted to
 * mainHandler, so the callback runs on the main thread. A missing key, a non-200 status, an
 * exception or an unparseable body each reach the callback as null.
 */
package app.gif

import android.os.Handler
import android.os.Looper
import app.db.ThreadUtils
import app.function.OneArgFunction
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * GIPHY GIF source. Pages hold 24 GIFs each.
 */
object GiphyGifSource : GifSearchListener {
    /**
     * Handler on the main looper; results from the worker thread are posted here so callbacks run
     * on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private fun fetchAsync(url: String, callback: OneArgFunction) {
        ThreadUtils.runOffMainThread { fetchRequest(url, callback) }
    }

    /**
     * Runs on a worker thread and blocks on network I/O, with ten-second connect and read
     * timeouts.
     */
    private fun fetchRequest(url: String, callback: OneArgFunction) {
        try {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 10000
            conn.readTimeout = 10000

            // Any status other than 200 counts as no result, and the body is never read.
            if (conn.responseCode != 200) {
                conn.disconnect()
                mainHandler.post { deliverNull(callback) }
                return
            }

            // The finally disconnects whether or not reading succeeds; a read exception still
            // propagates to the outer catch.
            val body = try {
                val reader = BufferedReader(InputStreamReader(conn.inputStream))
                reader.use { it.readText() }
            } finally {
                conn.disconnect()
            }

            // Parsing happens on the worker thread, so only the finished GifResponse or null
            // crosses to the main thread.
            val result = parsePage(body)
            mainHandler.post { deliverResult(callback, result) }
        } catch (_: Exception) {
            mainHandler.post { deliverError(callback) }
        }
    }

    private fun deliverNull(callback: OneArgFunction) {
        callback.apply(null)
    }

    private fun deliverResult(callback: OneArgFunction, result: GifSearchListener.GifResponse?) {
        callback.apply(result)
    }

    private fun deliverError(callback: OneArgFunction) {
        callback.apply(null)
    }

    /**
     * Returns null if the body is not a JSON object or has no data array; an item lacking a
     * fixed_width image or its url is skipped rather than failing the page.
     */
    private fun parsePage(body: String): GifSearchListener.GifResponse? {
        return try {
            val json = JSONObject(body)
            val data = json.optJSONArray("data") ?: return null
            val pagination = json.optJSONObject("pagination")
            val total = pagination?.optInt("total_count", 0) ?: 0
            val offset = pagination?.optInt("offset", 0) ?: 0
            val count = pagination?.optInt("count", 0) ?: 0
            // Example: offset 48, count 24 and total_count 100 give 72 < 100, so another page
            // exists. A missing pagination object makes all three zero and hasNext false.
            val hasNext = offset + count < total

            val items = mutableListOf<GifItem>()
            val len = data.length()
            for (i in 0 until len) {
                val obj = data.getJSONObject(i)
                val imagesObj = obj.optJSONObject("images") ?: continue
                val smGif = imagesObj.optJSONObject("fixed_width") ?: continue
                // original is optional; when it or its url is missing, full falls back to the
                // preview url.
                val mdGif = imagesObj.optJSONObject("original")
                val preview = smGif.optString("url").takeIf { it.isNotEmpty() } ?: continue
                val full = mdGif?.optString("url")?.takeIf { it.isNotEmpty() } ?: preview
                val width = smGif.optInt("width", 200)
                val height = smGif.optInt("height", 200)
                // The id is the hashCode of the string id widened to Long; a missing id hashes the
                // string "0".
                val id = obj.optString("id", "0").hashCode().toLong()
                val slug = obj.optString("slug", "")
                val title = obj.optString("title", "")
                items.add(GifItem(id, slug, title, preview, full, width, height))
            }
            GifSearchListener.GifResponse(items, hasNext)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * page is 1-based: page 1 gives offset 0, page 3 gives offset 48. Without an API key the
     * callback gets null at once on the calling thread, not through mainHandler.
     */
    override fun onResult(page: Int, callback: OneArgFunction) {
        val apiKey = GifProviderSettings.getApiKey() ?: run {
            callback.apply(null)
            return
        }
        val url = "https://api.giphy.com/v1/gifs/trending" +
                "?api_key=$apiKey&limit=24&offset=${(page - 1) * 24}&rating=pg-13"
        fetchAsync(url, callback)
    }

    /**
     * Same flow as onResult but against the search endpoint, with the query URL-encoded as UTF-8
     * for the q parameter.
     */
    override fun onError(query: String, page: Int, callback: OneArgFunction) {
        val apiKey = GifProviderSettings.getApiKey() ?: run {
            callback.apply(null)
            return
        }
        val encoded = URLEncoder.encode(query, "UTF-8")
        val url = "https://api.giphy.com/v1/gifs/search" +
                "?api_key=$apiKey&q=$encoded&limit=24&offset=${(page - 1) * 24}&rating=pg-13"
        fetchAsync(url, callback)
    }

}

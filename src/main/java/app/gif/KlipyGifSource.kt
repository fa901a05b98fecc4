/*
 * Fetches KLIPY trending and search pages and resolves single GIF slugs to URLs, delivering each
 * outcome to a OneArgFunction callback. Page requests run onResult or onError, then fetchAsync,
 * then fetchRequest on a worker thread, then parsePage, and finally post to mainHandler. Slug
 * lookups run fetchBySlug, then fetchSlugRequest, then extractGifUrl. Each URL that resolves is
 * stored in slugCache, which getCachedUrl reads synchronously. The API base address is read from
 * preferences on every request, so a changed setting applies to the next call. Failures reach the
 * callback as null.
 */
package app.gif

import android.os.Handler
import android.os.Looper
import account.AccountManager
import app.db.AppPrefs
import app.db.ThreadUtils
import app.function.OneArgFunction
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap

/**
 * KLIPY GIF source. Uses KLIPY API for GIF search.
 *
 * Internally maintains a slug→GIF URL cache, filled by fetchBySlug().
 */
object KlipyGifSource : GifSearchListener {
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Written from worker threads and read by getCachedUrl and fetchBySlug on other threads, hence
     * a ConcurrentHashMap. Only non-null URLs are stored and nothing removes entries, so it grows
     * with each distinct resolved slug.
     */
    private val slugCache = ConcurrentHashMap<String, String>()

    /** The KLIPY API's address: the setting gif_search_address, else KLIPY's own. */
    private val apiAddress: String
        get() = AppPrefs.getStringPref("gif_search_address", "https://api.klipy.com")

    private fun fetchAsync(url: String, callback: OneArgFunction) {
        ThreadUtils.runOffMainThread { fetchRequest(url, callback) }
    }

    /**
     * Blocking GET with ten-second connect and read timeouts; called only from fetchAsync's worker
     * thread.
     */
    private fun fetchRequest(url: String, callback: OneArgFunction) {
        var conn: HttpURLConnection? = null
        try {
            conn = URL(url).openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 10000
            conn.readTimeout = 10000

            // Returning here still runs the finally block, which disconnects the connection.
            if (conn.responseCode != 200) {
                mainHandler.post { deliverHttpError(callback) }
                return
            }

            val reader = BufferedReader(InputStreamReader(conn.inputStream))
            val body = reader.readText()
            reader.close()
            conn.disconnect()

            val result = parsePage(body)
            mainHandler.post { deliverPage(callback, result) }
        } catch (_: Exception) {
            // URL, connection and read errors end here; parse errors have already become null
            // inside parsePage.
            mainHandler.post { deliverException(callback) }
        } finally {
            conn?.disconnect()
        }
    }

    private fun deliverHttpError(callback: OneArgFunction) {
        callback.apply(null)
    }

    private fun deliverPage(callback: OneArgFunction, result: GifSearchListener.GifResponse?) {
        callback.apply(result)
    }

    private fun deliverException(callback: OneArgFunction) {
        callback.apply(null)
    }

    /** Returns a cached GIF URL for [slug], or null if not yet resolved. */
    @JvmStatic
    fun getCachedUrl(slug: String): String? = slugCache[slug]

    /**
     * Prefers the md gif url and falls back to sm. Returns null if neither is a non-empty string,
     * if the JSON does not have this shape, or if the body does not parse.
     */
    private fun extractGifUrl(body: String): String? {
        // Klipy returns data[0].file.md.gif.url
        // Some response shapes wrap data in an additional object level.
        return try {
            val json = JSONObject(body)
            val dataArr = json.optJSONArray("data")
                ?: json.optJSONObject("data")?.optJSONArray("data")
                ?: return null
            val item = dataArr.optJSONObject(0) ?: return null
            val fileObj = item.optJSONObject("file") ?: return null
            fileObj.optJSONObject("md")?.optJSONObject("gif")?.optString("url")?.takeIf { it.isNotEmpty() }
                ?: fileObj.optJSONObject("sm")?.optJSONObject("gif")?.optString("url")?.takeIf { it.isNotEmpty() }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Unlike extractGifUrl, this accepts only the wrapped shape, a data object holding a data
     * array and meta. A top-level data array yields null.
     */
    private fun parsePage(body: String): GifSearchListener.GifResponse? {
        return try {
            val json = JSONObject(body)
            val data = json.optJSONObject("data") ?: return null
            val items = data.optJSONArray("data") ?: return null
            val meta = data.optJSONObject("meta")
            // hasNext comes directly from meta.has_next_page; missing meta means no further page.
            val hasNext = meta?.optBoolean("has_next_page", false) ?: false

            val result = mutableListOf<GifItem>()
            for (i in 0 until items.length()) {
                val obj = items.getJSONObject(i)
                val fileObj = obj.optJSONObject("file") ?: continue
                // Items without an sm gif or its url are skipped. sm supplies the preview and size
                // (200 when absent); md supplies full, which falls back to the preview.
                val smGif = fileObj.optJSONObject("sm")?.optJSONObject("gif") ?: continue
                val mdGif = fileObj.optJSONObject("md")?.optJSONObject("gif")
                val preview = smGif.optString("url").takeIf { it.isNotEmpty() } ?: continue
                val full = mdGif?.optString("url")?.takeIf { it.isNotEmpty() } ?: preview
                val width = smGif.optInt("width", 200)
                val height = smGif.optInt("height", 200)
                // KLIPY ids are read as numbers, defaulting to 0 when absent or not numeric.
                val id = obj.optLong("id", 0)
                val slug = obj.optString("slug", "")
                val title = obj.optString("title", "")
                result.add(GifItem(id, slug, title, preview, full, width, height))
            }
            GifSearchListener.GifResponse(result, hasNext)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * KLIPY takes the 1-based page number directly, not an offset. customer_id is the account id,
     * or anonymous when there is none, URL-encoded. A missing key calls back null synchronously on
     * the calling thread.
     */
    override fun onResult(page: Int, callback: OneArgFunction) {
        val apiKey = GifProviderSettings.getApiKey() ?: run {
            callback.apply(null)
            return
        }
        val customerId = AccountManager.getAccountId() ?: "anonymous"
        val url = "$apiAddress/api/v1/$apiKey/gifs/trending" +
                "?per_page=24&page=$page&customer_id=${URLEncoder.encode(customerId, "UTF-8")}"
        fetchAsync(url, callback)
    }

    /**
     * Search counterpart of onResult with the same page, key and customer_id handling; the query
     * is UTF-8 URL-encoded.
     */
    override fun onError(query: String, page: Int, callback: OneArgFunction) {
        val apiKey = GifProviderSettings.getApiKey() ?: run {
            callback.apply(null)
            return
        }
        val customerId = AccountManager.getAccountId() ?: "anonymous"
        val encoded = URLEncoder.encode(query, "UTF-8")
        val url = "$apiAddress/api/v1/$apiKey/gifs/search" +
                "?q=$encoded&per_page=24&page=$page&customer_id=${URLEncoder.encode(customerId, "UTF-8")}"
        fetchAsync(url, callback)
    }

    /**
     * Resolves a slug to a GIF URL using the KLIPY items API.
     * The result is cached in-memory so subsequent lookups are instant.
     */
    @JvmStatic
    fun fetchBySlug(slug: String, callback: OneArgFunction) {
        // Even a cache hit is posted rather than called directly, so fetchBySlug always delivers
        // its result later on the main thread, never inside this call.
        val cached = slugCache[slug]
        if (cached != null) {
            mainHandler.post { deliverCached(callback, cached) }
            return
        }
        val apiKey = GifProviderSettings.getApiKey() ?: run {
            // A missing key is also posted, unlike in onResult and onError, which call back
            // synchronously.
            mainHandler.post { deliverMissingKey(callback) }
            return
        }
        val encoded = URLEncoder.encode(slug, "UTF-8")
        val url = "$apiAddress/api/v1/$apiKey/gifs/items?slugs=$encoded"
        // Two calls for the same uncached slug both issue a request; whichever finishes last
        // leaves its URL in the cache.
        ThreadUtils.runOffMainThread { fetchSlugRequest(url, slug, callback) }
    }

    private fun deliverCached(callback: OneArgFunction, cached: String) {
        callback.apply(cached)
    }

    private fun deliverMissingKey(callback: OneArgFunction) {
        callback.apply(null)
    }

    /**
     * Worker-thread half of fetchBySlug, with the same timeouts and status handling as
     * fetchRequest.
     */
    private fun fetchSlugRequest(url: String, slug: String, callback: OneArgFunction) {
        var conn: HttpURLConnection? = null
        try {
            conn = URL(url).openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 10000
            conn.readTimeout = 10000

            if (conn.responseCode != 200) {
                mainHandler.post { deliverSlugHttpError(callback) }
                return
            }

            val reader = BufferedReader(InputStreamReader(conn.inputStream))
            val body = reader.readText()
            reader.close()
            conn.disconnect()

            val gifUrl = extractGifUrl(body)
            // The cache is written on the worker thread before posting, so getCachedUrl may return
            // the URL before the callback runs. A null URL is delivered but not cached, so the
            // slug is requested again next time.
            if (gifUrl != null) slugCache[slug] = gifUrl
            mainHandler.post { deliverSlugResult(callback, gifUrl) }
        } catch (_: Exception) {
            mainHandler.post { deliverSlugException(callback) }
        } finally {
            conn?.disconnect()
        }
    }

    private fun deliverSlugHttpError(callback: OneArgFunction) {
        callback.apply(null)
    }

    private fun deliverSlugResult(callback: OneArgFunction, gifUrl: String?) {
        callback.apply(gifUrl)
    }

    private fun deliverSlugException(callback: OneArgFunction) {
        callback.apply(null)
    }
}

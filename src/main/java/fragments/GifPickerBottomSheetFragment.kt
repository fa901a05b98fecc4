/*
 * A bottom sheet shows GIFs in a two-column grid, either from a query-less request when the search
 * box is empty or from a typed search, and pages in more results as the user scrolls.
 * onViewCreated picks a source from the stored provider setting, wires the views and starts the
 * first load; typing is debounced into performSearch, and scrolling near the end calls
 * loadNextPage. Both loaders share currentQuery, currentPage, isLoading and hasNextPage, and their
 * callbacks drop responses whose query or page no longer match. Tapping a GIF sends its URL and
 * size back under REQUEST_KEY and closes the sheet.
 */
package fragments

import app.resources.AttrIds
import app.resources.LayoutIds
import app.resources.StringResources
import app.resources.ViewIds

import app.gif.GifItem
import app.gif.GifProviderSettings
import app.gif.GifSearchListener
import app.gif.GiphyGifSource
import app.gif.KlipyGifSource

import adapters.GifPickerAdapter

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.setFragmentResult
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import com.google.android.material.R.id

class GifPickerBottomSheetFragment : BottomSheetDialogFragment() {

    companion object {
        const val REQUEST_KEY = "gif_picker_result"
        /**
         * These keys name the values in the result Bundle built by onGifSelected.
         */
        const val RESULT_SOURCE_TYPE = "gifSourceType"
        const val RESULT_SOURCE_ID = "gifSourceId"
        const val RESULT_GIF_WIDTH = "gifWidth"
        const val RESULT_GIF_HEIGHT = "gifHeight"

        fun newInstance(): GifPickerBottomSheetFragment {
            return GifPickerBottomSheetFragment()
        }
    }

    private lateinit var recyclerView: RecyclerView
    private lateinit var searchInput: EditText
    private lateinit var adapter: GifPickerAdapter
    private lateinit var loadingIndicator: ProgressBar
    private lateinit var emptyText: TextView

    /**
     * Stays null when the provider setting is neither 1 nor 2; both loaders then return at once
     * and the sheet only shows the empty text.
     */
    private var apiClient: GifSearchListener? = null
    /**
     * Bound to the main looper, so the debounced search runs on the UI thread and may touch views
     * and the adapter.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var searchRunnable: Runnable? = null

    /**
     * An empty query means the loaders use onResult with a page only; any other value means a
     * search for that text.
     */
    private var currentQuery = ""
    private var currentPage = 1
    /**
     * Set while a request is in flight so the scroll listener cannot start a second page request
     * at the same time.
     */
    private var isLoading = false
    private var hasNextPage = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(LayoutIds.fragment_gif_picker, container, false)
    }

    override fun onDestroyView() {
        // Drops a queued search so it cannot run against the views and adapter of a destroyed
        // view.
        searchRunnable?.let { handler.removeCallbacks(it) }
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        (dialog?.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet))?.let { sheet ->
            val behavior = BottomSheetBehavior.from(sheet)
            val screenHeight = resources.displayMetrics.heightPixels
            // The sheet first opens at 60% of the screen, for example 1440 px on a 2400 px
            // display, and MATCH_PARENT lets it be dragged to full height.
            behavior.setPeekHeight((screenHeight * 0.6).toInt())
            sheet.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val provider = GifProviderSettings.getProvider()
        // Setting 1 selects Klipy and 2 selects Giphy; the same value later picks the hint,
        // attribution and result source type.
        apiClient = when (provider) {
            1 -> KlipyGifSource
            2 -> GiphyGifSource
            else -> null
        }

        searchInput = view.findViewById(ViewIds.gif_search_input)
        recyclerView = view.findViewById(ViewIds.gif_recycler_view)
        loadingIndicator = view.findViewById(ViewIds.gif_loading_indicator)
        emptyText = view.findViewById(ViewIds.gif_empty_text)
        val attributionText = view.findViewById<TextView>(ViewIds.gif_attribution_text)
        val attributionImage = view.findViewById<ImageView>(ViewIds.gif_attribution_image)

        when (provider) {
            2 -> {
                searchInput.setHint(StringResources.gif_search_hint_giphy)
                // The Giphy badge comes from a theme attribute, and the TypedArray is recycled
                // once its single drawable has been read.
                val ta = requireContext().theme.obtainStyledAttributes(intArrayOf(AttrIds.poweredByGiphy))
                val giphyBadge = ta.getDrawable(0)
                ta.recycle()
                attributionImage.setImageDrawable(giphyBadge)
                attributionImage.visibility = View.VISIBLE
            }
            else -> {
                searchInput.setHint(StringResources.gif_search_hint)
                attributionText.visibility = View.VISIBLE
            }
        }

        adapter = GifPickerAdapter { gif -> onGifSelected(gif as GifItem) }

        recyclerView.layoutManager = GridLayoutManager(requireContext(), 2)
        recyclerView.adapter = adapter

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolls can trigger paging.
                if (dy <= 0) return

                val lm = recyclerView.layoutManager as GridLayoutManager
                val totalItems = lm.itemCount
                val lastVisible = lm.findLastVisibleItemPosition()

                // Fetch the next page once the user scrolls within 6 items of the end
                if (!isLoading && hasNextPage && lastVisible >= totalItems - 6) {
                    loadNextPage()
                }
            }
        })

        searchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val query = s?.toString()?.trim() ?: ""
                // Debounce typing: only search after 400 ms without further input
                searchRunnable?.let { handler.removeCallbacks(it) }
                searchRunnable = Runnable { performSearch(query) }
                // Each keystroke cancels the previous runnable, so typing "cat" quickly searches
                // only for "cat", 400 ms after the last key.
                handler.postDelayed(searchRunnable!!, 400)
            }
        })

        if (apiClient != null) {
            loadTrending()
        } else {
            showEmpty()
        }
    }

    /**
     * Resetting the page and clearing the grid first means any response still pending for the old
     * query or page fails its callback check and is ignored.
     */
    private fun performSearch(query: String) {
        currentQuery = query
        currentPage = 1
        adapter.clearGifs()
        if (query.isEmpty()) {
            loadTrending()
        } else {
            loadSearchResults(query, 1)
        }
    }

    private fun loadTrending() {
        val client = apiClient ?: return
        showLoading()
        isLoading = true

        // The page is captured so the callback can tell whether loadNextPage or a new search has
        // moved currentPage on meanwhile.
        val page = currentPage
        client.onResult(page) { response ->
            val result = response as GifSearchListener.GifResponse?
            isLoading = false
            // Ignore trending results once a search has started or the page has changed
            if (currentQuery.isNotEmpty() || currentPage != page) return@onResult null
            if (result != null) {
                hasNextPage = result.hasNextPage
                if (currentPage == 1) {
                    adapter.replaceGifs(result.gifs)
                } else {
                    adapter.addGifs(result.gifs)
                }
                // The empty text appears only when the first page itself has no GIFs; an empty
                // later page leaves the grid as it is.
                showContent(result.gifs.isEmpty() && currentPage == 1)
            } else {
                // A failed later page keeps the GIFs already shown.
                if (currentPage == 1) showEmpty()
            }
            null
        }
    }

    private fun loadSearchResults(query: String, page: Int) {
        val client = apiClient ?: return
        showLoading()
        isLoading = true

        // Same flow as loadTrending, except the query and the explicit page are passed to onError
        // and both are checked in the callback.
        client.onError(query, page) { response ->
            val result = response as GifSearchListener.GifResponse?
            isLoading = false
            // Ignore results for a query or page that has since been replaced
            if (currentQuery != query || currentPage != page) return@onError null
            if (result != null) {
                hasNextPage = result.hasNextPage
                if (page == 1) {
                    adapter.replaceGifs(result.gifs)
                } else {
                    adapter.addGifs(result.gifs)
                }
                showContent(result.gifs.isEmpty() && page == 1)
            } else {
                if (page == 1) showEmpty()
            }
            null
        }
    }

    private fun loadNextPage() {
        // The page is advanced before loading so the callback compares against the page just
        // requested, for example 2 becomes 3 and page 3 is fetched.
        currentPage++
        if (currentQuery.isEmpty()) {
            loadTrending()
        } else {
            loadSearchResults(currentQuery, currentPage)
        }
    }

    private fun showLoading() {
        // The spinner is shown only for the first page; later pages load beneath the existing grid
        // without it.
        if (currentPage == 1) {
            loadingIndicator.visibility = View.VISIBLE
            emptyText.visibility = View.GONE
        }
    }

    private fun showContent(isEmpty: Boolean) {
        loadingIndicator.visibility = View.GONE
        emptyText.visibility = if (isEmpty) View.VISIBLE else View.GONE
    }

    private fun showEmpty() {
        loadingIndicator.visibility = View.GONE
        emptyText.visibility = View.VISIBLE
    }

    private fun onGifSelected(gif: GifItem) {
        val provider = GifProviderSettings.getProvider()
        // Provider 2 is reported as source type 1 and every other setting as 3.
        val sourceType = when (provider) {
            2 -> 1
            else -> 3
        }
        val result = Bundle().apply {
            putInt(RESULT_SOURCE_TYPE, sourceType)
            // The GIF's displayUrl is sent under the source id key.
            putString(RESULT_SOURCE_ID, gif.displayUrl)
            putInt(RESULT_GIF_WIDTH, gif.width)
            putInt(RESULT_GIF_HEIGHT, gif.height)
        }
        // The result is set before dismiss so the listener registered for REQUEST_KEY receives it
        // as the sheet closes.
        setFragmentResult(REQUEST_KEY, result)
        dismiss()
    }
}

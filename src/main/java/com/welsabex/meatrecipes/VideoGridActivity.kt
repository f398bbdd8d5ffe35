/*
 * Shows a grid of recipe videos from a paged JSON feed, putting a locally stored copy of each page
 * on screen first and then fetching the page from the server. onCreate picks the theme from stored
 * preferences before inflating the layout, sets up the grid, shows page 0 from the database cache
 * if present, and then starts a server fetch. A scroll listener asks for the next page when the
 * last visible item nears the end of the list. loadFromServer fetches on the IO dispatcher; back
 * on the main thread it either refreshes the stored copy of a cached page or parses, shows and
 * stores a new one. jsonProcess appends to itemVideoDataList, which the adapter built by
 * showResult also holds, so showResult must run before showResult2, which only notifies that
 * adapter.
 */
package com.welsabex.meatrecipes

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.firebase.analytics.FirebaseAnalytics
import java.net.MalformedURLException
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class VideoGridActivity : AppCompatActivity() {
    /**
     * Response cache keyed by the full request URL, page parameter included, so each page is
     * stored and looked up separately.
     */
    lateinit var db: DatabaseHandler
    private lateinit var gridLayoutManager: GridLayoutManager
    lateinit var recyclervideos: RecyclerView
    lateinit var progressBar: LinearProgressIndicator
    lateinit var appBar: AppBarLayout
    lateinit var toolbar: Toolbar
    var lastVisibleItem = 0
    var totalItemCount = 0
    /**
     * Set before a page request; while true, scrolling starts no new request. showResult2 or a
     * failed uncached page fetch clears it.
     */
    var loading = false
    /**
     * Grows with every parsed page and is never cleared here; the adapter shares this same list,
     * so appending changes what the grid shows.
     */
    var itemVideoDataList: ArrayList<ItemVideoData> = ArrayList()
    /**
     * Nothing is added to it in this class; it is only passed to the adapter.
     */
    var emptyitemVideoDataList: ArrayList<ItemVideoData> = ArrayList()
    private lateinit var adapter: RecyclerVideoAdapter
    /**
     * The first request carries no page parameter; the scroll listener counts up from 1, so the
     * second request is page=1.
     */
    var pageno = 0
    /**
     * With 20 items and item 16 as the last visible one, 20 <= 16 + 4 holds, so the next page is
     * requested.
     */
    var visibleThreshold = 4
    /**
     * 1 selects the dark style and 0 the light one.
     */
    var themeflag = 0
    lateinit var lang :String
    @SuppressLint("CommitPrefEdits")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val pref = this.getSharedPreferences("pref", Context.MODE_PRIVATE)
        val themeselection = pref.getInt("theme_selection", 0)
        pref.getInt("premiumuser", 0)
        lang = pref.getString("lang","").toString()
        val editor = getSharedPreferences(
            "pref",
            AppCompatActivity.MODE_PRIVATE
        ).edit()
        // A selection of 2 forces dark, 1 forces light and 0 follows the system night mode; the
        // chosen style is also saved under "theme". Any other value leaves themeflag at 0.
        when (themeselection) {
            2 -> {
                editor.putInt("theme",R.style.DarkTheme)
                editor.commit()
                themeflag = 1
            }
            1 -> {
                editor.putInt("theme",R.style.AppTheme)
                editor.commit()
                themeflag = 0
            }
            0 -> when (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_YES -> {
                    editor.putInt("theme",R.style.DarkTheme)
                    editor.commit()
                    themeflag = 1
                }
                Configuration.UI_MODE_NIGHT_NO -> {
                    editor.putInt("theme",R.style.AppTheme)
                    editor.commit()
                    themeflag = 0

                }
                Configuration.UI_MODE_NIGHT_UNDEFINED -> {
                    editor.putInt("theme",R.style.AppTheme)
                    editor.commit()
                    themeflag = 0
                }
            }
        }
        // setTheme has to come before setContentView, or the inflated views would not use the
        // chosen style.
        if (themeflag == 1) {
            setTheme(R.style.DarkTheme)
        } else {
            setTheme(R.style.AppTheme)
        }
        setContentView(R.layout.activity_video_grid)
        db = DatabaseHandler(this)
        appBar = findViewById(R.id.appBar)
        toolbar = findViewById(R.id.toolbar)
        recyclervideos = findViewById(R.id.recyclervideos)
        progressBar = findViewById(R.id.progressBar)
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
        toolbar.title = getString(R.string.recommended_title2)
        // The column count comes from an integer resource, so it can differ by screen
        // configuration.
        gridLayoutManager = GridLayoutManager(
            this,
            resources.getInteger(R.integer.grid_screen_size_finder)
        )
        recyclervideos.layoutManager = gridLayoutManager
        val urlarg: String =
            "http://203.0.113.10/~recipefeed/feeds/commoncodes/videofeed.php?lang="+lang+"&appvideos=" + getString(R.string.appvideos)
        // If page 0 is cached it is shown at once with no progress bar. The fetch below still
        // runs, but for a cached page it only updates the stored copy, so fresh data shows up on a
        // later launch.
        if (db.responseCountOfflinestore(urlarg) > 0) {
            progressBar.visibility = View.GONE
            jsonProcess(db.getResponseOfflinestore(urlarg))
            showResult()
        } else {
            progressBar.visibility = View.VISIBLE
        }
        loadFromServer(urlarg, 0)

        recyclervideos.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                totalItemCount = gridLayoutManager.itemCount
                lastVisibleItem = gridLayoutManager.findLastVisibleItemPosition()
                if (!loading && totalItemCount <= lastVisibleItem + visibleThreshold) {
                    pageno++
                    val urlarg = "$urlarg&page=$pageno"
                    loading = true
                    // For a cached page, showResult2 clears loading right away, so the next page
                    // can be requested before this page's fetch returns.
                    if (db.responseCountOfflinestore(urlarg) > 0) {
                        progressBar.visibility = View.GONE
                        jsonProcess(db.getResponseOfflinestore(urlarg))
                        showResult2()
                    } else {
                        progressBar.visibility = View.VISIBLE
                    }
                    loadFromServer(urlarg, 1)
                }
            }
        })
        // Any analytics failure is caught and ignored so that it cannot stop the screen from
        // opening.
        try {
            val firebaseAnalytics = FirebaseAnalytics.getInstance(this)
            val params = Bundle()
            params.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "VideoGridActivity")
            firebaseAnalytics.logEvent(getString(R.string.appname) + "_Video_Grid_Activity", params)
        } catch (ignore: java.lang.Exception) {
        }
    }

    /**
     * extend is 0 for the first page, which creates the adapter, and 1 for an appended page, which
     * only notifies it.
     */
    fun loadFromServer(urlarg: String, extend: Int) {
        var url: URL? = null
        // A malformed URL is swallowed and leaves url null, which is then passed on to
        // fetchServerText.
        try {
            url = URL(urlarg)
        } catch (e: MalformedURLException) {
        }
        val deferred = lifecycleScope.async(Dispatchers.IO) { fetchServerText(url) }
        lifecycleScope.launch(Dispatchers.Main) {
            val response = deferred.await()
            // A response counts as success only if its text contains a quoted "data" key; anything
            // else takes the error branch.
            if (response.toString().contains("\"data\"")) {
                progressBar.visibility = View.GONE

                // Cached pages only get their stored copy refreshed; new pages are shown and stored
                val responseCount = db.responseCountOfflinestore(urlarg)
                if (responseCount > 0) {
                    val storeddata = db.getResponseOfflinestore(urlarg)

                    if (deferred.await().toString() != storeddata) {
                        db.updateResponseOfflinestore(urlarg, deferred.await().toString())
                    }
                } else if (responseCount == 0) {
                    jsonProcess(deferred.await().toString())
                    if (extend == 0) {
                        showResult()
                    } else {
                        showResult2()
                    }
                    db.addOfflinestore(urlarg, deferred.await().toString())
                }
            } else {
                // The error dialog appears only when nothing is cached for this URL, so a cached
                // page fails silently and stays on screen.
                if (db.responseCountOfflinestore(urlarg) == 0) {
                    if (extend == 1) { // the page was not shown: the next scroll asks for it again
                        pageno--
                        loading = false
                        progressBar.visibility = View.GONE
                    }
                    // Retry finishes this activity and starts a new one, so loading starts again
                    // from page 0.
                    val builder = AlertDialog.Builder(this@VideoGridActivity)
                    builder.setMessage(getString(R.string.connection_error))
                    builder.setPositiveButton(
                        getString(R.string.retry)
                    ) { dialog: DialogInterface?, which: Int ->
                        finish()
                        startActivity(Intent(this@VideoGridActivity, VideoGridActivity::class.java))
                    }
                    builder.show()
                }
            }
        }
    }

    /**
     * Reads the "data" array and maps each entry's fields in order into ItemVideoData, with
     * storydesc filling the duration position. A null or malformed response, or a field that is
     * not a String, throws; the exception is swallowed, and items appended before it stay in the
     * list.
     */
    fun jsonProcess(fullJsonresponse: String?) {
        try {
            val jobj = JSONObject(fullJsonresponse!!)
            val dataarr = jobj["data"] as JSONArray
            var i = 0
            val dtsize = dataarr.length() - 1
            if (dtsize > 0) {
                do {
                    val itemdata = dataarr[i] as JSONObject
                    val ytlink = itemdata["storyurl"] as String
                    val thumbnail = itemdata["storyimgurl"] as String
                    val title = itemdata["storytitle"] as String
                    val duration = itemdata["storydesc"] as String
                    val username = itemdata["auther"] as String
                    val userimg = itemdata["autherimg"] as String
                    itemVideoDataList.add(
                        ItemVideoData(
                            ytlink,
                            thumbnail,
                            title,
                            duration,
                            username,
                            userimg
                        )
                    )
                } while (++i < dtsize)
            }
        } catch (ignore: java.lang.Exception) {
        }
    }

    /**
     * Builds a new adapter over the shared list each time it is called and attaches it to the
     * grid.
     */
    fun showResult() {
        adapter =
            RecyclerVideoAdapter(
                this,
                this,
                itemVideoDataList,
                emptyitemVideoDataList
            )
        recyclervideos.adapter = adapter
    }

    /**
     * Relies on showResult having already created the adapter; it redraws the grid with the newly
     * appended items and allows the next page request.
     */
    fun showResult2() {
        adapter.notifyDataSetChanged()
        loading = false
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // The toolbar's up arrow is handled like the back button.
        if (id == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }
}

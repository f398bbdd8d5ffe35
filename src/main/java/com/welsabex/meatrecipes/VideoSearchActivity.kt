/*
 * Shows a grid of videos found by searching YouTube for the text in the launching intent's
 * "search" extra. onCreate picks and stores a theme, maps the saved language and region to a
 * region code and relevance language, and builds a YouTube Data API search URL that also serves as
 * the cache key in the database. If a response is already stored under that URL, it is parsed and
 * shown at once. loadVideosFromServer then fetches fresh text in the background. When nothing was
 * cached, it parses, shows and stores that text; otherwise it only updates the stored copy.
 * jsonProcessVideos fills itemVideoDataList, which showResult hands to a new adapter, so parsing
 * must happen before showing.
 */
package com.welsabex.meatrecipes

import android.content.Context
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL
import java.net.URLEncoder

class VideoSearchActivity : AppCompatActivity() {

    /**
     * Set to 1 when the dark theme is applied and 0 for the light one, before setTheme reads it
     * below.
     */
    var themeflag = 0
    private lateinit var gridLayoutManager: GridLayoutManager
    lateinit var db: DatabaseHandler
    /**
     * jsonProcessVideos only appends to this list and nothing clears it, so each parse adds to
     * earlier entries.
     */
    var itemVideoDataList = ArrayList<ItemVideoData>()
    var emptyitemVideoDataList = ArrayList<ItemVideoData>()
    private lateinit var adapter: RecyclerVideoAdapter
    lateinit var region: String
    lateinit var lang: String
    lateinit var appBar: AppBarLayout
    lateinit var toolbar: Toolbar
    lateinit var progressBar: LinearProgressIndicator
    lateinit var recyclervideos: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val shared = getSharedPreferences("pref", Context.MODE_PRIVATE)
        // 0 follows the system night mode, 1 forces light and 2 forces dark; any other value
        // stores nothing and leaves themeflag at 0, giving the light theme.
        val theme = shared.getInt("theme_selection", 0)
        shared.getInt("premiumuser", 0)
        lang = shared.getString("lang", "").toString()
        region = shared.getString("region", "").toString()

        val editor = getSharedPreferences("pref", Context.MODE_PRIVATE).edit()
        when (theme) {
            0 -> {
                // Masking uiMode isolates the night bits so they can be compared with the
                // night-mode constants.
                when (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                    Configuration.UI_MODE_NIGHT_UNDEFINED, Configuration.UI_MODE_NIGHT_NO -> {
                        editor.putInt("theme", R.style.AppTheme)
                        editor.commit()
                        themeflag = 0
                    }

                    Configuration.UI_MODE_NIGHT_YES -> {
                        editor.putInt("theme", R.style.DarkTheme)
                        editor.commit()
                        themeflag = 1
                    }
                }
            }

            1 -> {
                editor.putInt("theme", R.style.AppTheme)
                editor.commit()
                themeflag = 0
            }

            2 -> {
                editor.putInt("theme", R.style.DarkTheme)
                editor.commit()
                themeflag = 1
            }
        }
        // setTheme must run before setContentView so the layout inflates with the chosen theme.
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
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.title = getString(R.string.recommended_title2)
        // The column count comes from an integer resource, so it can differ between screen
        // configurations.
        gridLayoutManager = GridLayoutManager(
            this,
            resources.getInteger(R.integer.grid_screen_size_finder)
        )
        recyclervideos.layoutManager = gridLayoutManager

        var videolanguage = "IN"
        // For English, the region code depends on the stored region: for example "EU" gives "GB",
        // "OC" gives "AU", and any unlisted region gives "US".
        if (lang == "en") {
            videolanguage = when (region) {
                "NA", "SA", "AS", "AF" -> {
                    "US"
                }

                "EU" -> {
                    "GB"
                }

                "OC" -> {
                    "AU"
                }

                "IN" -> {
                    "IN"
                }

                else -> {
                    "US"
                }
            }
        } else {
            // Other languages map to a fixed region code: for example "ar" gives "EG", and an
            // unlisted or empty language gives "US".
            if (lang == "pt-BR") {
                videolanguage = "BR"
            } else if (lang == "de") {
                videolanguage = "DE"
            } else if (lang == "es") {
                videolanguage = "ES"
            } else if (lang == "ru") {
                videolanguage = "RU"
            } else if (lang == "fr") {
                videolanguage = "FR"
            } else if (lang == "it") {
                videolanguage = "IT"
            } else if (lang == "nl") {
                videolanguage = "NL"
            } else if (lang == "pl") {
                videolanguage = "PL"
            } else if (lang == "hi") {
                videolanguage = "IN"
            } else if (lang == "ar") {
                videolanguage = "EG"
            } else if (lang == "zh-CN") {
                videolanguage = "CN"
            } else {
                videolanguage = "US"
            }
        }

        // relevanceLanguage drops the region part for two tags ("pt-BR" becomes "pt" and "zh-CN"
        // becomes "zh"). Every other value, including an empty one, is passed as stored.
        var farr = lang
        if (lang == "pt-BR") {
            farr = "pt"
        } else if (lang == "zh-CN") {
            farr = "zh"
        }
        // The query is form-encoded, so spaces become "+". Because the whole URL, key included, is
        // the cache key, changing the query, region, language or key misses any stored response.
        var urlarg = ("https://www.googleapis.com/youtube/v3/search"
                + "?part=id,snippet"
                + "&maxResults=50"
                + "&q=" + URLEncoder.encode(intent.getStringExtra("search"), "UTF-8")
                + "&regionCode=" + videolanguage
                + "&relevanceLanguage=$farr"
                + "&topicId=/m/02wbm"
                + "&type=video"
                + "&key=" + getString(R.string.youtube_key))

        // A cached response is shown immediately without the progress bar. Otherwise the bar stays
        // visible until the background request's coroutine hides it.
        if (db.responseCountOfflinestore(urlarg) > 0) {
            progressBar.visibility = View.GONE
            val responsestring = db.getResponseOfflinestore(urlarg)
            jsonProcessVideos(responsestring)
            showResult()
        } else {
            progressBar.visibility = View.VISIBLE
        }

        // The request runs even when a cached copy was shown, so the stored response can be
        // refreshed for the next visit.
        loadVideosFromServer(urlarg)

        // Any exception from analytics is swallowed, so logging can never stop the screen from
        // opening.
        try {
            val firebaseAnalytics = FirebaseAnalytics.getInstance(this)
            val bundle = Bundle()
            bundle.putString(
                FirebaseAnalytics.Param.SCREEN_CLASS,
                "VideoSearchActivity"
            )
            firebaseAnalytics.logEvent(
                getString(R.string.appname) + "_Video_Search_Activity",
                bundle
            )
        } catch (_: Exception) {
        }
    }

    /**
     * A malformed URL leaves url null, so readText is skipped and the deferred result is null. An
     * IOException makes the catch block yield Unit instead. Neither is a String, so the first when
     * branch ignores both.
     */
    fun loadVideosFromServer(urlarg: String) {
        var url: URL? = null
        try {
            url = URL(urlarg)
        } catch (_: MalformedURLException) {
        }
        // The network read runs on the IO dispatcher; lifecycleScope cancels it if the activity is
        // destroyed.
        val deferredResult = lifecycleScope.async(Dispatchers.IO) {
            try {
                url?.readText(Charsets.UTF_8)
            } catch (_: IOException) {
            }
        }
        // Refresh the cached response; show the fetched result only when nothing was cached yet; a failed request changes nothing
        lifecycleScope.launch(Dispatchers.Main) {
            progressBar.visibility = View.GONE
            val count = db.responseCountOfflinestore(urlarg)
            when {
                // await returns Any?, which is a String only when the download succeeded.
                deferredResult.await() !is String -> {}

                count > 0 -> {
                    val responsestring = db.getResponseOfflinestore(urlarg)
                    // A changed response is only stored here and is not shown now; it appears the
                    // next time this activity is created with the same URL.
                    if (deferredResult.await().toString() != responsestring) {
                        db.updateResponseOfflinestore(urlarg, deferredResult.await().toString())
                    }
                }

                // On a first successful fetch the list is shown, then the response is stored so
                // later visits take the cached path in onCreate.
                count == 0 -> {
                    jsonProcessVideos(deferredResult.await().toString())
                    showResult()
                    db.addOfflinestore(urlarg, deferredResult.await().toString())
                }
            }
        }
    }

    /**
     * Each item must have an id.videoId plus snippet title, description and channelTitle as
     * strings. A missing or differently typed field throws; the catch ends the loop, and the items
     * already added are kept.
     */
    fun jsonProcessVideos(data: String) {
        try {
            val obj = JSONObject(data)
            val arr = obj["items"] as JSONArray
            for (i in 0 until arr.length()) {
                val jsonobject = arr.get(i) as JSONObject
                val id = jsonobject["id"] as JSONObject
                val link = "https://www.youtube.com/watch?v=${id["videoId"] as String}"
                val snippet = jsonobject["snippet"] as JSONObject
                val title = snippet["title"] as String
                val description = snippet["description"] as String
                val publishername = snippet["channelTitle"] as String
                // The thumbnail address is built from the same videoId as the watch link above.
                val image = "https://i.ytimg.com/vi/${id["videoId"]}/hqdefault.jpg"
                val publishericon = ""
                val itemData =
                    ItemVideoData(link, image, title, description, publishername, publishericon)
                itemVideoDataList.add(itemData)
            }
        } catch (_: Exception) {
        }
    }

    /**
     * A new adapter is created on every call, wrapping the shared itemVideoDataList.
     */
    fun showResult() {
        adapter = RecyclerVideoAdapter(
            this,
            this,
            itemVideoDataList,
            emptyitemVideoDataList
        )
        recyclervideos.adapter = adapter
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar's up arrow behaves like the back button, and the item is still passed on
            // to the superclass.
            android.R.id.home -> {
                onBackPressed()
            }
        }
        return super.onOptionsItemSelected(item)
    }

}

/*
 * Shows a grid of recipe videos, preceded by a full-width header row that is fed a separate list
 * of recommended videos. Both feeds come from the server as JSON and are cached in DatabaseHandler
 * keyed by their URL, so a cached copy is drawn at once and a network fetch on lifecycleScope then
 * stores and re-parses the fresh copy. Parsing the recommendations triggers loadkitchenStories,
 * which sets up the grid, loads page zero and attaches a scroll listener that requests further
 * pages. The fields loading and pageno are shared between that listener and loadFromServer and
 * keep a single page request in flight at a time.
 */
package com.welsabex.meatrecipes

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.firebase.analytics.FirebaseAnalytics
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class VideosActivity : AppCompatActivity() {

    /**
     * Views and the database handle below are bound in onCreate, which must run before any other
     * method touches them.
     */
    lateinit var appBar: com.google.android.material.appbar.AppBarLayout
    lateinit var toolbar: androidx.appcompat.widget.Toolbar
    lateinit var bottomNavigationView: BottomNavigationView
    /**
     * 1 means the dark theme was chosen in onCreate, 0 the light one.
     */
    var themeflag = 0
    lateinit var db: DatabaseHandler
    lateinit var recyclervideos: RecyclerView
    lateinit var progressBar: LinearProgressIndicator
    private lateinit var gridLayoutManager: GridLayoutManager
    private lateinit var adapter: RecyclerVideoAdapter
    /**
     * Filled by jsonProcess with type 0; index 0 is the placeholder header row added in
     * loadkitchenStories.
     */
    var itemVideoDataList = ArrayList<ItemVideoData>()
    /**
     * Filled by jsonProcess with type 1 and handed to the adapter together with the grid list.
     */
    var itemRecommendVideoDataList = ArrayList<ItemVideoData>()
    /**
     * Set when a page request starts and cleared by showResult2 or by the failure branch of
     * loadFromServer, so the scroll listener does not fire twice for one page.
     */
    var loading = false
    /**
     * Page zero is the plain grid URL; the scroll listener appends "&page=" from 1 upwards.
     */
    var pageno = 0
    var lastVisibleItem = 0
    var totalItemCount = 0
    lateinit var lang: String
    lateinit var videotabCardview:CardView
    lateinit var bookmarktabCardview:CardView
    /**
     * Number of items left below the last visible one at which the next page is requested.
     */
    var visibleThreshold = 4

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val sharedPreferences = getSharedPreferences("pref", Context.MODE_PRIVATE)
        val themeselection = sharedPreferences.getInt("theme_selection", 0)
        val premiumuser: Int = sharedPreferences.getInt("premiumuser", 0)
        // Appending an empty string turns the nullable preference value into a non-null String.
        lang = sharedPreferences.getString("lang", "")+""

        val editor = getSharedPreferences("pref", Context.MODE_PRIVATE).edit()
        // A theme_selection of 0 follows the system night mode, 1 forces light and 2 forces dark;
        // any other value leaves themeflag at 0. The chosen style is also saved under "theme".
        when (themeselection) {
            0 -> {
                val uiMode = resources.configuration.uiMode
                when (uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                    Configuration.UI_MODE_NIGHT_NO -> {
                        editor.putInt("theme", R.style.AppTheme)
                        editor.commit()
                        themeflag = 0
                    }

                    Configuration.UI_MODE_NIGHT_YES -> {
                        editor.putInt("theme", R.style.DarkTheme)
                        editor.commit()
                        themeflag = 1
                    }

                    Configuration.UI_MODE_NIGHT_UNDEFINED -> {
                        editor.putInt("theme", R.style.AppTheme)
                        editor.commit()
                        themeflag = 0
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
        // setTheme has to run before setContentView, otherwise the inflated views keep the
        // manifest theme.
        if (themeflag == 1) {
            setTheme(R.style.DarkTheme)
        }else{
            setTheme(R.style.AppTheme)
        }
        setContentView(R.layout.activity_videos)
        //dbprocess
        db = DatabaseHandler(this@VideosActivity)
        appBar= findViewById(R.id.appBar)
        toolbar = findViewById(R.id.toolbar)
        videotabCardview = findViewById(R.id.videotabCardview)
        bookmarktabCardview = findViewById(R.id.bookmarktabCarview)
        recyclervideos = findViewById(R.id.recyclervideos)
        progressBar = findViewById(R.id.progressBar)

        setSupportActionBar(toolbar)

        if (supportActionBar != null) {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }

        toolbar.title = getString(R.string.videos)

        bottomNavigationView = findViewById(R.id.nav_view)
        bottomNavigationView.setSelectedItemId(R.id.videos)
        // The listener returns true for every item so the tapped item shows as selected.
        bottomNavigationView.setOnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.home -> {
                    val intent = Intent(this@VideosActivity, HomeActivity::class.java)
                    // Reorders an existing home screen to the front, and finishAffinity then
                    // finishes this activity and the others below it in the task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    startActivity(intent)
                    finishAffinity()
                }

                R.id.favorites -> {
                    startActivity(
                        Intent(
                            this@VideosActivity,
                            FavoritesActivity::class.java
                        )
                    )
                }
                R.id.shopping_list->{
                    startActivity(
                        Intent(
                            this@VideosActivity,
                            ShoppinglistActivity::class.java
                        )
                    )
                }
                R.id.recipe_finder -> {
                    startActivity(
                        Intent(
                            this@VideosActivity,
                            RecipeStoreActivity::class.java
                        )
                    )
                }
            }
            true
        }
        bookmarktabCardview.setOnClickListener {
            startActivity(
                Intent(
                    this@VideosActivity,
                    VideosBookmarkedActivity::class.java
                )
            )
        }
        // This feed holds the recommendations; parsing it with type 1 starts the grid loading as
        // well.
        val urlString =
            "http://203.0.113.10/~appuser/hbrecipes12/commoncodes/videofeed.php?lang=" + lang + "&appvideos=" +getString(
                R.string.appvideos
            )
        // A cached copy is shown at once without the progress bar, and the fetch below still runs
        // to refresh it.
        if (db.responseCountOfflinestore(urlString) > 0) {
            progressBar.visibility = View.GONE
            jsonProcess(db.getResponseOfflinestore(urlString), 1)

        } else {
            progressBar.visibility = View.VISIBLE
        }
        loadRecommendsFromServer(urlString)
        // Analytics failures are swallowed so they cannot stop the screen from opening.
        try {
            val firebaseAnalytics = FirebaseAnalytics.getInstance(this)
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "VideosActivity")
            firebaseAnalytics.logEvent(getString(R.string.appname)+"_Videos_Home_Activity",bundle)
        }catch (e: Exception){
        }
    }

    /**
     * A malformed URL leaves url null, so readText is skipped and the response stays null; an
     * IOException likewise yields null, and in both cases nothing further happens.
     */
    private fun loadRecommendsFromServer(urlarg: String) {
        var url: URL? = null
        try {
            url = URL(urlarg)
        } catch (e: MalformedURLException) {
        }
        val requestUrl = url
        // The read runs on the IO dispatcher while the result is handled on Main; both coroutines
        // belong to lifecycleScope and are cancelled when the activity is destroyed.
        val res = lifecycleScope.async(Dispatchers.IO) {
            var response: String? = null
            try {
                response = requestUrl?.readText()
            } catch (e: IOException) {
            }
            response
        }
        lifecycleScope.launch(Dispatchers.Main) {
            val response = res.await()
            if (response != null){
                // A body of exactly "1" is the server's error reply and only produces a toast.
                if (!response.equals("1")) {
                    try {
                        // If storing as a new row throws, the row is updated instead, and in that
                        // case the fresh response is not parsed here.
                        db.addNewData(urlarg, response)
                        jsonProcess(db.getResponseOfflinestore(urlarg), 1)
                    } catch (e: Exception) {
                        db.updateResponseOfflinestore(urlarg, response)
                    }
                } else {
                    showToast(getString(R.string.servererror))
                }
            }
        }
    }

    fun loadkitchenStories() {
        // Placeholder row for position 0, where the header with recommendations is drawn.
        itemVideoDataList.add(ItemVideoData("-", "-", "-", "-", "-", "-"))
        gridLayoutManager = GridLayoutManager(
            this@VideosActivity,
            resources.getInteger(R.integer.grid_screen_size_finder)
        )
        // Position 0 takes every column so the header spans the full width; every other item takes
        // one column.
        gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return if (position == 0) {
                    resources.getInteger(R.integer.grid_screen_size_finder)
                } else {
                    1
                }
            }
        }
        recyclervideos.layoutManager = gridLayoutManager

        val urlString = "http://203.0.113.10/~appuser/hbrecipesvideos/videosgrid.php?lang=" + lang
        if (db.responseCountOfflinestore(urlString) > 0) {
            progressBar.visibility = View.GONE
            jsonProcess(db.getResponseOfflinestore(urlString), 0)
            showResult()

        } else {
            progressBar.visibility = View.VISIBLE
        }
        loadFromServer(urlString, 0)

        recyclervideos.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                totalItemCount = gridLayoutManager.itemCount
                lastVisibleItem = gridLayoutManager.findLastVisibleItemPosition()
                // Example: with 20 items and the last visible at position 16, 20 <= 16 + 4 holds,
                // so page 1 is requested.
                if (!loading
                    && totalItemCount <= lastVisibleItem + visibleThreshold
                ) {
                    pageno = pageno + 1
                    val pageUrlString = urlString + "&page=" + pageno
                    loading = true
                    // A cached page is appended at once, and showResult2 clears loading; the
                    // network fetch below still runs for that page.
                    if (db.responseCountOfflinestore(pageUrlString) > 0) {
                        progressBar.visibility = View.GONE
                        val response = db.getResponseOfflinestore(pageUrlString)
                        jsonProcess(response, 0)
                        showResult2()
                    } else {
                        progressBar.visibility = View.VISIBLE
                    }
                    loadFromServer(pageUrlString, 1)
                }
            }
        })
    }

    /**
     * extend is 0 for the first page, which creates the adapter through showResult, and 1 for
     * later pages, which only refresh it through showResult2.
     */
    fun loadFromServer(urlarg: String, extend: Int) {
        var url: URL? = null
        try {
            url = URL(urlarg)
        } catch (e: MalformedURLException) {
        }
        val requestUrl = url
        val res = lifecycleScope.async(Dispatchers.IO) {
            var response: String? = null
            try {
                response = requestUrl?.readText()
            } catch (e: IOException) {
            }
            response
        }

        lifecycleScope.launch(Dispatchers.Main) {
            val response = res.await()

            if (response != null){
                // The progress bar is hidden for any non-null reply, including the error reply.
                progressBar.visibility = View.GONE
                if (!response.equals("1")) {
                    try {
                        db.addNewData(urlarg, response)
                        jsonProcess(db.getResponseOfflinestore(urlarg), 0)
                    } catch (e: Exception) {
                        db.updateResponseOfflinestore(urlarg, response)
                    }
                } else {
                    showToast(getString(R.string.servererror))
                }

                // showResult2 uses the lateinit adapter, so a later page relies on showResult
                // having run for page zero.
                if (extend==1){
                    showResult2()
                } else {
                    showResult()
                }
            } else if (extend == 1 && db.responseCountOfflinestore(urlarg) == 0) {
                // the page was not shown: the next scroll asks for it again
                pageno = pageno - 1
                loading = false
                progressBar.visibility = View.GONE
            }
        }
    }

    /**
     * type 0 appends to the grid list, type 1 to the recommendations list. Any parse failure or a
     * field that is not a String stops at that element and is swallowed, so items already added
     * stay and loadkitchenStories is not reached.
     */
    fun jsonProcess(data: String?, type: Int) {
        try {
            val obj = JSONObject(data)
            val array = obj["data"] as JSONArray
            var i=0
            // The loop covers indices 0 to length - 2: for an array of 5 it reads items 0 to 3,
            // and for an array of 0, 1 or 2 elements the count check or the loop yields at most
            // one item.
            val count = array.length() - 1
            if (count > 0) {
                do {
                    val c = array.get(i) as JSONObject
                    val storyurl = c["storyurl"] as String
                    val storyimgurl = c["storyimgurl"] as String
                    val storytitle = c["storytitle"] as String
                    val storydesc = c["storydesc"] as String
                    val auther = c["auther"] as String
                    val autherimg = c["autherimg"] as String
                    if (type==0) {
                        itemVideoDataList.add(
                            ItemVideoData(
                                storyurl,
                                storyimgurl,
                                storytitle,
                                storydesc,
                                auther,
                                autherimg
                            )
                        )
                    }else{
                        itemRecommendVideoDataList.add(
                            ItemVideoData(
                                storyurl,
                                storyimgurl,
                                storytitle,
                                storydesc,
                                auther,
                                autherimg
                            )
                        )
                    }
                    i = i + 1
                } while (i<count)
            }
            // Recommendations are complete at this point, so the grid is built only after them.
            if (type==1) {
                loadkitchenStories()
            }
        } catch (e: Exception) {
        }
    }

    fun showResult() {
        // The adapter keeps the two list objects, so later additions appear after
        // notifyDataSetChanged without creating a new adapter.
        adapter = RecyclerVideoAdapter(this@VideosActivity, this@VideosActivity,itemVideoDataList,itemRecommendVideoDataList)
        recyclervideos.adapter = adapter
    }

    fun showResult2() {
        // Re-renders everything because the appended range is not tracked, and then allows the
        // next page request.
        adapter.notifyDataSetChanged()
        loading = false
    }

    fun showToast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // The toolbar's up arrow acts like the back key; the call then still falls through
                // to the superclass.
                this.onBackPressed()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // The other tabs start activities on top of this one, so the videos item is checked again
        // when the user returns here.
        bottomNavigationView.menu.findItem(R.id.videos).setChecked(true)
    }

}

/*
 * Runs a recipe and video search screen: a submitted or tapped query goes through searchFunction,
 * which resets the result lists, records the query for suggestions and requests recipe and video
 * JSON. Each request first shows any response cached in DatabaseHandler under the exact request
 * URL. It then fetches that URL off the main thread and either refreshes the cached copy or, if
 * nothing was cached, parses, shows and stores the new body. Recipe rows, a header row and
 * placeholder rows share itemGridDataList, while videos go to itemVideoDataList, and both feed one
 * RecyclerSearchAdapter on a grid. Scrolling near the end requests the next recipe page, guarded
 * by loading and pageno.
 */
package com.welsabex.meatrecipes

import android.app.SearchManager
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.SearchView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.firebase.analytics.FirebaseAnalytics
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Acts as the SearchView's query listener, so typing refreshes suggestions and submitting runs
 * searchFunction; both adapters are also handed this activity.
 */
class SearchActivity : AppCompatActivity(), SearchView.OnQueryTextListener {

    lateinit var toolbar: Toolbar
    lateinit var adapter: RecyclerSearchAdapter
    lateinit var searchAdapter: RecyclerSearchSuggestionsAdapter
    lateinit var recyclersearch: RecyclerView
    lateinit var suggestionsrecycler: RecyclerView
    lateinit var linearLayoutManager: LinearLayoutManager
    lateinit var gridLayoutManager: GridLayoutManager
    lateinit var searchView: SearchView
    lateinit var progressBar: LinearProgressIndicator
    lateinit var db: DatabaseHandler
    lateinit var lang: String
    lateinit var region: String
    /**
     * Base recipe request for the current query; paging appends a page number to it, so
     * searchFunction must set it before a scroll reads it.
     */
    lateinit var recipesUrl: String
    public var search: String = ""

    /**
     * Holds the header row at index 0, recipe rows and, for non-premium users, placeholder rows at
     * every index divisible by 8.
     */
    public var itemGridDataList = ArrayList<ItemGridData>()
    public var itemVideoDataList = ArrayList<ItemVideoData>()
    public var itemSearchSuggestionData = ArrayList<ItemSearchSuggestionData>()

    /**
     * Rows left below the last visible one that trigger the next page; with 20 items and the last
     * visible at 16, 20 <= 16 + 4 starts a load.
     */
    var visibleThreshold = 4
    var lastVisibleItem = 0
    var totalItemCount = 0
    /**
     * 0 means placeholder rows are inserted among recipes; read once from preferences in onCreate.
     */
    var premiumuser = 0
    /**
     * Size of itemGridDataList before the latest batch, so placeholder insertion only walks the
     * new rows.
     */
    var initialcount = 0
    /**
     * Page of the current query already requested; reset to 1 by searchFunction, raised on scroll
     * and lowered again when an uncached page fails.
     */
    var pageno = 1
    /**
     * True while a page request is pending, which stops onScrolled from asking for more; cleared
     * by showResult2 or by a failed uncached page.
     */
    var loading = false
    /**
     * 1 selects the dark style, anything else the light one.
     */
    var themeflag = 0

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        val sharedPref = getSharedPreferences("pref", MODE_PRIVATE)
        val theme = sharedPref.getInt("theme_selection", 0)
        premiumuser = sharedPref.getInt("premiumuser", 0)
        lang = sharedPref.getString("lang", "").toString()
        region = sharedPref.getString("region", "").toString()
        val editor = getSharedPreferences("pref", MODE_PRIVATE).edit()

        // theme_selection 0 follows the system night mode, 1 forces the light style and 2 the dark
        // one; the chosen style id is also written back under the theme key.
        when (theme) {
            0 -> {
                val currentNightMode = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
                when (currentNightMode) {
                    Configuration.UI_MODE_NIGHT_NO -> {
                        editor.putInt("theme", R.style.AppTheme).commit()
                        themeflag = 0
                    }
                    Configuration.UI_MODE_NIGHT_YES -> {
                        editor.putInt("theme", R.style.DarkTheme).commit()
                        themeflag = 1
                    }
                    Configuration.UI_MODE_NIGHT_UNDEFINED -> {
                        editor.putInt("theme", R.style.AppTheme).commit()
                        themeflag = 0
                    }
                }
            }

            1 -> {
                editor.putInt("theme", R.style.AppTheme).commit()
                themeflag = 0
            }

            2 -> {
                editor.putInt("theme", R.style.DarkTheme).commit()
                themeflag = 1
            }
        }
        //setting theme
        if (themeflag == 1)
            setTheme(R.style.DarkTheme)
        else
            setTheme(R.style.AppTheme)

        // setTheme above has to run before this inflation, or the views would be built with the
        // default theme.
        setContentView(R.layout.activity_search)

        db = DatabaseHandler(this)
        suggestionsrecycler = findViewById<RecyclerView>(R.id.suggestionsrecycler)
        progressBar = findViewById<LinearProgressIndicator>(R.id.progressBar)
        recyclersearch = findViewById<RecyclerView>(R.id.recyclersearch)

        toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        // The up arrow is routed to onBackPressed in onOptionsItemSelected.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setTitle(getString(R.string.search_for_recipes))

        // Shown later only when a request has no cached copy to display.
        progressBar.visibility = View.GONE

        linearLayoutManager = LinearLayoutManager(this)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        suggestionsrecycler.layoutManager = linearLayoutManager

        val gridcolumns = resources.getInteger(R.integer.grid_screen_size_finder)
        gridLayoutManager = GridLayoutManager(this, gridcolumns)
        gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            // With 3 columns, positions 0, 8 and 16 span 3 cells and all others 1, matching where
            // searchFunction puts the header and jsonProcessRecipes puts placeholders.
            override fun getSpanSize(position: Int): Int {
                // Header and ad slots take the full row
                return if (position % 8 == 0) gridcolumns else 1
            }
        }

        recyclersearch.layoutManager = gridLayoutManager
        // Starts with an empty query and empty lists; searchFunction replaces this adapter for
        // each search.
        adapter = RecyclerSearchAdapter(this, this, search, itemVideoDataList, itemGridDataList)
        recyclersearch.adapter = adapter

        // Initial request carries a blank query with the saved lang and region; searchFunction
        // overwrites it.
        recipesUrl = "http://203.0.113.10/~appuser/" + getString(R.string.hbrecipes2) + "/commoncodes/foodsearch3.php?q= &lang=" + lang + "&region=" + region
        itemSearchSuggestionData = db.getSearchqueries("")
        searchAdapter = RecyclerSearchSuggestionsAdapter(this, this, itemSearchSuggestionData)
        suggestionsrecycler.adapter = searchAdapter

        //Load more on scroll
        recyclersearch.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                totalItemCount = gridLayoutManager.itemCount
                lastVisibleItem = gridLayoutManager.findLastVisibleItemPosition()
                // loading stays true until the page is shown or fails, so repeated scroll events
                // do not request the same page twice.
                if (!loading && totalItemCount <= lastVisibleItem + visibleThreshold) {
                    // pageno advances before the request; after the first page the next URL ends
                    // in &pageno=2.
                    pageno++
                    val pageUrl = recipesUrl + "&pageno=" + pageno
                    loading = true
                    // A cached page is shown at once and showResult2 clears loading; the call
                    // below then only refreshes that cache entry.
                    if (db.responseCountOfflinestore(pageUrl) > 0) {
                        progressBar.visibility = View.GONE
                        val stored_response = db.getResponseOfflinestore(pageUrl)
                        jsonProcessRecipes(stored_response)
                        showResult2()

                    } else
                        progressBar.visibility = View.VISIBLE
                    // Runs for cached and uncached pages alike; extend 1 sends an uncached result
                    // through showResult2 and lets a failure roll pageno back.
                    loadRecipesFromServer(pageUrl, 1)

                }
            }
        })


        //Logging event for Firebase
        try {
            // Any analytics failure is swallowed so it cannot stop the screen from opening.
            val mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "SearchActivity")
            mFirebaseAnalytics.logEvent(getString(R.string.appname) + "_Search_Activity", bundle)
        } catch (exception: Exception) {
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.search_menu, menu)
        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        val searchItem = menu.findItem(R.id.search_user)
        // searchView is only assigned here, so searchFunction and searchSuggestionClick rely on
        // the menu having been created first.
        searchView = searchItem.actionView as SearchView

        // Opens the search field expanded instead of as an icon.
        searchView.setIconified(false)
        searchView.setQueryHint(getString(R.string.search_for_recipes))
        searchView.setOnQueryTextListener(this)
        // Closing the search field ends the activity; returning false keeps the default close
        // handling.
        searchView.setOnCloseListener {
            finish()
            false
        }
        return true
    }

    override fun onQueryTextSubmit(query: String?): Boolean {
        // Returning true marks the submit as handled, so SearchView does not run its own default
        // search action.
        searchFunction(query.toString())

        return true
    }

    override fun onQueryTextChange(newText: String?): Boolean {

        // Any text change brings the suggestion list back over the results; searchFunction hides
        // it again.
        suggestionsrecycler.visibility = View.VISIBLE

        itemSearchSuggestionData = db.getSearchqueries(newText.toString())
        // A new adapter is built for every text change rather than updating the old one.
        searchAdapter = RecyclerSearchSuggestionsAdapter(this, this, itemSearchSuggestionData)
        suggestionsrecycler.adapter = searchAdapter
        return true
    }

    fun searchSuggestionClick(search: String) {
        // submit is false so setting the text does not fire onQueryTextSubmit and run the search
        // twice.
        searchView.setQuery(search, false)
        searchFunction(search)

    }

    /**
     * Resets paging and both lists, records the query, then issues the recipe and video requests,
     * showing cached copies before the network calls start.
     */
    fun searchFunction(query: String) {
        searchView.clearFocus()
        itemGridDataList.clear()
        itemVideoDataList.clear()
        // Page numbering restarts so the first scroll of this query asks for page 2.
        pageno = 1

        search = query
        // The query is only added when getSearchCount returns 0, so repeating a search adds no
        // second entry.
        if (db.getSearchCount(search) == 0) {
            db.addSearch(search)
        }

        suggestionsrecycler.visibility = View.GONE
        // Results stay hidden until showResult runs after cached or fresh data is parsed.
        recyclersearch.visibility = View.GONE
        // Header row at index 0, which the span lookup gives a full row.
        itemGridDataList.add(ItemGridData("top", "top", "top", "top", "top", "top"))
        adapter = RecyclerSearchAdapter(this, this, search, itemVideoDataList, itemGridDataList)
        recyclersearch.adapter = adapter
        // Single quotes are doubled before URL encoding, so chef's becomes chef%27%27s in the
        // request.
        val localquery = URLEncoder.encode(query.replace("'", "''"), "UTF-8")
        recipesUrl = "http://203.0.113.10/~appuser/" + getString(R.string.hbrecipes2) + "/commoncodes/foodsearch3.php?q=" + localquery + "&lang=" + lang + "&region=" + region
        // On a cache hit the results appear immediately and the request below only updates the
        // stored copy, so newer server data shows on the next identical search.
        if (db.responseCountOfflinestore(recipesUrl) > 0) {

            val stored_response = db.getResponseOfflinestore(recipesUrl)
            jsonProcessRecipes(stored_response)
            showResult()

        }
        loadRecipesFromServer(recipesUrl, 0)

        var regionCode: String
        // The video region comes from lang, and for English also from region; lang en with region
        // EU gives GB, lang de gives DE whatever the region, and unlisted languages give US.
        if (lang.equals("en")) {

            when (region) {
                "IN" -> regionCode = "IN"
                "AF", "AS", "NA", "SA" -> regionCode = "US"
                "US" -> regionCode = "US"
                "EU" -> regionCode = "GB"
                "OC" -> regionCode = "AU"
                else -> regionCode = "US"
            }
        } else if (lang.equals("pt-BR"))
            regionCode = "BR"
        else if (lang.equals("de"))
            regionCode = "DE"
        else if (lang.equals("es"))
            regionCode = "ES"
        else if (lang.equals("ru"))
            regionCode = "RU"
        else if (lang.equals("fr"))
            regionCode = "FR"
        else if (lang.equals("it"))
            regionCode = "IT"
        else if (lang.equals("nl"))
            regionCode = "NL"
        else if (lang.equals("pl"))
            regionCode = "PL"
        else if (lang.equals("hi"))
            regionCode = "IN"
        else if (lang.equals("ar"))
            regionCode = "EG"
        else if (lang.equals("zh-CN"))
            regionCode = "CN"
        else
            regionCode = "US"
        val relevanceLanguage : String
        // Regional tags are cut to their language part: pt-BR becomes pt, zh-CN becomes zh, and
        // other values pass through unchanged.
        if(lang.equals("pt-BR")) relevanceLanguage = "pt"
        else if(lang.equals("zh-CN")) relevanceLanguage = "zh"
        else relevanceLanguage = lang
        // YouTube Data API search for up to 50 videos; the query is URL-encoded without the quote
        // doubling used for the recipe request.
        val videosUrl="https://www.googleapis.com/youtube/v3/search?part=id,snippet&maxResults=50&q=" + URLEncoder.encode(query, "UTF-8") + "&regionCode=" + regionCode + "&relevanceLanguage=" + relevanceLanguage + "&topicId=/m/02wbm&type=video&key=" + getString(R.string.youtube_key)

        // Cached videos are parsed at once; jsonProcessVideos calls showResult itself.
        if(db.responseCountOfflinestore(videosUrl) > 0) {
            progressBar.visibility = View.GONE
            jsonProcessVideos(db.getResponseOfflinestore(videosUrl))

        } else {
            progressBar.visibility = View.VISIBLE
        }
        loadVideosFromServer(videosUrl)

    }

    /**
     * Fetches urlarg on the IO dispatcher and handles the body on the main thread; extend 0 marks
     * a first page, 1 a further page.
     */
    fun loadRecipesFromServer(urlarg:String,extend:Int){
        var apiURL: URL? = null
        try {
            // A malformed URL leaves apiURL null, so the fetch yields null and is handled like a
            // network failure.
            apiURL = URL(urlarg)
        } catch (e: MalformedURLException) { }
        val deferredResult = lifecycleScope.async(Dispatchers.IO) {
            try {
                // readText loads the whole body as one string; an IOException becomes null.
                apiURL?.readText()
            } catch (e: IOException) {
                null
            }
        }
        lifecycleScope.launch(Dispatchers.Main){
            // The cache count is read here, so a page already displayed from cache is not parsed a
            // second time below.
            val count = db.responseCountOfflinestore(urlarg)
            // With a cached copy already on screen, a failed fetch only hides the progress bar.
            if (deferredResult.await() == null) {
                progressBar.visibility = View.GONE
                if (extend == 1 && count == 0) { // the page was not shown: the next scroll asks for it again
                    pageno--
                    loading = false
                }
            } else if (count > 0) {
                // Cache hit: the fresh body replaces the stored one only when it differs, without
                // touching the lists.
                val stored_response = db.getResponseOfflinestore(urlarg)
                if (!(deferredResult.await().toString()).equals(stored_response)) {
                    db.updateResponseOfflinestore(urlarg, deferredResult.await().toString())
                }
            } else if (count == 0) {
                progressBar.visibility = View.GONE
                // No cached copy: parse, show, then store, so the next identical request is served
                // from the database.
                jsonProcessRecipes(deferredResult.await().toString())
                if (extend == 0) showResult() else showResult2()
                db.addOfflinestore(urlarg, deferredResult.await().toString())
            }

        }

    }
    /**
     * Same fetch pattern as loadRecipesFromServer, but a failure needs no rollback and a cache hit
     * is only refreshed, never parsed again.
     */
    fun loadVideosFromServer(urlarg:String){
        var apiURL: URL? = null
        try {
            apiURL = URL(urlarg)
        } catch (e: MalformedURLException) { }
        val deferredResult = lifecycleScope.async(Dispatchers.IO) {
            try {
                apiURL?.readText()
            } catch (e: IOException) {
                null
            }
        }
        lifecycleScope.launch(Dispatchers.Main){
            val count = db.responseCountOfflinestore(urlarg)
            if(count > 0) {
                val stored_response = db.getResponseOfflinestore(urlarg)
                // Nothing happens when the fetch failed or returned the stored text unchanged.
                if (deferredResult.await() == null || (deferredResult.await().toString()).equals(stored_response)) {

                } else {

                    db.updateResponseOfflinestore(urlarg, deferredResult.await().toString())
                }
            } else if (count == 0 && deferredResult.await() != null){
                // Parsed only when nothing was cached, since searchFunction already parsed any
                // cached copy.
                jsonProcessVideos(deferredResult.await().toString())
                db.addOfflinestore(urlarg, deferredResult.await().toString())
            }
        }
    }

    /**
     * Used for first results; loading is left as it is.
     */
    public fun showResult() {
        recyclersearch.visibility = View.VISIBLE
        adapter.notifyDataSetChanged()

    }

    /**
     * Used for further pages; clearing loading lets onScrolled request the next page.
     */
    public fun showResult2() {
        recyclersearch.visibility = View.VISIBLE
        adapter.notifyDataSetChanged()
        loading = false
    }

    /**
     * Appends recipes from the data array as ItemGridData, then inserts placeholder rows for
     * non-premium users; a missing key or non-string value throws out of this method, which has no
     * try block.
     */
    internal fun jsonProcessRecipes(response: String) {


        // Marks where this batch starts so placeholders are only inserted among new rows.
        initialcount = itemGridDataList.size

        var id: String?
        var source: String?
        var qsource: String?
        var time: String?
        var calories: String?
        var favcount: String?
        var jsonResponse: JSONObject
        var jsonArray: JSONArray

        jsonResponse = JSONObject(response)
        jsonArray = jsonResponse.get("data") as JSONArray

        for (i in 0 until jsonArray.length() - 1) {

            val item: JSONObject = jsonArray.get(i) as JSONObject
            id = item.get("id") as String
            source = item.get("source") as String
            qsource = item.get("qsource") as String
            time = item.get("duration") as String
            calories = item.get("calories") as String
            favcount = item.get("favcount") as String
            itemGridDataList.add(ItemGridData(id, source, qsource, time, calories, favcount))


        }
        // Walks from initialcount and inserts at every index divisible by 8, growing adCount so
        // the walk covers shifted rows; header plus 10 recipes gives size 11, initialcount 1, one
        // placeholder at 8 and a list of 12.
        if (premiumuser == 0) {
            var adCount = itemGridDataList.size
            var j = initialcount
            while (j < adCount) {
                if (j % 8 == 0) {
                    itemGridDataList.add(j, ItemGridData("-", "-", "-", "-", "-", "-"))
                    adCount++
                }
                j++
            }
        }


    }

    /**
     * Turns each entry of items into an ItemVideoData with a watch URL and thumbnail built from
     * id.videoId, then calls showResult; any parse error ends the loop silently, keeping rows
     * already added and skipping showResult.
     */
    fun jsonProcessVideos(response: String) {

        var jsonResponse: JSONObject
        var jsonArray: JSONArray
        var id: JSONObject
        var snippet: JSONObject
        var url: String
        var title: String
        var description: String
        var channel: String
        var thumbnail: String
        try {
            jsonResponse = JSONObject(response)
            jsonArray = jsonResponse.get("items") as JSONArray

            for (i in 0 until jsonArray.length()) {

                val item: JSONObject = jsonArray.get(i) as JSONObject
                id = item.get("id") as JSONObject
                url = "https://www.youtube.com/watch?v=" + id.get("videoId") as String
                snippet = item.get("snippet") as JSONObject
                title = snippet.get("title") as String
                description = snippet.get("description") as String
                channel = snippet.get("channelTitle") as String
                thumbnail = "https://i.ytimg.com/vi/" + id.get("videoId") + "/hqdefault.jpg" as String

                itemVideoDataList.add(ItemVideoData(url, thumbnail, title, description, channel, ""))


            }


            showResult()

        } catch (ex: Exception) {
        }

    }

    /**
     * Builds the suggestion request from lang and the URL-encoded search, fetches it on the IO
     * dispatcher and hands the body to jsonProcessSuggestions on the main thread; a failed fetch
     * arrives as the text null, which JSONObject rejects inside that method's try block.
     */
    public fun loadSuggestionsFromServer(search:String,lang:String) {
        val  urlString="http://203.0.113.10/~appuser/"+getString(R.string.hbrecipes2)+"/commoncodes/searchsuggestions.php?lang="+lang+"&search="+URLEncoder.encode(search, "UTF-8")
        var apiURL: URL? = null
        try {
            apiURL = URL(urlString)
        } catch (e: MalformedURLException) { }
        val deferredResult = lifecycleScope.async(Dispatchers.IO) {
            try {
                apiURL?.readText()
            } catch (e: IOException) {
                null
            }
        }
        lifecycleScope.launch(Dispatchers.Main){
            jsonProcessSuggestions(deferredResult.await().toString())
        }

    }

    /**
     * Reads name from each entry of the data array; any parse error is swallowed.
     */
    fun jsonProcessSuggestions(response: String) {

        var name: String?
        var jsonResponse: JSONObject
        var jsonArray: JSONArray
        try {

            jsonResponse = JSONObject(response)
            jsonArray = jsonResponse.get("data") as JSONArray

            for (i in 0 until jsonArray.length() - 1) {

                val item: JSONObject = jsonArray.get(i) as JSONObject
                name = item.get("name")as String

            }


        } catch (ex: Exception) {
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow acts like the back button, and the call still falls through to the
        // superclass.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }


}

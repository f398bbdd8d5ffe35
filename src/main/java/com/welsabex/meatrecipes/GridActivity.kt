/*
 * Shows a grid of items parsed from the "data" array of JSON responses fetched from a URL passed
 * in the launching intent. It works cache-first: if DatabaseHandler holds a stored response for a
 * URL, that response is parsed and shown at once, and a network fetch still runs. The top-level
 * applyResult then either refreshes the stored copy or, when nothing was stored, parses, shows and
 * stores the fresh response. Further pages load on scroll with a "&page=" suffix, and changing the
 * sort order saves the choice and restarts the activity.
 */
package com.welsabex.meatrecipes

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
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
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Fields are public or internal so the top-level applyResult can read them.
 */
class GridActivity : AppCompatActivity() {

    lateinit var parentLayout: View
    lateinit var progressBar: LinearProgressIndicator
    lateinit var gridlist: RecyclerView
    private lateinit var adapter: RecyclerGridAdapter
    /**
     * May gain a "&sort=" suffix in onCreate, while urlRealString keeps the intent value so a
     * restart does not stack suffixes.
     */
    private lateinit var urlString: String
    internal lateinit var urlRealString: String
    internal lateinit var sortable: String
    internal lateinit var paging: String
    internal lateinit var pageTitle: String
    /**
     * Size of itemGridDataList before the latest jsonProcess call, which marks where the newly
     * added range starts.
     */
    var initialcount: Int = 0
    lateinit var db: DatabaseHandler
    /**
     * 1 selects the dark theme and 0 the light one.
     */
    var themeflag = 0
    lateinit var toolbar: Toolbar
    var itemGridDataList = ArrayList<ItemGridData>()
    private lateinit var gridLayoutManager: GridLayoutManager
    lateinit var appBar: AppBarLayout
    lateinit var lang: String
    lateinit var region: String
    lateinit var sortbtn: ImageView
    /**
     * Values 0, 1 and 2 correspond to radio1, radio2 and radio3 in the sort dialog.
     */
    var sortorder = 0
    var premiumuser = 0
    /**
     * The first load uses the unsuffixed URL, so the first scroll load requests page=1.
     */
    var pageno = 0
    var totalItemCount = 0
    var lastVisibleItem = 0
    /**
     * Set when a page load starts and cleared only by showResult2, which blocks overlapping page
     * requests.
     */
    var loading: Boolean = false
    /**
     * With 20 items loaded and item 16 last visible, 20 <= 16 + 4 triggers the next page.
     */
    var visibleThreshold = 4

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Load shared preference on theme
        val sharedpref = getSharedPreferences("pref", 0)
        // 0 follows the system night mode, 1 forces light and 2 forces dark.
        val theme = sharedpref.getInt("theme_selection", 0)
        premiumuser = sharedpref.getInt("premiumuser", 0)

        lang = sharedpref.getString("lang", "").toString()
        region = sharedpref.getString("region", "").toString()
        sortorder = sharedpref.getInt("sortorder", 0)

        // The same editor is also used later by the sort dialog listener.
        val editor = getSharedPreferences("pref", MODE_PRIVATE).edit()

        when (theme) {
            0 -> {
                val currentNightMode =
                    resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
                when (currentNightMode) {
                    Configuration.UI_MODE_NIGHT_YES -> {
                        editor.putInt("theme", R.style.DarkTheme)
                        editor.commit()
                        themeflag = 1
                    }
                    Configuration.UI_MODE_NIGHT_NO -> {
                        editor.putInt("theme", R.style.AppTheme)
                        editor.commit()
                        themeflag = 0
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
        // The theme must be set before setContentView for it to apply to the inflated views.
        if (themeflag == 1) {
            setTheme(R.style.DarkTheme)
        } else {
            setTheme(R.style.AppTheme)
        }
        // Load Layout
        setContentView(R.layout.activity_grid)
        parentLayout = findViewById(android.R.id.content)
        appBar = findViewById(R.id.appBar)
        toolbar = findViewById(R.id.toolbar)
        sortbtn = findViewById(R.id.sortbtn)
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }

        // Database Helper
        db = DatabaseHandler(this)

        // Get Actual URL passed in the intent
        urlString = intent.getStringExtra("url").toString()
        pageTitle = intent.getStringExtra("pageTitle").toString()
        sortable = intent.getStringExtra("sortable").toString()
        // A missing extra becomes the text "null", so paging stays enabled unless the intent
        // passes "no".
        paging = (intent.getStringExtra("paging") as String?).toString()
        toolbar.title = pageTitle

        urlRealString = urlString
        if (sortable == "yes") {
            // For example, "…?cat=3" with sortorder 2 becomes "…?cat=3&sort=2", which assumes the
            // URL already has a query string.
            urlString = "$urlString&sort=$sortorder"
        } else {
            // A missing or other value of sortable also hides the button, because it does not
            // equal "yes".
            sortbtn.visibility = View.GONE
        }
        // Progress Bar
        progressBar = findViewById(R.id.progressBar)

        // Grid View Setup
        gridlist = findViewById(R.id.gridlist)
        sortbtn.setOnClickListener {
            var dialog = Dialog(this)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialogbox_sort);
            var radioGroup = dialog.findViewById<RadioGroup>(R.id.radioGroup1)
            var radio1 = dialog.findViewById<RadioButton>(R.id.radio1)
            var radio2 = dialog.findViewById<RadioButton>(R.id.radio2)
            var radio3 = dialog.findViewById<RadioButton>(R.id.radio3)
            // Preselects the current order; any value other than 1 or 2 checks the first option.
            when (sortorder) {
                1 -> radio2.isChecked = true
                2 -> radio3.isChecked = true
                else -> radio1.isChecked = true
            }
            // Saves the chosen order, then restarts with urlRealString so that the new onCreate
            // appends the new sort value.
            radioGroup.setOnCheckedChangeListener { group, checkedId ->
                when (checkedId) {
                    R.id.radio2 -> {
                        editor.putInt("sortorder", 1)
                        editor.commit()
                    }
                    R.id.radio3 -> {
                        editor.putInt("sortorder", 2)
                        editor.commit()
                    }
                    else -> {
                        editor.putInt("sortorder", 0)
                        editor.commit()
                    }
                }
                finish()
                val gridintent = Intent(this, GridActivity::class.java)
                gridintent.putExtra("url", urlRealString)
                gridintent.putExtra("pageTitle", pageTitle)
                gridintent.putExtra("sortable", sortable)
                gridintent.putExtra("paging", paging)
                startActivity(gridintent)
                dialog.dismiss()
            }
            dialog.show()
        }
        // The span count comes from an integer resource, so it can differ by screen configuration.
        gridLayoutManager = GridLayoutManager(this, resources.getInteger(R.integer.grid_screen_size_finder))
        gridlist.layoutManager = gridLayoutManager

        // A stored response is shown immediately without the progress bar; otherwise the bar stays
        // until applyResult finishes.
        if (db.responseCountOfflinestore(urlString) > 0) {
            progressBar.visibility = View.GONE
            val results: String = db.getResponseOfflinestore(urlString)
            jsonProcess(results)
            showResult()
        } else {
            progressBar.visibility = View.VISIBLE
        }
        // Runs even when a cached copy was shown; applyResult decides whether to display the
        // result or only update storage.
        loadFromServer(urlString, 0)
        if(paging != "no") {
            // Load More on Scroll
            gridlist.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    totalItemCount = gridLayoutManager.itemCount
                    lastVisibleItem = gridLayoutManager.findLastVisibleItemPosition()
                    if (!loading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                        // The page number grows before the request, so each trigger asks for the
                        // next page once.
                        pageno += 1
                        val pageUrl = "$urlString&page=$pageno"
                        loading = true
                        // A cached page goes through showResult2, which clears loading; otherwise
                        // loading stays true until applyResult calls showResult2.
                        if (db.responseCountOfflinestore(pageUrl) > 0) {
                            progressBar.visibility = View.GONE
                            val results: String = db.getResponseOfflinestore(pageUrl)
                            jsonProcess(results)
                            showResult2()
                        } else {
                            progressBar.visibility = View.VISIBLE
                        }
                        loadFromServer(pageUrl, 1)
                    }
                }
            })
        }
        // Analytics failures are caught and ignored so they cannot stop the screen from opening.
        try {
            // Store Analytics Data
            val mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS,"GridActivity")
            mFirebaseAnalytics.logEvent(this.getString(R.string.appname) + "_Grid_Activity", bundle)
        } catch (e: Exception) {
        }
    }

    /**
     * Appends to the shared list rather than replacing it; a parse or cast failure is swallowed,
     * keeping any items added before the error.
     */
    fun jsonProcess(data: String) {
        try {
            this.initialcount = itemGridDataList.size
            val jsonroot = JSONObject(data)
            val jarray = jsonroot["data"] as JSONArray
            val maxsize = jarray.length() - 1
            repeat(maxsize) {
                // Each field is cast to String, so a non-string value throws and ends the parse.
                val jsondata = jarray[it] as JSONObject
                val id = jsondata["id"] as String
                val source = jsondata["source"] as String
                val qsource = jsondata["qsource"] as String
                val duration = jsondata["duration"] as String
                val calories = jsondata["calories"] as String
                val favcount = jsondata["favcount"] as String
                itemGridDataList.add(
                    ItemGridData(
                        id, source, qsource, duration, calories, favcount
                    )
                )
            }
            // With 10 new items and initialcount 0, placeholders go to indexes 0 and 8, giving 12
            // items. A following batch of 10 adds one more at index 16.
            if (premiumuser == 0) {
                // Insert a placeholder item at every eighth position of the newly added range
                var size: Int = itemGridDataList.size
                var index = this.initialcount
                while (index < size) {
                    if (index % 8 == 0) {
                        itemGridDataList.add(index, ItemGridData("-", "-", "-", "-", "-", "-"))
                        // The loop bound grows with each insert so the shifted tail is still
                        // scanned.
                        size += 1
                    }
                    index += 1
                }
            }
        } catch (e: Exception) {

        }
    }

    /**
     * Builds a new adapter over the shared list; it is used for the first page and must run before
     * showResult2.
     */
    fun showResult() {
        adapter = RecyclerGridAdapter(this, this, itemGridDataList)
        gridlist.adapter = adapter
    }

    fun showResult2() {
        // The adapter is not rebuilt, so it picks up items that jsonProcess appended to the list
        // it already holds.
        adapter.notifyDataSetChanged()
        loading = false
    }

    // Fetch the network result in the background
    fun loadFromServer(urlarg: String, extend: Int) {
        // url stays null when urlarg cannot be parsed, and it is still passed on to
        // fetchServerText.
        var url: URL? = null
        try {
            url = URL(urlarg)
        } catch (e: MalformedURLException) {
            // An invalid address leaves url null
        }

        // Both coroutines belong to lifecycleScope, so they are cancelled when the activity is
        // destroyed.
        val result = lifecycleScope.async(Dispatchers.IO) {
            fetchServerText(url)
        }

        lifecycleScope.launch(Dispatchers.Main) {
            // extend 0 means the first page, which creates the adapter; 1 means a later page,
            // which notifies it.
            applyResult(result, this@GridActivity, urlarg, extend)
        }

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // The toolbar's up arrow behaves like the back button.
                this.onBackPressed()
            }
            else -> {
            }
        }
        return super.onOptionsItemSelected(item)
    }
}

/**
 * Success is judged only by the response text containing a "data" key.
 */
suspend fun applyResult(result: Deferred<Any?>, activity: GridActivity, urlarg: String, extend: Int) {
    val json = result.await().toString()
    // On failure with a stored copy, the function returns without changes and the cached view
    // stays on screen.
    if (!json.contains("\"data\"")) {
        //Offline storage
        if (activity.db.responseCountOfflinestore(urlarg) == 0) {
            val builder = AlertDialog.Builder(activity)
            builder.setMessage(activity.getString(R.string.connection_error))
            // Retry restarts the activity with the original unsorted URL and the same extras.
            builder.setPositiveButton(activity.getString(R.string.retry)) { _, _ ->
                activity.finish()
                val gridintent = Intent(activity, GridActivity::class.java)
                gridintent.putExtra("url", activity.urlRealString)
                gridintent.putExtra("pageTitle", activity.pageTitle)
                gridintent.putExtra("sortable", activity.sortable)
                gridintent.putExtra("paging", activity.paging)
                activity.startActivity(gridintent)
            }
            builder.show()
        }
        return
    }
    activity.progressBar.visibility = View.GONE
    //Offline storage: a cached page is already shown, only its stored copy is refreshed
    if (activity.db.responseCountOfflinestore(urlarg) > 0) {
        if (json != activity.db.getResponseOfflinestore(urlarg)) {
            activity.db.updateResponseOfflinestore(urlarg, json)
        }
    } else {
        // Without a stored copy, the response is shown and then saved for the next visit.
        activity.jsonProcess(json)
        if (extend == 0) {
            activity.showResult()
        } else {
            activity.showResult2()
        }
        activity.db.addOfflinestore(urlarg, json)
    }
}

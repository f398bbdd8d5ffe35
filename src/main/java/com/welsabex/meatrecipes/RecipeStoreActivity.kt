/*
 * Shows a grid of ingredients grouped into five titled sections. The user picks up to five of them
 * and then searches for recipes that use them. At start, onCreate applies the theme, draws a
 * cached copy of the ingredient feed if one exists, and starts a coroutine pair to fetch it again.
 * jsonProcess fills itemKitchenStoreDataList and the per-section counters, and showResult reads
 * those counters to give section titles a full grid row. The add and remove handlers change
 * choosenitemKitchenStoreDataList and refresh its horizontal list, and the floating button sends
 * the chosen names to GridActivity.
 */
package com.welsabex.meatrecipes

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.firebase.analytics.FirebaseAnalytics

import java.net.MalformedURLException
import java.net.URL
import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

class RecipeStoreActivity : AppCompatActivity() {
    lateinit var db: DatabaseHandler
    lateinit var appBar: AppBarLayout
    lateinit var toolbar: Toolbar
    private lateinit var linearLayoutManager: LinearLayoutManager
    private lateinit var gridLayoutManager: GridLayoutManager
    lateinit var list: RecyclerView
    lateinit var bottomReyclerviewholder: LinearLayout
    lateinit var bottomlist: RecyclerView
    lateinit var bottomNavigationView: BottomNavigationView
    lateinit var progressBar: LinearProgressIndicator
    lateinit var find_recipe: FloatingActionButton
    /**
     * These count the items parsed into each section, filled by jsonProcess. showResult and the
     * adapter use them to find where each title row sits in itemKitchenStoreDataList.
     */
    var veglen = 0
    var fruitslen = 0
    var non_veglen = 0
    var otherlen = 0
    var preferencelen = 0
    /**
     * Holds every grid row in order: a "title" row, then that section's items, repeated for
     * vegetables, fruits, non-veg, other and preference.
     */
    var itemKitchenStoreDataList = ArrayList<ItemKitchenStoreData>()
    /**
     * Holds the user's picks, at most five, with no two sharing the same ing.
     */
    var choosenitemKitchenStoreDataList = ArrayList<ItemKitchenStoreData>()
    lateinit var choosenadapter: RecyclerKitchenStoreChoosenAdapter
    lateinit var region: String
    lateinit var lang: String
    /**
     * Set to 1 when the dark theme is applied and 0 for the light theme.
     */
    var themeflag = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val dsettings = getSharedPreferences("pref", MODE_PRIVATE)
        val themeselection = dsettings.getInt("theme_selection", 0) //0 is the default value.
        val premiumuser = dsettings.getInt("premiumuser", 0) //0 is the default value.
        lang = dsettings.getString("lang", "").toString()
        region = dsettings.getString("region", "").toString()
        val pre = getSharedPreferences(
            "pref",
            MODE_PRIVATE
        )
        val editor = pre.edit()
        // A selection of 0 follows the system night mode, 1 forces light and 2 forces dark. Any
        // other value leaves themeflag at 0, so the light theme is used. The chosen style id is
        // saved under "theme" with a synchronous commit.
        when (themeselection) {
            0 ->  // Default
                when (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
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
        // The theme must be set before setContentView, or the layout would inflate with the
        // manifest theme.
        if(themeflag==1){
            setTheme(R.style.DarkTheme)
        }else{
            setTheme(R.style.AppTheme)
        }
        setContentView(R.layout.activity_recipe_store)

        db = DatabaseHandler(this)

        appBar = findViewById(R.id.appBar)
        toolbar = findViewById(R.id.toolbar)
        progressBar = findViewById(R.id.progressBar)
        list = findViewById(R.id.list)
        bottomlist = findViewById(R.id.bottomlist)
        bottomReyclerviewholder = findViewById(R.id.bottomReyclerviewholder)
        find_recipe = findViewById(R.id.find_recipe)

        setSupportActionBar(toolbar)
        toolbar.title = getString(R.string.kitchen_store)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        bottomNavigationView = findViewById<BottomNavigationView>(R.id.nav_view)
        bottomNavigationView.selectedItemId = R.id.recipe_finder

        // The listener returns true for every item, so the tapped item becomes the selected one.
        // Choosing recipe_finder does nothing because this screen already is that tab.
        bottomNavigationView.setOnItemSelectedListener {
            when (it.itemId) {
                R.id.home -> {
                    val intent = Intent(this, HomeActivity::class.java)
                    // REORDER_TO_FRONT brings back an existing HomeActivity instead of stacking a
                    // new one. finishAffinity then closes this activity and those below it in the
                    // task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    startActivity(intent)
                    finishAffinity()
                }
                R.id.recipe_finder -> {}
                R.id.shopping_list -> {
                    startActivity(
                        Intent(
                            this,
                            ShoppinglistActivity::class.java
                        )
                    )
                }
                R.id.favorites -> {
                    startActivity(
                        Intent(
                            this,
                            FavoritesActivity::class.java
                        )
                    )
                }
                R.id.videos -> {
                    startActivity(Intent(this, VideosActivity::class.java))
                }
            }
            true
        }


        val feedUrl = "http://203.0.113.10/~examplecook/forms/recipefinder.php?lang=" + lang

        /**SET UP OFFLINE DATA */
        val offlineitemscount = db.responseCountOfflinestore(feedUrl)

        // If a cached response is stored for this feed URL, the grid is built from it at once and
        // the progress bar stays hidden. Otherwise the bar stays visible until the online result
        // arrives.
        if (offlineitemscount > 0) {
            progressBar.visibility = View.GONE
            jsonProcess(db.getResponseOfflinestore(feedUrl))

            showResult()
        }else{
            progressBar.visibility = View.VISIBLE
        }

        /**GET ONLINE DATA*/
        val url: URL? = try {
            URL(feedUrl)
        } catch (e: MalformedURLException) {
            null
        }
        // Both coroutines run in lifecycleScope, so they are cancelled when the activity is
        // destroyed. The Main-dispatched block gets the Deferred from the IO block, so it can wait
        // for it without blocking the UI thread.
        val result = lifecycleScope.async(Dispatchers.IO, block = RecipeStoreActivityOnCreateResultClosure(url))
        lifecycleScope.launch(Dispatchers.Main, block = RecipeStoreActivityOnCreateClosure(result, this, feedUrl))



        /**ADS SECTION */
        val adLayout: FrameLayout = findViewById(R.id.ad_frame)
        // Ads load only for non-premium users. Premium users get the ad frame hidden.
        if (premiumuser == 0) {
            val builder =
                AdLoader.Builder(this, getString(R.string.native_ad_unit_content))
                    .forNativeAd { ad ->
                        adLayout.setVisibility(View.VISIBLE)
                        val adView =
                            layoutInflater.inflate(R.layout.nativead_detail2, null) as NativeAdView
                        populateNativeAdView(ad, adView)
                        adLayout.removeAllViews()
                        adLayout.addView(adView)
                    }

            val adLoader = builder.build()
            val TERMS_ACCEPT = dsettings.getInt("termsaccept", 0)
            // A terms value of 2 adds the AdMob "npa" extra set to "1", which asks for
            // non-personalised ads. Any other value sends a default request.
            if (TERMS_ACCEPT == 2) {
                val extras = Bundle()
                extras.putString("npa", "1")
                adLoader.loadAd(
                    AdRequest.Builder().addNetworkExtrasBundle(
                        AdMobAdapter::class.java,
                        extras
                    ).build()
                )
            } else {
                adLoader.loadAd(
                    AdRequest.Builder().build()
                )
            }
        } else {
            adLayout.setVisibility(View.GONE)
        }
        /**ANALYTICS */
        try {
            val firebaseAnalytics = FirebaseAnalytics.getInstance(this)
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "RecipeStoreActivity")
            firebaseAnalytics.logEvent(
                getString(R.string.appname) + "_Recipe_Store_Activity", bundle
            )
        } catch (ignored: Exception) {
        }
    }

    /**
     * Parses the feed into itemKitchenStoreDataList. The JSON must be an object holding the five
     * arrays, each entry having string fields ing, langing and imgurl. A missing key or a wrong
     * type throws, and the empty catch keeps whatever rows were added before the failure. The list
     * and the counters are only ever appended to or incremented here, never cleared.
     */
    fun jsonProcess(returnString: String) {
        try {
            val jsonobject = JSONObject(returnString)
            val vegetables = jsonobject["vegetables"] as JSONArray
            val fruits = jsonobject["fruits"] as JSONArray
            val non_veg = jsonobject["non-veg"] as JSONArray
            val other = jsonobject["other"] as JSONArray
            val preference = jsonobject["preference"] as JSONArray

            var ing = ""
            var langing = ""
            var imgurl = ""

            // The placeholder row with "title" in every field marks the start of a section. The
            // adapter tells sections apart using the counters, not this row's content.
            itemKitchenStoreDataList.add(ItemKitchenStoreData("title", "title","title"))
            var jobject: JSONObject
            if (vegetables.length() - 1 > 0) {
                for (a in 0 until vegetables.length() - 1) {
                    jobject = vegetables[a] as JSONObject
                    ing = jobject["ing"] as String
                    langing = jobject["langing"] as String
                    imgurl = jobject["imgurl"] as String
                    veglen++
                    itemKitchenStoreDataList.add(ItemKitchenStoreData(ing, langing, imgurl))
                }
            }
            itemKitchenStoreDataList.add(ItemKitchenStoreData("title", "title","title"))
            if (fruits.length() - 1 > 0) {
                for (a in 0 until fruits.length() - 1) {
                    jobject = fruits[a] as JSONObject
                    ing = jobject["ing"] as String
                    langing = jobject["langing"] as String
                    imgurl = jobject["imgurl"] as String
                    fruitslen++
                    itemKitchenStoreDataList.add(ItemKitchenStoreData(ing, langing, imgurl))
                }
            }
            itemKitchenStoreDataList.add(ItemKitchenStoreData("title", "title","title"))
            if (non_veg.length() - 1 > 0) {
                for (a in 0 until non_veg.length() - 1) {
                    jobject = non_veg[a] as JSONObject
                    ing = jobject["ing"] as String
                    langing = jobject["langing"] as String
                    imgurl = jobject["imgurl"] as String
                    non_veglen++
                    itemKitchenStoreDataList.add(ItemKitchenStoreData(ing, langing, imgurl))
                }
            }
            itemKitchenStoreDataList.add(ItemKitchenStoreData("title", "title","title"))
            if (other.length() - 1 > 0) {
                for (a in 0 until other.length() - 1) {
                    jobject = other[a] as JSONObject
                    ing = jobject["ing"] as String
                    langing = jobject["langing"] as String
                    imgurl = jobject["imgurl"] as String
                    otherlen++
                    itemKitchenStoreDataList.add(ItemKitchenStoreData(ing, langing, imgurl))

                }
            }
            itemKitchenStoreDataList.add(ItemKitchenStoreData("title", "title","title"))
            if (preference.length() - 1 > 0) {
                for (a in 0 until preference.length() - 1) {
                    jobject = preference[a] as JSONObject
                    ing = jobject["ing"] as String
                    langing = jobject["langing"] as String
                    imgurl = jobject["imgurl"] as String
                    preferencelen++
                    itemKitchenStoreDataList.add(ItemKitchenStoreData(ing, langing, imgurl))

                }
            }
        } catch (ignored: Exception) {
        }
    }

    /**
     * Builds both lists from the data jsonProcess produced, so it must run after parsing. The span
     * lookup and the adapter read the counters as they stand at this moment.
     */
    fun showResult() {
        //Grid Layout
        val screenSize = resources.getInteger(R.integer.grid_screen_size_finder)
        var screenValue = 8
        // A screen-size integer resource of 2 or less gives 4 columns, 3 or 4 gives 6, and
        // anything larger gives 8.
        if (screenSize <= 2) {
            screenValue = 4
        } else if (screenSize <= 4) {
            screenValue = 6
        }
        gridLayoutManager = GridLayoutManager(this, screenValue)
        gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // Title rows span the whole grid width and items take one column. For example,
                // with veglen 3, fruitslen 2, non_veglen 4 and otherlen 1, the titles sit at
                // positions 0, 4, 7, 12 and 14. Each title's offset is the item count before it
                // plus the number of earlier titles.
                return if (position == 0 || position == veglen + 1 || position == (veglen + fruitslen + 2) || position == (veglen + fruitslen + non_veglen + 3) || position == (veglen + fruitslen + non_veglen + otherlen + 4)) {
                    screenValue
                } else {
                    1
                }
            }
        }
        list.layoutManager = gridLayoutManager
        val adapter =
            RecyclerKitchenStoreAdapter(this, this, itemKitchenStoreDataList,veglen,fruitslen,non_veglen,otherlen,preferencelen)
        list.adapter = adapter

        linearLayoutManager = LinearLayoutManager(this)
        linearLayoutManager.orientation = LinearLayoutManager.HORIZONTAL
        bottomlist.layoutManager = linearLayoutManager
        choosenadapter =  RecyclerKitchenStoreChoosenAdapter(this, this, choosenitemKitchenStoreDataList)
        bottomlist.adapter = choosenadapter

        // Builds a query from the chosen ingredient names. Two picks "a" and "b" give "a|b|",
        // which is URL-encoded as UTF-8 and sent along with lang and region. With no picks the obj
        // value is empty.
        find_recipe.setOnClickListener {
            // Chosen ingredients joined with "|"
            var serverstring = ""
            var s = choosenitemKitchenStoreDataList.size

            if(s>0){
                for (i in 0 until s){

                    serverstring = serverstring + choosenitemKitchenStoreDataList[i].ing + "|"
                }
            }

            val url = "http://203.0.113.10/~examplecook/" + resources.getString(R.string.hbrecipes2) + "/commoncodes/fridgeprocess2.php?obj=" + URLEncoder.encode(serverstring, "UTF-8") + "&lang=" + lang+"&region="+region
            val intent = Intent(this, GridActivity::class.java)
            intent.putExtra("url", url)
            intent.putExtra("pageTitle", getString(R.string.kitchen_store))
            intent.putExtra("sortable", "no")
            startActivity(intent)

        }
    }

    /**
     * Called by the grid adapter with a row position in itemKitchenStoreDataList. The bottom list
     * and the search button are shown before any check runs, so they appear even when the add is
     * refused.
     */
    fun itemaddClicklistener(position:Int){
        var breakit = false
        bottomReyclerviewholder.visibility = View.VISIBLE
        find_recipe.visibility = View.VISIBLE
        // At most five picks are allowed. A sixth pick only shows the cannot_add_more toast. Below
        // the limit, a pick whose ing already appears in the chosen list shows already_added and
        // is skipped.
        if(choosenitemKitchenStoreDataList.size<5){
            val s = choosenitemKitchenStoreDataList.size
            if(s>0){
                for (i in 0 until s){
                    if(choosenitemKitchenStoreDataList[i].ing == itemKitchenStoreDataList[position].ing){
                        Toast.makeText(this, getString(R.string.already_added), Toast.LENGTH_SHORT).show()
                        breakit = true
                        break
                    }
                }
            }
        }else{
            Toast.makeText(this, getString(R.string.cannot_add_more), Toast.LENGTH_SHORT).show()
            breakit = true
        }
        if(!breakit){
            // The pick is stored as a new item built from the row's three fields, not as the
            // grid's own object.
            choosenitemKitchenStoreDataList.add(ItemKitchenStoreData(itemKitchenStoreDataList[position].ing.toString(), itemKitchenStoreDataList[position].langing.toString(),itemKitchenStoreDataList[position].imgurl.toString()))
            choosenadapter.notifyDataSetChanged()
        }
        
    }
    /**
     * The position is an index into choosenitemKitchenStoreDataList, given by its adapter. Once
     * the list is empty, the bottom strip and the search button are hidden again.
     */
    fun itemremoveClicklistener(position:Int){
        choosenitemKitchenStoreDataList.removeAt(position)
        choosenadapter.notifyDataSetChanged()

        if(choosenitemKitchenStoreDataList.isEmpty()){
            bottomReyclerviewholder.visibility = View.GONE
            find_recipe.visibility = View.GONE
        }

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar's up arrow behaves like the back button. The superclass result is still
            // returned afterwards.
            android.R.id.home -> onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // Re-checks this screen's tab on return, since tapping another tab here selected that item
        // before its activity opened.
        bottomNavigationView.menu.findItem(R.id.recipe_finder).isChecked = true
    }

    /**
     * Binds the loaded ad into the inflated layout. The asset views are registered with the
     * NativeAdView first, then filled in.
     */
    private fun populateNativeAdView(nativeContentAd: NativeAd, adView: NativeAdView) {
        adView.headlineView = adView.findViewById(R.id.contentad_headline)
        adView.mediaView = adView.findViewById(R.id.contentad_image)
        adView.callToActionView = adView.findViewById(R.id.contentad_call_to_action)

        (adView.headlineView as TextView).text = nativeContentAd.headline
        adView.mediaView.mediaContent = nativeContentAd.mediaContent

        // With no call-to-action text, the button is made INVISIBLE rather than GONE, so it keeps
        // its space in the layout.
        if (nativeContentAd.callToAction == null) {
            adView.callToActionView.visibility = View.INVISIBLE
        } else {
            adView.callToActionView.visibility = View.VISIBLE
            (adView.callToActionView as Button).text = nativeContentAd.callToAction
        }

        // setNativeAd is called after all assets are set, tying the ad object to the populated
        // view.
        adView.setNativeAd(nativeContentAd)
    }

}

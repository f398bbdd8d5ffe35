/*
 * Shows the saved shopping list in a staggered grid, lets the user add ingredients to a personal
 * list through a dialog, and runs interstitial and native ads for users who are not premium.
 * onCreate reads the theme and ad flags from the "pref" preferences before inflating the layout.
 * It then wires the navigation, the add button and the ad loaders. The add button may show a
 * loaded interstitial first, limited by a stored timestamp. Each of its branches opens the add
 * dialog, either directly or from the ad's callback, and saving in the dialog refreshes the list
 * from the database handler.
 */
package com.welsabex.meatrecipes

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.analytics.FirebaseAnalytics
import java.util.Calendar

class ShoppinglistActivity : AppCompatActivity() {
    //Database Handler
    lateinit var db: DatabaseHandler
    /**
     * 1 when onCreate picked the dark theme and 0 for the light theme; it is only read within
     * onCreate to choose the style to apply.
     */
    var themeflag = 0
    var termsaccept = 0
    lateinit var appBar: AppBarLayout
    lateinit var toolbar: Toolbar
    lateinit var bottomNavigationView: BottomNavigationView
    lateinit var shoppinglistButtonFloat: FloatingActionButton
    private lateinit var gridLayoutManager: StaggeredGridLayoutManager
    lateinit var shoppinglist: RecyclerView

    lateinit var tv1: TextView
    lateinit var tv2: TextView

    /**
     * Starts at 1, but onCreate overwrites it from preferences (default 0) before loadAd runs; 0
     * turns on both the interstitial and the native ad.
     */
    var premiumuser = 1
    /**
     * Null until a load succeeds and again once an ad has been shown, so the add button checks it
     * before trying to show anything.
     */
    var mInterstitialAd: InterstitialAd? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //sharedpreferences to decide which theme to be applied
        var themesharedPreferences: SharedPreferences =
            getSharedPreferences("pref", Context.MODE_PRIVATE)
        val theme = themesharedPreferences.getInt("theme_selection", 0)
        premiumuser = themesharedPreferences.getInt("premiumuser", 0)
        termsaccept = themesharedPreferences.getInt("termsaccept", 0)
        var editor = getSharedPreferences("pref", Context.MODE_PRIVATE).edit()
        // theme_selection 0 follows the system night mode, 1 forces light and 2 forces dark. The
        // chosen style id is saved under "theme" so the add dialog can match it. Any other value
        // writes nothing and leaves themeflag 0, which gives the light theme.
        when (theme) {
            0 -> {
                // Masking uiMode keeps only the night bits; for example, a device in dark mode
                // yields UI_MODE_NIGHT_YES and so DarkTheme.
                val currentNightMode = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
                when (currentNightMode) {
                    Configuration.UI_MODE_NIGHT_NO, Configuration.UI_MODE_NIGHT_UNDEFINED -> {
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
        // The theme has to be set before setContentView, otherwise the layout inflates with the
        // default theme.
        if (themeflag==1){
            this.setTheme(R.style.DarkTheme)
        }else{
            this.setTheme(R.style.AppTheme)
        }
        setContentView(R.layout.activity_shoppinglist)
        db = DatabaseHandler(this)

        // loadAd relies on premiumuser and termsaccept having been read from preferences above.
        loadAd()
        appBar=findViewById(R.id.appBar)
        toolbar=findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        toolbar.title=getString(R.string.shopping_list)
        shoppinglist=findViewById(R.id.shoppinglist)
        tv1=findViewById(R.id.tv1)
        tv2=findViewById(R.id.tv2)
        bottomNavigationView=findViewById(R.id.nav_view)
        shoppinglistButtonFloat=findViewById(R.id.shoppinglistButtonFloat)
        //menu selection
        bottomNavigationView.selectedItemId = R.id.shopping_list
        bottomNavigationView.setOnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.recipe_finder -> {
                    val myIntent = Intent(this, RecipeStoreActivity::class.java)
                    startActivity(myIntent)


                }
                R.id.favorites -> {
                    val myIntent = Intent(this, FavoritesActivity::class.java)
                    startActivity(myIntent)

                }
                R.id.home -> {
                    val myIntent = Intent(this, HomeActivity::class.java)
                    // Brings an existing HomeActivity forward instead of creating a new one;
                    // finishAffinity then closes this activity and the ones beneath it that share
                    // its affinity.
                    myIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);startActivity(myIntent)
                    finishAffinity()
                }
                R.id.videos -> {
                    val myIntent = Intent(this, VideosActivity::class.java)
                    startActivity(myIntent)

                }


            }

            // Returning true lets the tapped item show as selected; onResume moves the mark back
            // to this tab.
            true
        }

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // When no interstitial is loaded, or one was shown too recently, the dialog opens straight
        // away; otherwise it opens from the ad's callback once the ad closes or fails to show.
        shoppinglistButtonFloat.setOnClickListener {
            if (mInterstitialAd != null) {
                var themesharedPreferences: SharedPreferences =
                    getSharedPreferences("pref", Context.MODE_PRIVATE)
                val lastadtime = themesharedPreferences.getLong("adintervaltracker", 0L)
                val currenttime = Calendar.getInstance().timeInMillis
                // The timestamp lives in preferences, so the gap holds across restarts; abs means
                // a clock set backwards still needs the same distance. Example: last ad at
                // 1,000,000 ms and a click at 1,040,000 ms gives 40,000, which is not over 50,000,
                // so no ad is shown.
                if (Math.abs(lastadtime - currenttime) > 50000) {
                    var editor = themesharedPreferences.edit()
                    // The time is stored before showing, so even a show that fails counts toward
                    // the gap.
                    editor.putLong("adintervaltracker", currenttime)
                    editor.commit()

                    mInterstitialAd?.show(this)
                    mInterstitialAd?.setFullScreenContentCallback(object :
                        FullScreenContentCallback() {
                        override fun onAdDismissedFullScreenContent() {
                            addIngredienttoPersonalShoppinglist()
                        }

                        override fun onAdFailedToShowFullScreenContent(adError: com.google.android.gms.ads.AdError) {
                            // Called when fullscreen content failed to show

                            addIngredienttoPersonalShoppinglist()
                        }

                        override fun onAdShowedFullScreenContent() {
                            // Called when fullscreen content is shown.
                            // Make sure to set your reference to null so you don't
                            // show it a second time.


                            mInterstitialAd = null
                            loadAd()
                        }
                    })

                } else {

                    addIngredienttoPersonalShoppinglist()
                }
            } else {

                addIngredienttoPersonalShoppinglist()
            }

        }

        // The column count comes from an integer resource, so it can differ by screen
        // configuration.
        gridLayoutManager = StaggeredGridLayoutManager(
            resources.getInteger(R.integer.home_screen_size_finder),
            StaggeredGridLayoutManager.VERTICAL
        );
        shoppinglist.layoutManager = gridLayoutManager
        loadshoppinglist()
        var adcontainerLayout = findViewById<FrameLayout>(R.id.ad_frame)
        // Premium users get the ad frame hidden; everyone else loads one native ad into it.
        if (premiumuser == 0) {
            val builder = AdLoader.Builder(this, getString(R.string.native_ad_unit_content))

            builder.forNativeAd { nativeAd ->
                // Show the ad.
                adcontainerLayout.visibility = View.VISIBLE
                val adView =
                    layoutInflater.inflate(R.layout.nativead_detail2, null) as NativeAdView
                populateNativeAdView(nativeAd, adView)
                // Clearing the frame first keeps only the newest ad view in it.
                adcontainerLayout.removeAllViews()
                adcontainerLayout.addView(adView)


            }
            // Reads termsaccept again from preferences, while loadAd uses the field. A value of 2
            // adds the npa extra, which AdMob treats as a request for non-personalized ads.
            if (themesharedPreferences.getInt("termsaccept", 0) == 2) {
                var extras = Bundle()
                extras.putString("npa", "1");
                val adRequest: AdRequest = AdRequest.Builder().addNetworkExtrasBundle(
                    AdMobAdapter::class.java, extras
                ).build()
                val adLoader = builder.build()
                adLoader.loadAd(adRequest)
            } else {
                val adLoader = builder.build()
                adLoader.loadAd(AdRequest.Builder().build())
            }
        } else {
            adcontainerLayout.visibility = View.GONE
        }


        //firebase screen logging
        try {
            val analytics = FirebaseAnalytics.getInstance(this)
            val bundle = Bundle()
            bundle.putString("screen_class", "ShoppinglistActivity")
            analytics.logEvent(getString(R.string.appname)+"_Shoppinglist_Activity", bundle)
        }catch (error:Exception){

        }
    }


    /**
     * Rebuilds the adapter from every title the database returns. With an empty list nothing
     * changes, so tv1, tv2 and any earlier adapter stay as they are.
     */
    fun loadshoppinglist() {

        var list: ArrayList<ItemShoppinglistTitleData> = db.getIngredientTitles()
        if (list.size > 0) {
            tv1.visibility=View.GONE
            tv2.visibility=View.GONE

            var shopinglistadapter = RecyclerShoppinglistAdapter(this, this, list)
            shoppinglist.adapter = shopinglistadapter
        }
    }

    fun addIngredienttoPersonalShoppinglist() {
        //add ingredient manually

        val inflater = LayoutInflater.from(this)
        val view: View = inflater.inflate(R.layout.dialogbox_ingredient, null)
        val ingredient_enter = view.findViewById<EditText>(R.id.ingredient)
        val themesharedPreferences = getSharedPreferences("pref", Context.MODE_PRIVATE)
        // Reads the style id that onCreate saved under "theme" to pick a dark or light dialog; if
        // nothing is saved, the light one is used.
        val theme = themesharedPreferences.getInt("theme", R.style.AppTheme)
        var themeset=R.style.MyAlertDialogThemewhite
        if (theme == R.style.DarkTheme) {
            themeset=R.style.MyAlertDialogThemeblack
        }else{
            themeset=R.style.MyAlertDialogThemewhite
        }
        val dialog = AlertDialog.Builder(ContextThemeWrapper(this,themeset))
        dialog.setView(view)
        dialog.setTitle(getString(R.string.add_ing))
        dialog.setPositiveButton(R.string.add,
            DialogInterface.OnClickListener { dialog, whichButton ->

                val ingredient = ingredient_enter.text.toString()
                // Only an exactly empty entry is skipped. Anything else, even spaces, is saved to
                // the personal list, and the whole list is reloaded so the new item appears.
                if (!(ingredient == "")) {
                    var shoppinglist = getString(R.string.personal_shopping_list)
                    db.addIngredient("1",shoppinglist,ingredient)
                    loadshoppinglist()
                }
            })
        dialog.show()

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {


        // The toolbar up arrow acts as back, and the event still goes on to the superclass.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }
    override fun onResume() {
        super.onResume()
        // The other tabs open new activities over this one, so on return the bottom bar is pointed
        // back at this tab.
        bottomNavigationView.menu.findItem(R.id.shopping_list).isChecked = true
    }
    /**
     * Loads one interstitial for users who are not premium, asking for non-personalized ads when
     * termsaccept is 2. The callback stores the ad in mInterstitialAd, or clears it on failure.
     */
    fun loadAd(){
        if (premiumuser == 0) {
            var adRequest = AdRequest.Builder().build()
            if (termsaccept == 2) {
                var extras = Bundle()
                extras.putString("npa", "1");
                adRequest =
                    AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
                        .build()
            }

            InterstitialAd.load(this, getString(R.string.full_ad_unit_id), adRequest, object : InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    mInterstitialAd = null
                }

                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    mInterstitialAd = interstitialAd
                }
            })
        }
    }
    /**
     * Registers the headline, media and call-to-action views with the ad view and fills them from
     * the ad, then attaches the ad once the views are bound.
     */
    private fun populateNativeAdView(nativeContentAd: NativeAd, adView: NativeAdView) {

        adView.headlineView = adView.findViewById(R.id.contentad_headline)

        adView.mediaView = adView.findViewById(R.id.contentad_image)
        adView.callToActionView = adView.findViewById(R.id.contentad_call_to_action)


        (adView.headlineView as TextView).text = nativeContentAd.headline
        adView.mediaView.setMediaContent(nativeContentAd.getMediaContent())

        // A missing call to action hides the button with INVISIBLE, which keeps its space in the
        // layout.
        if (nativeContentAd.callToAction == null) {
            adView.callToActionView.visibility = View.INVISIBLE
        } else {
            adView.callToActionView.visibility = View.VISIBLE
            (adView.callToActionView as Button).text = nativeContentAd.callToAction
        }


        // Assign native ad object to the native view.

        adView.setNativeAd(nativeContentAd)
    }
}

/*
 * Shows the user's favourite recipes in a grid. It first chooses a light or dark theme from the
 * saved selection and the system night mode, then inflates the layout and wires up the toolbar,
 * the bottom navigation and the grid. When the user is not premium, it loads one native ad into a
 * frame, and it logs a screen event to analytics. The list itself is not filled in onCreate:
 * onResume calls loadContent each time the screen comes to the front, which reads the favourites
 * from DatabaseHandler and shows the empty-state texts when there are none.
 */
package com.welsabex.meatrecipes

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.analytics.FirebaseAnalytics

class FavoritesActivity : AppCompatActivity() {
    lateinit var db: DatabaseHandler
    /**
     * 1 means the dark style was chosen and 0 the light one. It is set in the theme switch and
     * read once, just before setContentView.
     */
    var themeflag=0
    lateinit var tv1:TextView
    lateinit var tv2:TextView
    lateinit var appBar: AppBarLayout
    lateinit var toolbar: Toolbar
    lateinit var bottomNavigationView: BottomNavigationView
    lateinit var adapter: RecyclerFavoritesGridAdapter
    private lateinit var gridLayoutManager: GridLayoutManager
    lateinit var favoritelist: RecyclerView
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val pref: SharedPreferences = getSharedPreferences("pref", Context.MODE_PRIVATE)
        val selectedtheme = pref.getInt("theme_selection", 0)
        val premiumflag = pref.getInt("premiumuser", 0)
        val prefdel = this.getSharedPreferences("pref", Context.MODE_PRIVATE)
        val editor = prefdel.edit()
        // Selection 0 follows the system, 1 forces light and 2 forces dark. For example, selection
        // 0 on a device in night mode stores DarkTheme under "theme" and sets themeflag to 1. A
        // selection outside 0..2 matches no branch, so themeflag stays 0 and the light theme is
        // used.
        when (selectedtheme) {
            0 -> {
                when(resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK){
                    Configuration.UI_MODE_NIGHT_YES -> {
                        editor.putInt("theme", R.style.DarkTheme)
                        // commit writes the preference synchronously, so the stored style is in
                        // place before this method goes on.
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

        // The theme must be applied before setContentView, or the inflated views would not pick up
        // its attributes.
        if (themeflag==1){
            setTheme(R.style.DarkTheme)
        }else{
            setTheme(R.style.AppTheme)
        }
        setContentView(R.layout.activity_favorites)
        db = DatabaseHandler(this)
        appBar = findViewById(R.id.appBar)
        toolbar = findViewById(R.id.toolbar)

       setSupportActionBar(toolbar)
       supportActionBar?.setDisplayHomeAsUpEnabled(true)
       toolbar.title = getString(R.string.favourites)
        tv1= findViewById(R.id.tv1)
        tv2= findViewById(R.id.tv2)
        bottomNavigationView = findViewById(R.id.nav_view)
        // The favourites tab is selected before the listener is attached, so this call does not
        // trigger any navigation.
        bottomNavigationView.selectedItemId = R.id.favorites
        bottomNavigationView.setOnItemSelectedListener { item->
            when(item.itemId){
                R.id.home->{
                    // REORDER_TO_FRONT brings an existing HomeActivity forward instead of creating
                    // another one. finishAffinity then finishes this activity and the ones below
                    // it that share its affinity.
                    val i = Intent(this, HomeActivity::class.java)
                    i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    startActivity(i)
                    finishAffinity()
                }
                R.id.recipe_finder->{
                    startActivity(Intent(this, RecipeStoreActivity::class.java))
                }
                R.id.shopping_list-> {startActivity(Intent(this, ShoppinglistActivity::class.java))}
                R.id.videos->{startActivity(Intent(this, VideosActivity::class.java))}

            }
            // Returning true for every item, including unhandled ones, lets the tapped item show
            // as selected.
            true
        }
          favoritelist = findViewById(R.id.favoritelist)
        // The column count comes from an integer resource, so different screen configurations can
        // use different numbers of columns.
        gridLayoutManager = GridLayoutManager(
            this, resources.getInteger(R.integer.grid_screen_size_finder)
        )

        favoritelist.layoutManager  = gridLayoutManager

        val adLayout = findViewById<FrameLayout>(R.id.ad_frame)
        // A premiumuser value of 0 means the user gets ads. Any other value hides the ad frame and
        // sends no request.
        if(premiumflag==0) {

            val builder = AdLoader.Builder(this, getString(R.string.native_ad_unit_content))

                .forNativeAd { unifiedNativeAd ->
                    adLayout.visibility = View.VISIBLE
                    // The ad view is inflated only once an ad arrives. The frame is cleared before
                    // adding it, so at most one ad is shown.
                    val adView = layoutInflater.inflate(R.layout.nativead_detail2, null) as NativeAdView
                    populateNativeAdView(unifiedNativeAd, adView)
                    adLayout.removeAllViews()
                    adLayout.addView(adView)
                }
                .build()

            val termsflag = pref.getInt("termsaccept", 0)
            // Request non-personalized ads when the user chose that option
            if (termsflag == 2) {
                val extras = Bundle()
                extras.putString("npa", "1")
                builder.loadAd(AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter::class.java, extras).build())
            } else {
                builder.loadAd(AdRequest.Builder().build())
            }
        }else{
            adLayout.visibility = View.GONE

        }

        // Analytics errors are swallowed so they cannot stop the screen from opening. The event
        // name is the appname string followed by "_Favorites_Activity".
        try {
            val firebaseAnalytics = FirebaseAnalytics.getInstance(this)
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "FavoritesActivity")
            firebaseAnalytics.logEvent(getString(R.string.appname) + "_Favorites_" + "Activity", bundle)
        }catch(e:Exception){}
    }

    /**
     * Builds a new adapter on every call. A positive count loads all favourite recipes and hides
     * the empty-state texts; a count of zero shows those texts over an empty grid.
     */
    public fun loadContent(){
      val count = db.getAllFavoritesCount()
        if(count>0){
                    tv1.visibility = View.GONE
                    tv2.visibility = View.GONE
      adapter = RecyclerFavoritesGridAdapter(this,this, db.getAllFavoriteRecipes())
      favoritelist.adapter = adapter

        }else{
            // An empty adapter still replaces the old one, so items removed since the last visit
            // do not linger in the grid.
            val arrayList = ArrayList<RecipeData>()
            adapter = RecyclerFavoritesGridAdapter(this,this, arrayList)
            favoritelist.adapter = adapter
            tv1.visibility = View.VISIBLE
            tv2.visibility = View.VISIBLE
        }

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId){
            android.R.id.home->{
                // The toolbar's up arrow behaves like the back button.
                onBackPressed()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        loadContent()
        // Re-checks the favourites item so it stays highlighted when the user returns to this
        // screen.
        bottomNavigationView.menu.findItem(R.id.favorites).setChecked(true)
    }

    /**
     * Registers the headline, media and call-to-action views with the NativeAdView, fills them
     * from the ad, and binds the ad last, once its asset views are set.
     */
    private fun populateNativeAdView(nativeContentAd: NativeAd, adView: NativeAdView) {

        adView.headlineView = adView.findViewById(R.id.contentad_headline)

        adView.mediaView = adView.findViewById(R.id.contentad_image)

        adView.callToActionView = adView.findViewById(R.id.contentad_call_to_action)

        (adView.headlineView as TextView).text = nativeContentAd.headline

        adView.mediaView.setMediaContent(nativeContentAd.mediaContent)

        // An ad without a call-to-action hides the button with INVISIBLE, so its space in the
        // layout is kept.
        if (nativeContentAd.callToAction == null) {
            adView.callToActionView.visibility = View.INVISIBLE
        } else {
            adView.callToActionView.visibility = View.VISIBLE
            (adView.callToActionView as Button).text = nativeContentAd.callToAction
        }


        adView.nativeAd = nativeContentAd

    }

}

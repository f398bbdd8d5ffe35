/*
 * Shows the user's bookmarked videos in a grid. onCreate picks a light or dark theme from the
 * stored preference and the system night mode, then inflates the layout and wires up the toolbar,
 * bottom navigation and video tab. Each onResume reloads the bookmarks from DatabaseHandler, shows
 * or hides the empty-state texts, and builds a fresh adapter. jsonProcess must run before
 * showResult, because showResult passes the list that jsonProcess just loaded to the new adapter.
 */
package com.welsabex.meatrecipes

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.analytics.FirebaseAnalytics

class VideosBookmarkedActivity : AppCompatActivity() {
    lateinit var appBar: AppBarLayout
    lateinit var db: DatabaseHandler
    lateinit var videotabCardview: CardView
    lateinit var toolbar: Toolbar
    lateinit var bookmarktabCardview: CardView
    lateinit var recyclervideos: RecyclerView
    lateinit var tv1: TextView
    lateinit var tv2: TextView
    private lateinit var adapter: RecyclerVideoAdapter
    /**
     * 1 means the dark theme and 0 the light theme; only the theme step in onCreate sets it.
     */
    var themeflag = 0
    var itemVideoDataList: ArrayList<ItemVideoData> = ArrayList<ItemVideoData>()
    /**
     * Stays empty in this class and is only passed as the adapter's fourth argument.
     */
    var emptyitemVideoDataList: ArrayList<ItemVideoData> = ArrayList<ItemVideoData>()
    lateinit var bottomNavigationView: BottomNavigationView
    private lateinit var gridLayoutManager: GridLayoutManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //----setting up theme
        val pref = getSharedPreferences("pref", Context.MODE_PRIVATE)
        // 0 follows the system night mode, 1 forces light and 2 forces dark; any other value
        // matches no branch, so themeflag stays 0, AppTheme is used and nothing is written to
        // "theme".
        var theme_selection = pref.getInt("theme_selection", 0)
        val premiumuser = pref.getInt("premiumuser", 0)
        val editor = getSharedPreferences("pref", Context.MODE_PRIVATE).edit()
        when (theme_selection) {
            0 -> {
                when (this.resources.configuration.uiMode.and(Configuration.UI_MODE_NIGHT_MASK)) {
                    Configuration.UI_MODE_NIGHT_YES -> {
                        editor.putInt("theme", R.style.DarkTheme)
                        // commit writes synchronously, so "theme" already holds the chosen style
                        // before the activity goes on.
                        editor.commit()
                        themeflag = 1
                    }
                    Configuration.UI_MODE_NIGHT_NO -> {
                        editor.putInt("theme", R.style.AppTheme)
                        editor.commit()
                        themeflag = 0
                    }
                    Configuration.UI_MODE_NIGHT_UNDEFINED -> {
                        //default light theme
                        editor.putInt("theme", R.style.AppTheme)
                        editor.commit()
                        themeflag = 0
                    }
                }
            }
            1 -> {
                //light theme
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

        // setTheme has to run before setContentView, or the inflated views would not pick up the
        // chosen theme.
        if (themeflag == 1) {
            setTheme(R.style.DarkTheme)
        } else {
            setTheme(R.style.AppTheme)
        }
        //----end setup theme
        //layout
        setContentView(R.layout.activity_videos_bookmarked)

        db = DatabaseHandler(this)
        //-----initialize the layouts
        appBar = findViewById(R.id.appBar)
        toolbar = findViewById(R.id.toolbar)
        videotabCardview = findViewById(R.id.videotabCardview)
        bookmarktabCardview = findViewById(R.id.bookmarktabCarview)
        recyclervideos = findViewById(R.id.recyclervideos)
        tv1 = findViewById(R.id.tv1)
        tv2 = findViewById(R.id.tv2)

        //--------setup the toolbar

        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
        toolbar.setTitle(getString(R.string.bookmarks))

        //-----------initialize the bottom navigation bar------------------------------------------
        bottomNavigationView = findViewById(R.id.nav_view)


        // This is set before the listener is attached, so marking the videos item does not trigger
        // its branch, which would finish this activity.
        bottomNavigationView.selectedItemId = R.id.videos
        bottomNavigationView.setOnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.favorites -> {
                    val hometointent = Intent(this, FavoritesActivity::class.java)
                    startActivity(hometointent)
                    true
                }

                R.id.home -> {
                    val hometointent = Intent(this, HomeActivity::class.java)
                    // REORDER_TO_FRONT brings an existing HomeActivity forward instead of stacking
                    // a new one; finishAffinity then closes this activity and those below it in
                    // the task that share its affinity.
                    hometointent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    startActivity(hometointent)
                    finishAffinity()
                    true
                }
                // Selecting the videos item leaves this screen and goes back to the previous one,
                // the same as tapping the video tab card.
                R.id.videos -> {
                    finish()
                    true
                }
                R.id.shopping_list -> {
                    val homentonav = Intent(this, ShoppinglistActivity::class.java)
                    startActivity(homentonav)
                    true
                }
                R.id.recipe_finder -> {
                    val homentonav = Intent(this, RecipeStoreActivity::class.java)
                    startActivity(homentonav)
                    true
                }

                else -> true
            }
        }

        //-----navigation bar setup ends--------------------------

        // video tab initialize

        videotabCardview.setOnClickListener {
            finish()
        }

        //-----display the data----------------
        gridLayoutManager = GridLayoutManager(this, resources.getInteger(R.integer.grid_screen_size_finder))
        recyclervideos.layoutManager = gridLayoutManager

        //--------Analytics Events
        try {
            val firebaseAnalytics = FirebaseAnalytics.getInstance(this)
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "VideosBookmarkedActivity")
            firebaseAnalytics.logEvent("${getString(R.string.appname)}_Videos_Bookmarked_Activity", bundle)
        }catch (e:Exception){

        }
    }

    //load the bookmarked videos and show the empty-state texts when there are none
    private fun jsonProcess() {
        // Replaces the list reference with a new list read from the database on each call, so
        // bookmarks changed on other screens show up after returning here.
        itemVideoDataList = db.getAllVideoBookmarks()

        // For example, with zero bookmarks both tv1 and tv2 become visible, while three bookmarks
        // hide both.
        if (itemVideoDataList.size > 0) {
            tv1.visibility = View.GONE
            tv2.visibility = View.GONE
        } else {
            tv1.visibility = View.VISIBLE
            tv2.visibility = View.VISIBLE
        }
    }

    fun showResult() {
        //----setup the recycle view
        adapter = RecyclerVideoAdapter(this, this, itemVideoDataList, emptyitemVideoDataList)
        recyclervideos.adapter = adapter
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar's up arrow acts like the back button; the call still falls through to
            // super afterwards.
            android.R.id.home -> onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        jsonProcess()
        showResult()
        // Re-checks the videos item on resume, since tapping another item before leaving could
        // have left that item shown as checked.
        bottomNavigationView.menu.findItem(R.id.videos).isChecked = true
    }
}

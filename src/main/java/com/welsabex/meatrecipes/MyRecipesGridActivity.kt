/*
 * Shows, as a grid, the recipes the server returns for the email saved in shared preferences.
 * onCreate picks a light or dark theme from preferences and the system night mode, inflates the
 * layout, then calls loadFromServer. loadFromServer fetches the text on the IO dispatcher and
 * hands the pending result to MyRecipesGridLoadFromServer on the main thread. That helper calls
 * jsonProcess to fill itemMyRecipesGridDataList and then showResult to bind it, so those two must
 * run in that order. The floating button leaves this screen for AddMyRecipeActivity.
 */
package com.welsabex.meatrecipes

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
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

class MyRecipesGridActivity : AppCompatActivity() {

    lateinit var appBar: AppBarLayout
    lateinit var toolbar: Toolbar
    /**
     * 0 means the light AppTheme and 1 the DarkTheme; the theme helpers in onCreate set it before
     * setTheme reads it.
     */
    var themeflag = 0
    /**
     * Public so MyRecipesGridLoadFromServer can hide it once data arrives; it stays visible when
     * loading fails.
     */
    lateinit var progressBar: LinearProgressIndicator
    lateinit var buttonFloat: FloatingActionButton
    /**
     * tv1 and tv2 are shown only when the list is empty, as decided in showResult.
     */
    lateinit var tv1: TextView
    lateinit var tv2: TextView
    lateinit var myrecipeslist: RecyclerView
    /**
     * Filled by jsonProcess and read by showResult; it is never cleared, so a second jsonProcess
     * call appends to earlier items.
     */
    var itemMyRecipesGridDataList = ArrayList<ItemMyRecipesGridData>()
    private lateinit var adapter: RecyclerMyRecipesGridAdapter
    private lateinit var gridLayoutManager: GridLayoutManager

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        val themepreferences = getSharedPreferences("pref", MODE_PRIVATE)
        // 0 follows the system night mode, 1 forces light and 2 forces dark; any other value
        // leaves themeflag at 0 and the stored theme untouched.
        val themestatus = themepreferences.getInt("theme_selection", 0)
        val premiumpreferences = getSharedPreferences("pref", MODE_PRIVATE)
        premiumpreferences.getInt("premiumuser", 0)

        val emailpreferences = getSharedPreferences("pref", MODE_PRIVATE)
        // A missing email becomes an empty string, which is still sent as an empty query value.
        val email = emailpreferences.getString("email", "")
        val myrecipeslistimagesthemepreferences = getSharedPreferences("pref", MODE_PRIVATE)
        val myrecipeslistimagesthemeeditor = myrecipeslistimagesthemepreferences.edit()
        // UNDEFINED or NO map to light and YES maps to dark; the chosen style id is also stored
        // under "theme".
        fun selectdefaulttheme() {
            when (resources.configuration.uiMode
                    and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_UNDEFINED, Configuration.UI_MODE_NIGHT_NO -> {
                    // Day mode
                    myrecipeslistimagesthemeeditor.putInt("theme", R.style.AppTheme)
                    myrecipeslistimagesthemeeditor.commit()
                    themeflag = 0
                }
                Configuration.UI_MODE_NIGHT_YES -> {
                    // Night mode
                    myrecipeslistimagesthemeeditor.putInt("theme", R.style.DarkTheme)
                    myrecipeslistimagesthemeeditor.commit()
                    themeflag = 1
                }
            }
        }

        fun selectlighttheme() {
            myrecipeslistimagesthemeeditor.putInt("theme", R.style.AppTheme)
            myrecipeslistimagesthemeeditor.commit()
            themeflag = 0
        }

        fun selectdarktheme() {
            myrecipeslistimagesthemeeditor.putInt("theme", R.style.DarkTheme)
            myrecipeslistimagesthemeeditor.commit()
            themeflag = 1
        }

        fun thememodeselect() {
            if (themestatus == 0) {
                selectdefaulttheme()
            } else if (themestatus == 1) {
                selectlighttheme()
            } else if (themestatus == 2) {
                selectdarktheme()
            }
        }
        thememodeselect()
        // setTheme must run before setContentView so the inflated views use the chosen style.
        if (themeflag == 1) {
            setTheme(R.style.DarkTheme)
        } else {
            setTheme(R.style.AppTheme)
        }

        setContentView(R.layout.activity_my_recipes_grid)

        appBar = findViewById(R.id.appBar)
        toolbar = findViewById(R.id.toolbar)
        progressBar = findViewById(R.id.progressBar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.title = getString(R.string.my_recipes)

        buttonFloat = findViewById(R.id.buttonFloat)
        tv1 = findViewById(R.id.tv1)
        tv2 = findViewById(R.id.tv2)
        myrecipeslist = findViewById(R.id.myrecipeslist)
        // The span count comes from an integer resource, so it can differ between screen-size
        // resource qualifiers.
        gridLayoutManager = GridLayoutManager(this, resources.getInteger(R.integer.grid_screen_size_finder))
        myrecipeslist.layoutManager = gridLayoutManager
        progressBar.visibility = View.VISIBLE

        // The email is URL-encoded as UTF-8 so characters such as @ or + reach the script intact
        // in the query string.
        loadFromServer("https://203.0.113.10/~appserver/" + getString(R.string.hbrecipes2) + "/commoncodes/myrecipes2.php?email=" + URLEncoder.encode(email.orEmpty(), "UTF-8"))

        // finish() comes first, so this grid is not left on the back stack under the add screen.
        buttonFloat.setOnClickListener {
            finish()
            val addmyrecipeintent = Intent(this, AddMyRecipeActivity::class.java)
            startActivity(addmyrecipeintent)
        }
        // obtain the Firebase Analytics instance
        try {
            // Any exception from analytics is swallowed so that logging cannot stop the screen
            // from opening.
            val firebaseAnalytics = FirebaseAnalytics.getInstance(this)
            val bundle = Bundle()
            bundle.putString("screen_class", "MyRecipesGridActivity")
            firebaseAnalytics.logEvent(getString(R.string.appname) + "_MyRecipes_Grid_Activity", bundle)
        } catch (e: Exception) {
        }

    }

    /**
     * A malformed address yields a null URL, so the fetch returns null and the loader shows the
     * connection error dialog. async starts the download on the IO dispatcher and launch awaits it
     * on Main. Both belong to lifecycleScope and are cancelled when the activity is destroyed.
     */
    fun loadFromServer (urlarg: String) {
        val url = try{
            URL(urlarg)
        } catch (e: MalformedURLException){
            null
        }
        val result = lifecycleScope.async(Dispatchers.IO){
            MyRecipesGridLoadFromServerResult(url)()
        }
        lifecycleScope.launch(Dispatchers.Main){
            MyRecipesGridLoadFromServer(result, this@MyRecipesGridActivity)()
        }

    }

    /**
     * Expects an object whose data member is an array of objects with string id, source and
     * qsource. A missing key or a non-string value throws, is caught and ends parsing, keeping the
     * items added so far.
     */
    fun jsonProcess (data: String) {
        try {
            val readObject = JSONObject(data)
            val dataarray = readObject["data"] as JSONArray
            var i = 0

            while (i < dataarray.length() - 1) {
                val o = dataarray[i] as JSONObject
                val id = o["id"] as String
                val source = o["source"] as String
                val qsource = o["qsource"] as String
                itemMyRecipesGridDataList.add(ItemMyRecipesGridData(id, source, qsource))
                i++
            }

        } catch (e: Exception) {
        }

    }

    /**
     * Builds a new adapter over the shared list on each call; with an empty list it shows the tv1
     * and tv2 messages as well.
     */
    fun showResult() {
        if (itemMyRecipesGridDataList.size > 0) {
            tv1.visibility = View.GONE
            tv2.visibility = View.GONE
        } else {
            tv1.visibility = View.VISIBLE
            tv2.visibility = View.VISIBLE
        }
        adapter = RecyclerMyRecipesGridAdapter(this, this, itemMyRecipesGridDataList)
        myrecipeslist.adapter = adapter
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // onBackPressed runs, and the call still falls through to super, whose result is
            // returned.
            android.R.id.home -> onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

}

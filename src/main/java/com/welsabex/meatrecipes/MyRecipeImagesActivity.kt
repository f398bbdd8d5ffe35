/*
 * Lists the recipe images a server returns for the email stored in preferences, shows them in a
 * grid and can ask the server to delete one. onCreate applies a theme from saved settings, builds
 * the views and calls loadFromServer. The reply is parsed by jsonProcess into
 * itemMyRecipeImagesDataList, which showResult hands to a new RecyclerMyRecipeImagesAdapter.
 * deleteMyRecipeImage builds a delete request for deleteFromServer, which restarts the activity on
 * success so the list is fetched again. Network reads run on the IO dispatcher in lifecycleScope,
 * and replies are handled on the main thread.
 */
package com.welsabex.meatrecipes

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.MenuItem
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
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

class MyRecipeImagesActivity : AppCompatActivity() {
    private lateinit var gridLayoutManager: GridLayoutManager
    private lateinit var adapter: RecyclerMyRecipeImagesAdapter
    lateinit var progressBar : ProgressBar
    /**
     * Only jsonProcess adds to this list and it is never cleared, so each activity instance shows
     * the result of one fetch; reloads happen by restarting the activity.
     */
    var itemMyRecipeImagesDataList = ArrayList<ItemMyRecipeImagesData>()
    lateinit var myrecipeimages : RecyclerView
    lateinit var tv1 : TextView
    lateinit var tv2 : TextView
    lateinit var toolbar : Toolbar
    lateinit var appBar : AppBarLayout
    /**
     * 1 means the dark style was chosen and 0 the light one; onCreate sets it before calling
     * setTheme.
     */
    var themeflag = 0
    lateinit var email: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val sharedPreferences = getSharedPreferences("pref", MODE_PRIVATE)
        val themeselected = sharedPreferences.getInt("theme_selection", 0)
        val premiumUserFlag = sharedPreferences.getInt("premiumuser", 0)
        // The string template always yields a non-null String: a null from getString would become
        // the text "null".
        email = "${sharedPreferences.getString("email", "")}"

        val editor = getSharedPreferences("pref", Context.MODE_PRIVATE).edit()
        // theme_selection 0 follows the system night mode, 1 forces the light style and 2 the dark
        // one. Any other value writes nothing and leaves themeflag at 0. commit writes the chosen
        // style to "theme" synchronously.
        when(themeselected) {
            0 -> {
                when (resources.configuration.uiMode.and(Configuration.UI_MODE_NIGHT_MASK)) {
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
            1-> {
                editor.putInt("theme", R.style.AppTheme)
                editor.commit()
                themeflag = 0
            }
            2-> {
                editor.putInt("theme", R.style.DarkTheme)
                editor.commit()
                themeflag = 1
            }
        }

        // setTheme must run before setContentView, or the inflated views would not use the chosen
        // style.
        if(themeflag == 1)
            setTheme(R.style.DarkTheme)
        else
            setTheme(R.style.AppTheme)

        setContentView(R.layout.activity_my_recipe_images)

        appBar=findViewById(R.id.appBar)
        toolbar=findViewById(R.id.toolbar)
        progressBar = findViewById(R.id.progressBar)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.title = getString(R.string.myrecipeimages)

        tv1 = findViewById(R.id.tv1)
        tv2 = findViewById(R.id.tv2)
        myrecipeimages = findViewById(R.id.myrecipeimages)
        // The column count comes from an integer resource, so it can differ between resource
        // configurations.
        gridLayoutManager = GridLayoutManager(
            this@MyRecipeImagesActivity,
            resources.getInteger(R.integer.grid_screen_size_finder)
        )
        myrecipeimages.layoutManager = gridLayoutManager

        progressBar.isVisible = true
        // The email is URL-encoded so characters such as '@' or '+' reach the server as one query
        // value.
        val urlarg = "https://203.0.113.10/~appuser/recipesvideos/recipeimages2.php?usermail=" +
                URLEncoder.encode(email, "UTF-8")
        loadFromServer(urlarg)

        /*
     * Firebase Analytics
     */
        try {
            val mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "MyRecipeImagesActivity")
            mFirebaseAnalytics.logEvent(getString(R.string.appname) + "_MyRecipe_Images_Activity", bundle)
        }catch(e:Exception){}

    }

    fun loadFromServer(urlarg: String){
        // A malformed URL becomes null; the async block then skips readText and yields null.
        val urlToConnect: URL? = try {
            URL(urlarg)
        }catch(ex: MalformedURLException){
            null
        }

        // If an IOException is caught, the block yields Unit rather than response text. Its string
        // form then lacks the "data" key, so loadFromServer shows the error dialog.
        val myTask = lifecycleScope.async(Dispatchers.IO) {
            try {
                urlToConnect?.readText()
            } catch (e: IOException) {

            }
        }
        lifecycleScope.launch(Dispatchers.Main) {
            val respText = "${myTask.await()}"

            // The reply is only checked for the quoted text "data", not parsed. On failure the
            // progress bar stays visible, and Retry finishes this activity and starts a fresh one.
            if(!respText.contains("\"data\"")){
                val alertDialogBuilder = android.app.AlertDialog.Builder(this@MyRecipeImagesActivity)
                alertDialogBuilder.setMessage(getString(R.string.connection_error))
                alertDialogBuilder.setPositiveButton(getString(R.string.retry)
                ) { _, i ->
                    finish()
                    startActivity(Intent(this@MyRecipeImagesActivity, MyRecipeImagesActivity::class.java))
                }
                alertDialogBuilder.show()
            }else {
                progressBar.isVisible = false
                jsonProcess(respText)
                showResult()
            }
        }
    }

    fun jsonProcess(data : String){
        try {
            val wholeobject = JSONObject( data )
            // The casts throw if "data" is not an array or a field is not a string. The catch then
            // ends parsing silently and keeps any items already added.
            val jsonarray = wholeobject.get("data") as JSONArray
            for(i in 0 until jsonarray.length()-1){

                val jsonobj = jsonarray.get(i) as JSONObject
                val id = jsonobj.get("id") as String
                val recipeid = jsonobj.get("recipeid") as String
                val image = jsonobj.get("imageurl") as String
                val status = jsonobj.get("imagestatus") as String
                itemMyRecipeImagesDataList.add(ItemMyRecipeImagesData(id, recipeid, image, status))
            }
        }catch (e: Exception){

        }
    }

    /**
     * tv1 and tv2 are visible only when the list is empty, for example after a failed parse. A new
     * adapter is built on each call.
     */
    fun showResult(){
        if(itemMyRecipeImagesDataList.size>0){
            tv1.isVisible = false
            tv2.isVisible = false
        }else{
            tv1.isVisible = true
            tv2.isVisible = true
        }
        adapter = RecyclerMyRecipeImagesAdapter(this@MyRecipeImagesActivity, this, itemMyRecipeImagesDataList)
        myrecipeimages.adapter = adapter
    }

    fun deleteMyRecipeImage(id: String){
        progressBar.isVisible = true
        // Both the email and the image id are URL-encoded, so an id containing '&' cannot add
        // extra query parameters.
        val urlarg = "https://203.0.113.10/~appuser/recipesvideos/imagedelete.php?usermail=" +
                URLEncoder.encode(email, "UTF-8") + "&id=" + URLEncoder.encode(id, "UTF-8")
        deleteFromServer(urlarg)
    }

    fun deleteFromServer(urlarg : String){
        val urlToConnect: URL? = try {
            URL(urlarg)
        }catch(ex: MalformedURLException){
            null
        }

        val myTask = lifecycleScope.async(Dispatchers.IO) {
            try {
                urlToConnect?.readText()
            } catch (e: IOException) {
            }
        }
        lifecycleScope.launch(Dispatchers.Main) {
            val respText = "${myTask.await()}"
            // Success is judged by the substring "success" in the reply. The activity restarts so
            // onCreate fetches the list again. Otherwise a toast is shown and the grid stays
            // unchanged.
            if (respText.contains("success")) {
                progressBar.isVisible = false
                finish()
                startActivity(Intent(this@MyRecipeImagesActivity, MyRecipeImagesActivity::class.java))
            } else {
                progressBar.isVisible = false
                Toast.makeText(
                    this@MyRecipeImagesActivity,
                    getString(R.string.something_went_wrong), Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow, enabled in onCreate, is handled as a back press, and super is
        // still called afterwards.
        if (item.itemId == android.R.id.home){
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }
}

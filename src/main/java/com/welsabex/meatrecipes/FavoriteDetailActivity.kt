/*
 * Shows one saved favorite recipe. The recipe's fields arrive as intent extras in onCreate, which
 * also applies the light or dark theme and binds the views. Every onResume calls contentLoader,
 * which splits the HTML-like ingredient, direction and nutrition strings on "<br>" into lists.
 * Those lists fill the screen and feed the share, print, nutrition and unit-chart actions.
 * Removing the favorite deletes the database row, sends an HTTP POST and closes the screen.
 * Printing is open only to premium users: it builds an HTML page off the main thread, loads it
 * into a WebView and starts a print job when the page finishes loading.
 */
package com.welsabex.meatrecipes

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Bundle
import android.print.PrintAttributes
import android.print.PrintManager
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.google.android.material.appbar.AppBarLayout
import com.google.firebase.analytics.FirebaseAnalytics

import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FavoriteDetailActivity : AppCompatActivity() {
    /**
     * Holds 0 for the light style and 1 for the dark one; it is set from the theme preference
     * before setTheme is called.
     */
    var themeflag = 0
    private lateinit var duration: String
    private lateinit var ingredients: String
    private lateinit var directions: String
    private lateinit var recipename: String
    private lateinit var id: String
    private lateinit var imageurl: String
    private lateinit var servings: String
    private lateinit var calories: String
    private lateinit var pageTitle: String
    private lateinit var nutritionalfacts: String

    var mWebView: WebView? = null
    /**
     * Read from the "premiumuser" preference in onCreate; 0 sends the print button to
     * PurchaseActivity instead of printing.
     */
    var premiumuser = 0
    lateinit var db: DatabaseHandler
    lateinit var appBar: AppBarLayout
    lateinit var toolbar: Toolbar
    lateinit var detailcontentRelativelayout: RelativeLayout
    lateinit var recipeImageview: ImageView
    lateinit var recipenameTextview: TextView
    lateinit var durationTextview: TextView
    lateinit var nutrifactsLinearlayout: LinearLayout
    lateinit var calorytext: TextView
    lateinit var sertext: TextView
    lateinit var sharerecipeLinearlayout: LinearLayout
    lateinit var unitchartLinearlayout: LinearLayout
    lateinit var printLinearlayout: LinearLayout
    lateinit var ingredientcount: TextView
    lateinit var ingredientlist: RecyclerView
    lateinit var directioncount: TextView
    lateinit var directionsTextview: TextView
    lateinit var favoriteImageview: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val sharedPreferences: SharedPreferences =
            getSharedPreferences("pref", MODE_PRIVATE)
        // 0 follows the system night mode, 1 forces light and 2 forces dark; any other value
        // writes nothing and leaves themeflag at 0.
        val themeSelection = sharedPreferences.getInt("theme_selection", 0)
        premiumuser = sharedPreferences.getInt("premiumuser", 0)
        // commit() writes synchronously, so the "theme" value is already stored when this method
        // goes on.
        val editor = getSharedPreferences("pref", MODE_PRIVATE).edit()
        when (themeSelection) {
            0 -> when (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_NO -> {
                    editor.putInt("theme", R.style.AppTheme)
                    editor.commit()
                    themeflag = 0 //0:primary
                }
                Configuration.UI_MODE_NIGHT_YES -> {
                    editor.putInt("theme", R.style.DarkTheme)
                    editor.commit()
                    themeflag = 1 //1:Dark
                }
                Configuration.UI_MODE_NIGHT_UNDEFINED -> {
                    editor.putInt("theme", R.style.AppTheme)
                    editor.commit()
                    themeflag = 0 //0:primary
                }
            }
            1 -> {
                editor.putInt("theme", R.style.AppTheme)
                editor.commit()
                themeflag = 0 //0:primary
            }
            2 -> {
                editor.putInt("theme", R.style.DarkTheme)
                editor.commit()
                themeflag = 1 //1:Dark
            }
        }
        // setTheme has to run before setContentView, or the inflated views would not get the
        // chosen style.
        if (themeflag == 1) {
            setTheme(R.style.DarkTheme)
        } else {
            setTheme(R.style.AppTheme)
        }
        setContentView(R.layout.activity_favorite_detail)



        db = DatabaseHandler(this)
        appBar = findViewById(R.id.appBar)
        toolbar = findViewById(R.id.toolbar)
        detailcontentRelativelayout = findViewById(R.id.detailcontentRelativelayout)
        recipeImageview = findViewById(R.id.recipeImageview)
        recipenameTextview = findViewById(R.id.recipenameTextview)
        durationTextview = findViewById(R.id.durationTextview)
        nutrifactsLinearlayout = findViewById(R.id.nutrifactsLinearlayout)
        calorytext = findViewById(R.id.calorytext)
        sertext = findViewById(R.id.sertext)
        sharerecipeLinearlayout = findViewById(R.id.sharerecipeLinearlayout)
        unitchartLinearlayout = findViewById(R.id.unitchartLinearlayout)
        printLinearlayout = findViewById(R.id.printLinearlayout)
        ingredientcount = findViewById(R.id.ingredientcount)
        ingredientlist = findViewById(R.id.ingredientlist)
        directioncount = findViewById(R.id.directioncount)
        directionsTextview = findViewById(R.id.directionsTextview)
        favoriteImageview = findViewById(R.id.favoriteImageview)

        setSupportActionBar(toolbar)


        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)


        // A missing string extra comes back as null, and Kotlin's toString() turns that into the
        // text "null"; the id is read as an Int with default 0 and kept as a String.
        id = intent.getIntExtra("id", 0).toString()
        recipename = intent.getStringExtra("recipename").toString()
        imageurl = intent.getStringExtra("imageurl").toString()
        duration = intent.getStringExtra("duration").toString()
        ingredients = intent.getStringExtra("ingredients").toString()
        directions = intent.getStringExtra("directions").toString()
        servings = intent.getStringExtra("servings").toString()
        calories = intent.getStringExtra("calory").toString()
        nutritionalfacts = intent.getStringExtra("nutfacts").toString()
        pageTitle = intent.getStringExtra("pageTitle").toString()

        toolbar.title = pageTitle



        // Glide loads the image from the URL asynchronously and center-crops it into the header
        // image.
        Glide.with(this).load(imageurl).centerCrop().into(recipeImageview)

        // Any exception from analytics is caught here, so logging cannot stop the screen from
        // opening.
        try{
            val firebaseAnalytics = FirebaseAnalytics.getInstance(this)
            val bundle = Bundle()
            bundle.putString("screen_class", "FavoriteDetailActivity")
            firebaseAnalytics.logEvent(
                getString(R.string.appname) + "_Favorite_Detail_Activity",
                bundle
            )
        }catch(ex:Exception)
        {

        }

    }


    /**
     * Runs on every onResume, so the texts, lists, counts and click listeners are rebuilt each
     * time the screen returns to the foreground; the lateinit fields must already hold the extras
     * set in onCreate.
     */
    fun contentLoader() {
        val htmlcontentcleaner: HtmlContentCleaner = HtmlContentCleaner()
        val displayRecipeName = htmlcontentcleaner.htmlcontentclearer(recipename)
        recipenameTextview.text = displayRecipeName
        durationTextview.text = htmlcontentcleaner.htmlcontentclearer(duration)
        sertext.text = htmlcontentcleaner.htmlcontentclearer(servings)
        calorytext.text = htmlcontentcleaner.htmlcontentclearer(calories)

        // Make sure the text starts with a 5-char "<br> " marker, which is then cut off
        var rawdirections: String = htmlcontentcleaner.htmlcontentclearer(directions)
        // Example: "Mix.<br>Bake." starts with "Mix.<", which has no "<br>", so it becomes "<br>
        // Mix.<br>Bake."; "\n\n" paragraph breaks are turned into "<br>" only on this branch.
        if (!rawdirections.substring(0, 5).contains("<br>")) {
            rawdirections = "<br> $rawdirections"
                .replace("\n\n".toRegex(), "<br>")
        }

        // Cutting the first five characters removes the marker, so "<br> Mix.<br>Bake." becomes
        // "Mix.<br>Bake." and splits into the two steps "Mix." and "Bake.".
        var rawdirectionslist: String = rawdirections.substring(5)
        // A single step with no separator gets a trailing "<br>", so split still yields the step
        // plus an empty last entry, which is removed below.
        if (!rawdirectionslist.contains("<br>")) {
            rawdirectionslist = "$rawdirectionslist<br>"
        }
        val directionslist: ArrayList<String> =
            ArrayList(rawdirectionslist.split("<br>".toRegex()))
        // The text often ends in "<br>", which leaves a blank last entry; removing it keeps the
        // step count right.
        if (directionslist.get(directionslist.size - 1).isBlank()) {
            directionslist.removeAt(directionslist.size - 1)
        }
        // Only the displayed text turns each break form into a blank line; directionslist, used
        // for counting, sharing and printing, keeps the split pieces.
        var directionstext =
            rawdirectionslist
                .replace("\\.r<br> ".toRegex(), ".\n\n")
                .replace("<br> ".toRegex(), "\n\n")
                .replace("<br>".toRegex(), "\n\n")
                .replace("<br >".toRegex(), "\n\n")
                .replace("<BR>".toRegex(), "\n\n")
                .replace("<BR >".toRegex(), "\n\n")
        directionsTextview.text = directionstext

        var rawingredients: String = htmlcontentcleaner.htmlcontentclearer(ingredients)
        if (!rawingredients.substring(0, 5).contains("<br>")) {
            rawingredients = "<br> $rawingredients"
        }
        // The trailing space lets a final "<br> " match too. Example: "1 lb beef<br> salt" becomes
        // "1 lb beef<br>salt ", which splits into "1 lb beef" and "salt ".
        var rawingredientslist: String =
            "${rawingredients.substring(5)} "
                .replace("<br> ".toRegex(), "<br>")


        // A lone ingredient such as "beef " becomes "beef <br>", which splits into "beef " and "",
        // and the blank entry is then dropped.
        if (!rawingredientslist.contains("<br>")) {
            rawingredientslist = "$rawingredientslist<br>"
        }


        val ingredientslist: ArrayList<String> =
            ArrayList(rawingredientslist.split("<br>".toRegex()))
        if (ingredientslist.get(ingredientslist.size - 1).isBlank()) {
            ingredientslist.removeAt(ingredientslist.size - 1)
        }


        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = RecyclerView.VERTICAL
        ingredientlist.layoutManager = layoutManager


        // The adapter gets the activity twice, the recipe id and the cleaned name along with the
        // ingredient lines, one row per entry.
        val adapter = RecyclerDetailIngredientAdapter(this, this, id, displayRecipeName, ingredientslist)
        ingredientlist.adapter = adapter



        // Shows the count above its label, e.g. three ingredients give "3" on one line and the
        // items string on the next.
        ingredientcount.text = ingredientslist.size.toString() +
                "\n" +
                getString(R.string.items)
        directioncount.text = directionslist.size.toString() +
                "\n" +
                getString(R.string.steps)

        // The nutrition string is split without cleaning; nutritionalInfoDialog reads its first
        // eight entries in order.
        val nutrifactslist: ArrayList<String> = ArrayList(nutritionalfacts.split("<br>".toRegex()))



        nutrifactsLinearlayout.setOnClickListener(View.OnClickListener { v ->
            nutritionalInfoDialog(nutrifactslist)
        })

        // The shared text is the name, an underlined Ingredients heading, each ingredient followed
        // by a blank line, then Directions in the same layout, and finally a link line built from
        // string resources.
        var sharetext: String =
            "$displayRecipeName\n" +
                    "\n" +
                    "\n" +
                    getString(R.string.ingredients) +
                    "\n" +
                    "__________" +
                    "\n" +
                    "\n"
        for (w in ingredientslist) {
            sharetext = "$sharetext$w\n\n"
        }
        sharetext =
            "$sharetext\n" +
                    getString(R.string.directions) +
                    "\n" +
                    "__________" +
                    "\n" +
                    "\n"
        for (c in directionslist) {
            sharetext = "$sharetext$c\n\n"
        }
        sharetext =
            "$sharetext\n" +
                    getString(R.string.find_more) +
                    " : https://play.google.com/store/apps/developer?id=" +
                    getString(R.string.console)

        // ACTION_SEND with a chooser lets the user pick any app that accepts plain text.
        sharerecipeLinearlayout.setOnClickListener(View.OnClickListener { v ->
            val sendIntent = Intent()
            sendIntent.action = Intent.ACTION_SEND
            sendIntent.putExtra(Intent.EXTRA_TEXT, sharetext)
            sendIntent.type = "text/plain"
            startActivity(Intent.createChooser(sendIntent, null))
        })

        unitchartLinearlayout.setOnClickListener(View.OnClickListener { v ->
            unitchartDialog()
        })


        // premiumuser is read once in onCreate, so a purchase takes effect here only after the
        // activity is created again.
        printLinearlayout.setOnClickListener(View.OnClickListener { v ->

            if(premiumuser==0){

                val intent = Intent(this, PurchaseActivity::class.java)
                startActivity(intent)
                Toast.makeText(this, getString(R.string.purchase_to_use), Toast.LENGTH_SHORT).show()

            }else{
                doWebViewPrint(
                    displayRecipeName,
                    imageurl,
                    ingredientslist,
                    directionslist
                );
            }
        })

        // Every resume resets the icon to the favorite state, since this screen is only for saved
        // recipes.
        favoriteImageview.setImageResource(R.drawable.favrg)
        // Removing a favorite swaps the icon, deletes the row by the numeric id parsed back from
        // its String form, sends the server request and closes the screen.
        favoriteImageview.setOnClickListener(View.OnClickListener { v ->
            favoriteImageview.setImageResource(R.drawable.favr)
            db.deleteFavoriteRecipe(id.toInt())
            requestServer("http://203.0.113.10/~recipehost/${getString(R.string.hbrecipes2)}/commoncodes/favoriteminus.php?recipeid=${id}")

            finish()

        })

    }

    /**
     * Shows the unit chart layout as a plain AlertDialog with no buttons; it closes the usual way,
     * by tapping outside or pressing back.
     */
    fun unitchartDialog() {
        val dialogBuilder = AlertDialog.Builder(this)
        val inflater = LayoutInflater.from(this)
        val dialogView: View = inflater.inflate(R.layout.dialogbox_unitchart, null)
        dialogBuilder.setView(dialogView)
        val alertDialog = dialogBuilder.create()
        alertDialog.show()


    }

    /**
     * The list must hold at least eight entries; entry 0 goes to titem1, entry 1 to titem2, and so
     * on up to entry 7 in titem8.
     */
    fun nutritionalInfoDialog(nutrifactsDataList: ArrayList<String>) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialogbox_nutri_info)
        val titem1: TextView = dialog.findViewById(R.id.titem1)
        val titem2: TextView = dialog.findViewById(R.id.titem2)
        val titem3: TextView = dialog.findViewById(R.id.titem3)
        val titem4: TextView = dialog.findViewById(R.id.titem4)
        val titem5: TextView = dialog.findViewById(R.id.titem5)
        val titem6: TextView = dialog.findViewById(R.id.titem6)
        val titem7: TextView = dialog.findViewById(R.id.titem7)
        val titem8: TextView = dialog.findViewById(R.id.titem8)

        titem1.setText(nutrifactsDataList.get(0))
        titem2.setText(nutrifactsDataList.get(1))
        titem3.setText(nutrifactsDataList.get(2))
        titem4.setText(nutrifactsDataList.get(3))
        titem5.setText(nutrifactsDataList.get(4))
        titem6.setText(nutrifactsDataList.get(5))
        titem7.setText(nutrifactsDataList.get(6))
        titem8.setText(nutrifactsDataList.get(7))



        dialog.show()
    }


    //Request to Server
    fun requestServer(urlarg: String){

        // A malformed address gives a null URL rather than an exception at this point.
        val url: URL? = try {
            URL(urlarg)
        } catch (e: MalformedURLException) {
            null
        }
        // On the IO dispatcher it sends a POST and returns the response class, e.g. 200 gives 2
        // and 404 gives 4; an IOException returns 500.
        val deferredObject = lifecycleScope.async(Dispatchers.IO) {
            var responseCode = 0
            try {
                val httpURLConnection = url!!.openConnection() as HttpURLConnection
                httpURLConnection.requestMethod = "POST"
                responseCode = httpURLConnection.responseCode
                httpURLConnection.disconnect()
            } catch (e: IOException) {
                return@async 500
            }
            responseCode / 100
        }
        // Both coroutines run in lifecycleScope, so they are cancelled when the activity is
        // destroyed.
        lifecycleScope.launch(Dispatchers.Main) { deferredObject.await() }

    }







    /**
     * The HTML is built from the already split lists, so each ingredient and each step becomes its
     * own paragraph under a heading.
     */
    private fun doWebViewPrint(
        recipename: String, imageurl: String,
        ingredientsDataList: ArrayList<String>,
        directionsDataList: ArrayList<String>
    ) {
        val webView = WebView(this)
        // Returning false lets the WebView load URLs itself instead of handing them to another
        // app.
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                return false
            }

            // The print job is created only once the page has fully loaded, so the content is
            // complete when the print adapter reads it.
            override fun onPageFinished(view: WebView, url: String) {
                createWebPrintJob(view)
                mWebView = null
            }
        }
        var htmlDocument = ""
        // The HTML string is built on an IO thread, and loading it then switches back to Main,
        // because WebView calls must run on the main thread.
        GlobalScope.launch(Dispatchers.IO) {
            htmlDocument = "<html><body><h1>$recipename</h1>" +
                    "<img src=\"$imageurl\" width=\"100%\"/>" +
                    "<h2>" + getString(R.string.ingredients) + "</h2>"
            for (ingredient in ingredientsDataList) {
                htmlDocument += "<p>$ingredient</p>"
            }
            htmlDocument += "<h2>" + getString(R.string.directions) + "</h2>"
            for (direction in directionsDataList) {
                htmlDocument += "<p>$direction</p>"
            }
            htmlDocument += "</body></html>"
            withContext(Dispatchers.Main) {
                webView.loadDataWithBaseURL(null, htmlDocument, "text/HTML", "UTF-8", null)
                // Keep a reference until the page has finished loading
                mWebView = webView
            }
        }
    }


    /**
     * The job name joins the app name, an underscore, the current time in milliseconds and ".pdf",
     * so each job gets a distinct name; the print attributes are left at their defaults.
     */
    private fun createWebPrintJob(webView: WebView) {
        val printManager = this
            .getSystemService(PRINT_SERVICE) as PrintManager
        val jobName = getString(R.string.app_name) + "_" + System.currentTimeMillis() + ".pdf"
        val printAdapter = webView.createPrintDocumentAdapter(jobName)

        printManager.print(jobName, printAdapter, PrintAttributes.Builder().build())
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow acts like back, and the super call still runs for every item.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Building the content here instead of in onCreate refreshes the screen every time the
     * activity returns to the foreground.
     */
    override fun onResume() {
        super.onResume()
        contentLoader()

    }

}

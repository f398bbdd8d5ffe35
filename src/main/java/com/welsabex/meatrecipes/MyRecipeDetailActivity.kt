/*
 * Shows one user-submitted recipe fetched from a server and lets the user favorite, share, print,
 * report, edit or delete it. onCreate picks the theme, binds the views, reads the intent extras
 * and starts loadFromServer. The response is parsed by jsonProcess into private string fields, and
 * showResult then renders them and wires every action that needs the loaded data. Network work
 * goes through the same shape in loadFromServer, loadDeleteFromServer and requestServer: an
 * IO-dispatcher async fetch awaited by a Main-dispatcher coroutine in lifecycleScope. Closing the
 * screen through Up or Back returns to MyRecipesGridActivity unless the screen was opened from the
 * home page.
 */
package com.welsabex.meatrecipes

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.print.PrintAttributes
import android.print.PrintManager
import android.provider.Settings
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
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
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics

import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.net.URLEncoder

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Every recipe data field is lateinit and assigned only inside jsonProcess, so showResult and the
 * favorite handler must run after a successful parse; reading one earlier throws
 * UninitializedPropertyAccessException.
 */
class MyRecipeDetailActivity : AppCompatActivity() {

    lateinit var parentLayout: View
    lateinit var appBar: AppBarLayout
    lateinit var toolbar: Toolbar
    lateinit var progressBar: LinearProgressIndicator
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
    /**
     * Intent extras are kept in fields because recipetimeout passes them again when it restarts
     * this activity.
     */
    lateinit var urlString: String
    lateinit var pageTitle : String
    lateinit var id: String
    lateinit var frompage: String
    /**
     * 1 when the dark theme was chosen in onCreate, 0 for the light theme.
     */
    var themeflag: Int = 0
    lateinit var db : DatabaseHandler
    private lateinit var recipename: String
    private lateinit var imageurl: String
    private lateinit var calories: String
    private lateinit var nutritionalfacts: String
    private lateinit var ingredients: String
    private lateinit var directions: String
    private lateinit var duration: String
    private lateinit var servings: String
    private lateinit var favcount : String
    private lateinit var recipeviews : String
    private lateinit var lang : String
    /**
     * Read from preferences in onCreate; 0 sends the print action to PurchaseActivity instead of
     * printing.
     */
    var premiumuser = 0
    lateinit var recipeedit: Button
    lateinit var recipedelete: Button
    lateinit var reportproblemText: TextView
    lateinit var favoriteImageview: ImageView
    lateinit var statusboardLinearlayout: LinearLayout
    lateinit var recipeviewsTextview: TextView
    lateinit var recipefavoritesTextview: TextView
    /**
     * Holds the print WebView from the moment its HTML is loaded until onPageFinished clears it.
     */
    var mWebView: WebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        // Both preference handles refer to the same "pref" file, so the theme written below is
        // stored alongside the settings read here.
        val prefs = getSharedPreferences("pref", Context.MODE_PRIVATE)
        // Restore preferences
        val themeid = prefs.getInt("theme_selection", 0)
        premiumuser = prefs.getInt("premiumuser", 0)
        lang = prefs.getString("lang", "").toString()
        val email = prefs.getString("email", "").toString()

        val pref = getSharedPreferences("pref", Context.MODE_PRIVATE)
        val edit = pref.edit()
        // theme_selection 0 follows the system night mode, 1 forces light and 2 forces dark. Any
        // other value matches no branch, writes no "theme" entry and leaves themeflag at 0, so the
        // light theme is used. commit writes synchronously, so the stored value is in place before
        // this method continues.
        when (themeid) {
            0 -> {
                // Default mode
                when(resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                    Configuration.UI_MODE_NIGHT_YES -> {
                        // Night mode is active, we're using dark theme
                        edit.putInt("theme", R.style.DarkTheme)
                        edit.commit()
                        themeflag = 1
                    }
                    Configuration.UI_MODE_NIGHT_NO -> {
                        // Night mode is not active, we're using the light theme
                        edit.putInt("theme", R.style.AppTheme)
                        edit.commit()
                        themeflag = 0
                    }
                    Configuration.UI_MODE_NIGHT_UNDEFINED -> {
                        // We don't know what mode we're in, assume light
                        edit.putInt("theme", R.style.AppTheme)
                        edit.commit()
                        themeflag = 0
                    }
                }
            }
            1 -> {
                // Light mode
                edit.putInt("theme", R.style.AppTheme)
                edit.commit()
                themeflag = 0
            }
            2 -> {
                // Dark mode
                edit.putInt("theme", R.style.DarkTheme)
                edit.commit()
                themeflag = 1
            }
        }

        // setTheme has to run before setContentView, otherwise the inflated views would not pick
        // up the chosen style.
        if(themeflag==1){
            setTheme(R.style.DarkTheme)
        }
        else{
            setTheme(R.style.AppTheme)
        }

        setContentView(R.layout.activity_my_recipe_detail)

        db = DatabaseHandler(this)

        // Find the parent layout by using the android.R.id.content id
        parentLayout = findViewById(android.R.id.content)
        appBar = findViewById(R.id.appBar)
        toolbar = findViewById(R.id.toolbar)
        progressBar = findViewById(R.id.progressBar)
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
        recipeedit = findViewById(R.id.recipeedit)
        recipedelete = findViewById(R.id.recipedelete)
        reportproblemText = findViewById(R.id.reportproblemText)
        favoriteImageview = findViewById(R.id.favoriteImageview)
        statusboardLinearlayout = findViewById(R.id.statusboardLinearlayout)
        recipeviewsTextview = findViewById(R.id.recipeviewsTextview)
        recipefavoritesTextview = findViewById(R.id.recipefavoritesTextview)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        //hide while loading
        detailcontentRelativelayout.visibility = View.GONE

        // A missing extra turns into the literal text "null" through toString, so frompage equals
        // "home" only when the caller passed exactly that value.
        urlString = intent.getStringExtra("url").toString()
        pageTitle = intent.getStringExtra("pageTitle").toString()
        id = intent.getStringExtra("id").toString()
        frompage = (intent.getStringExtra("frompage") as String?).toString()
        // Recipes reached from the home page can only be reported, not edited or deleted, and
        // their view and favorite counters are hidden.
        if(frompage=="home"){
            recipeedit.visibility = View.GONE
            recipedelete.visibility = View.GONE
            reportproblemText.visibility = View.VISIBLE
            statusboardLinearlayout.visibility = View.GONE
        }
        toolbar.title = pageTitle
        progressBar.visibility = View.VISIBLE
        loadFromServer(urlString)

        // The email is URL-encoded so characters such as '@' or '+' survive in the query string;
        // the outcome is handled in loadDeleteFromServer.
        recipedelete.setOnClickListener { view ->
            progressBar.visibility = View.VISIBLE
            //Update to server our deletion
            loadDeleteFromServer("https://203.0.113.10/~recipeapp/"+getString(R.string.hbrecipes2)+"/commoncodes/deleterecipe.php?id=$id&email="+URLEncoder.encode(email, "utf-8"))
        }

        // This screen is finished before the editor opens, so the editor receives only the recipe
        // id and the detail screen is not left on the back stack.
        recipeedit.setOnClickListener { view ->
            finish()
            val i2 = Intent(this, AddMyRecipeActivity::class.java)
            i2.putExtra("id", id)
            startActivity(i2)
        }

        // Obtain the FirebaseAnalytics instance.
        try {
            val firebaseAnalytics = FirebaseAnalytics.getInstance(this)
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "MyRecipeDetailActivity")
            firebaseAnalytics.logEvent(getString(R.string.appname) + "_MyRecipe_Detail_Activity", bundle)
        } catch (e: Exception) {

        }

        reportproblemText.setOnClickListener { view ->
            reportRecipe()
        }

        // The favorite icon is set from the local database before the server data arrives.
        // id.toInt() requires a numeric id extra; the "null" text produced by a missing extra
        // would throw NumberFormatException.
        val favVal = db.getFavoriteCount(id.toInt())
        //prepare ui favorite value
        if (favVal > 0) {
            favoriteImageview.setImageResource(R.drawable.favrg)
        }
        else{
            favoriteImageview.setImageResource(R.drawable.favr)
        }

    }

    /**
     * A malformed URL becomes null; the null then fails the HttpURLConnection cast inside the try,
     * so the response stays null and the user gets the retry dialog. Any I/O error ends the same
     * way.
     */
    fun loadFromServer(urlarg : String) {
        val url: URL? = try {
            URL(urlarg)
        } catch (e: MalformedURLException) {
            null
        }
        var dResponse: Deferred<String?> = lifecycleScope.async(Dispatchers.IO) {
            var response: String? = null
            try {
                val urlConnection: HttpURLConnection = url?.openConnection() as HttpURLConnection
                response = urlConnection.inputStream.bufferedReader().readText()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            response
        }
        // Runs on the main thread because the result updates views. The retry dialog appears when
        // the response is null or when its "status" field is not the string "true"; otherwise the
        // data is parsed and then shown, in that order.
        lifecycleScope.launch(Dispatchers.Main) {
            // Get the response from background thread.
            val response = dResponse.await()
            if (response == null) {
                progressBar.visibility = View.GONE
                recipetimeout()
            } else {
                val json = JSONObject(response)
                val status = json["status"] as String
                if (status == "true") {
                    progressBar.visibility = View.GONE
                    jsonProcess(response)
                    showResult()
                }
                else
                {
                    progressBar.visibility = View.GONE
                    recipetimeout()
                }
            }
        }
    }

    /**
     * Retry finishes this instance and starts a fresh one with the same url, id, pageTitle and
     * frompage extras, so the whole load runs again from onCreate. There is no cancel button.
     */
    fun recipetimeout() {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(getString(R.string.sorry) + " " + getString(R.string.request_timed_out))
        builder.setPositiveButton(getString(R.string.retry)) { _, _ ->
            finish()
            val i2 = Intent(this, MyRecipeDetailActivity::class.java)
            i2.putExtra("url", urlString)
            i2.putExtra("id", id)
            i2.putExtra("pageTitle", pageTitle)
            i2.putExtra("frompage", frompage)
            startActivity(i2)
        }
        builder.show()
    }

    /**
     * Same fetch pattern as loadFromServer, but the response is not parsed as JSON: the deletion
     * counts as successful only when the body contains the word "deleted".
     */
    fun loadDeleteFromServer(urlarg : String) {
        val url: URL? = try {
            URL(urlarg)
        } catch (e: MalformedURLException) {
            null
        }
        var dResponse: Deferred<String?> = lifecycleScope.async(Dispatchers.IO) {
            var response: String? = null
            try {
                val urlConnection: HttpURLConnection = url?.openConnection() as HttpURLConnection
                response = urlConnection.inputStream.bufferedReader().readText()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            response
        }
        lifecycleScope.launch(Dispatchers.Main) {
            // Get the response from background thread.
            val response = dResponse.await()
            if (response == null) {
                progressBar.visibility = View.GONE
                Snackbar.make(parentLayout, getString(R.string.sorry)+ " " + getString(R.string.request_timed_out), Snackbar.LENGTH_SHORT)
                    .show()
            } else if (!response.contains("deleted")) {
                progressBar.visibility = View.GONE
                Snackbar.make(parentLayout, getString(R.string.something_went_wrong), Snackbar.LENGTH_SHORT).show()
            } else {
                // On success the screen is closed and the user is sent to MyRecipesGridActivity.
                progressBar.visibility = View.GONE
                finish()
                Snackbar.make(parentLayout, getString(R.string.recipedelete), Snackbar.LENGTH_LONG)
                    .show()
                val i2 = Intent(this@MyRecipeDetailActivity, MyRecipesGridActivity::class.java)
                startActivity(i2)
            }
        }
    }


    /**
     * Reads the "data" array of the server response and copies string fields from its entries into
     * the recipe fields; "description" fills directions and "ingradiants" fills ingredients. Each
     * value is cast to String, so a missing key or a non-string value throws. Any exception is
     * swallowed, which leaves the remaining fields unassigned.
     */
    fun jsonProcess(data : String){
        try {
            val jsonObj = JSONObject(data)
            val dataarray = jsonObj["data"] as JSONArray
            var i=0
            val last = dataarray.length() - 1
            while (i < last) {
                val obj = dataarray[i] as JSONObject
                recipename = obj["name"] as String
                imageurl = obj["imageurl"] as String
                directions = obj["description"] as String
                ingredients = obj["ingradiants"] as String
                duration = obj["tduration"] as String
                servings = obj["servings"] as String
                calories = obj["calories"] as String
                nutritionalfacts = obj["nutritionalfacts"] as String
                favcount = obj["favcount"] as String
                recipeviews = obj["recipeviews"] as String

                i++
            }
        } catch (ee: Exception) {
        }
    }

    /**
     * Needs jsonProcess to have filled the recipe fields first. Every text passes through
     * HtmlContentCleaner before display. Directions and ingredients are split on "<br>" into lists
     * that drive the step and item counts, the ingredient adapter, the share text and the
     * printout.
     */
    fun showResult(){
        detailcontentRelativelayout.visibility = View.VISIBLE
        Glide.with(this).load(imageurl).centerCrop().into(recipeImageview)
        val hcc=HtmlContentCleaner()
        val recipenamev=hcc.htmlcontentclearer(recipename)
        val recipedurationv=hcc.htmlcontentclearer(duration)
        val recipeservingsv=hcc.htmlcontentclearer(servings)
        val recipecaloriesvv=hcc.htmlcontentclearer(calories)
        var recipestepsv=hcc.htmlcontentclearer(directions)
        // Appending a "<br>" when none exists lets the split below treat the whole text as one
        // step. Example: "Mix" becomes "Mix<br>", splits into ["Mix", ""], and the trailing blank
        // is removed, leaving one step.
        if(!recipestepsv.contains("<br>")){
            recipestepsv = "$recipestepsv<br>"
        }
        val recipeStepsArraylist = ArrayList(recipestepsv.split("<br>".toRegex()))
        // split always returns at least one element, so this index is valid. Only a single
        // trailing blank entry is dropped; an empty directions text still leaves one blank step,
        // giving a count of 1.
        if(recipeStepsArraylist[recipeStepsArraylist.count() - 1].trim().isBlank()){
            recipeStepsArraylist.removeAt(recipeStepsArraylist.count() - 1)
        }
        // The more specific pattern runs first so it can still match before the generic "<br> "
        // replacement consumes its "<br> " part. "<br> " is also replaced before "<br>" so the
        // space after the tag is removed instead of starting the next paragraph.
        recipestepsv =recipestepsv.replace("\\.r<br> ".toRegex(), ".\n\n");
        recipestepsv =recipestepsv.replace("<br> ", "\n\n");
        recipestepsv =recipestepsv.replace("<br>", "\n\n");
        recipestepsv =recipestepsv.replace("<br >", "\n\n");
        recipestepsv =recipestepsv.replace("<BR>", "\n\n");
        recipestepsv =recipestepsv.replace("<BR >", "\n\n");
        directionsTextview.text = recipestepsv

        val recipeingredientsv=hcc.htmlcontentclearer(ingredients)
        var recipeingredientsv2=recipeingredientsv
        // For languages other than "en" a trailing space is added. After the replace below, a text
        // ending in "<br>" keeps that ending, for example "a<br>b<br> " becomes "a<br>b<br>".
        if(lang!="en"){
            recipeingredientsv2 =recipeingredientsv2+" ";
        }
        // Collapsing "<br> " to "<br>" keeps items from starting with a space. Example: "2
        // eggs<br> salt" becomes "2 eggs<br>salt", which splits into two items.
        recipeingredientsv2 =recipeingredientsv2.replace("<br> ", "<br>");
        if(!recipeingredientsv2.contains("<br>")){
            recipeingredientsv2 = "$recipeingredientsv2<br>"
        }
        val recipeIngredientsArraylist = ArrayList(recipeingredientsv2.split("<br>".toRegex()))
        if(recipeIngredientsArraylist[recipeIngredientsArraylist.count() - 1].trim().isBlank()){
            recipeIngredientsArraylist.removeAt(recipeIngredientsArraylist.count() - 1)
        }

        recipenameTextview.text = recipenamev
        durationTextview.text = recipedurationv
        sertext.text = recipeservingsv
        calorytext.text = recipecaloriesvv


        val linearLayoutManager = LinearLayoutManager(this)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        ingredientlist.layoutManager = linearLayoutManager

        // This will pass the ArrayList to our Adapter
        val ingredientListAdapter =  RecyclerDetailIngredientAdapter(this,this,id,recipenamev, recipeIngredientsArraylist)

        // Setting the Adapter with the recyclerview
        ingredientlist.adapter = ingredientListAdapter

        // The counts come from the split lists after the trailing blank was removed, so
        // "a<br>b<br>" shows 2 items.
        ingredientcount.text = recipeIngredientsArraylist.count().toString()+"\n"+getString(R.string.items)
        directioncount.text = recipeStepsArraylist.count().toString()+"\n"+getString(R.string.steps)

        // Split on "<br>" without cleaning; nutritionalInfoDialog reads the first eight entries of
        // this list.
        val nutritionalinfos=java.util.ArrayList(nutritionalfacts.split("<br>".toRegex()))

        nutrifactsLinearlayout.setOnClickListener {
            nutritionalInfoDialog(nutritionalinfos)
        }
        // share with friends link
        var sharetext: String = ""
        sharetext += recipenamev+"\n\n\n"
        sharetext += getString(R.string.ingredients)+"\n__________\n\n"
        for (ing in recipeIngredientsArraylist)
        {
            sharetext += ing+"\n\n"
        }
        sharetext += "\n"+getString(R.string.directions)+"\n__________\n\n"
        for (step in recipeStepsArraylist)
        {
            sharetext += step+"\n\n"
        }
        sharetext += "\n"+getString(R.string.find_more)+" : "+"https://play.google.com/store/apps/developer?id="+getString(R.string.console)


        //share link
        sharerecipeLinearlayout.setOnClickListener { view ->

            val intent: Intent = Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(Intent.EXTRA_TEXT, sharetext)
                type = "text/plain"
            }

            startActivity(Intent.createChooser(intent, null))
        }

        //unit chart
        unitchartLinearlayout.setOnClickListener {
            unitchartDialog()
        }

        // The local database decides the toggle: a count above 0 means the recipe is already a
        // favorite, so it is removed, otherwise it is added. Each change is also sent to the
        // server through requestServer without waiting for the result.
        favoriteImageview.setOnClickListener(View.OnClickListener {
            val favVal = db.getFavoriteCount(id.toInt())
            //prepare ui favorite value
            if (favVal > 0) {
                favoriteImageview.setImageResource(R.drawable.favr)
                db.deleteFavoriteRecipe(id.toInt())
                //Update to server
                requestServer("http://203.0.113.10/~recipeapp/"+getString(R.string.hbrecipes2)+"/commoncodes/myrecipefavoriteminus.php?recipeid=$id")
                Snackbar.make(parentLayout, getString(R.string.favoriteremoved), Snackbar.LENGTH_SHORT)
                    .show()
            } else {
                favoriteImageview.setImageResource(R.drawable.favrg)
                // The full recipe is copied into the local favorites table, with ingredients
                // prefixed by "<br> " and directions wrapped in "<br> " and "<br>".
                db.addFavoriteRecipe(id.toInt(), recipename, imageurl, duration, "<br> "+ingredients, "<br> "+ directions+"<br>", servings, calories,nutritionalfacts)
                //Update to server
                val android_id = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID)
                requestServer("http://203.0.113.10/~recipeapp/"+getString(R.string.hbrecipes2)+"/commoncodes/myrecipefavoriteadd.php?recipeid=$id")
                Snackbar.make(parentLayout, getString(R.string.favoriteadded), Snackbar.LENGTH_SHORT)
                    .setAction(getString(R.string.favviewall)) {
                        startActivity(Intent(this, FavoritesActivity::class.java))
                    }.show()
            }
        })

        //print recipe
        printLinearlayout.setOnClickListener {
            // Printing is available only when premiumuser is not 0; anyone else is sent to
            // PurchaseActivity and shown a toast.
            if(premiumuser == 0){
                startActivity(Intent(this, PurchaseActivity::class.java))
                Toast.makeText(
                    this,
                    getString(R.string.purchase_to_use),
                    Toast.LENGTH_SHORT
                ).show()
            }
            else {
                doWebViewPrint(recipenamev, imageurl, recipeIngredientsArraylist, recipeStepsArraylist)
            }
        }

        // favcount and recipeviews are shown as the server sent them, followed by their labels.
        recipefavoritesTextview.text = favcount+" "+getString(R.string.favorited)
        recipeviewsTextview.text = recipeviews+" "+getString(R.string.views)


    }

    /**
     * Fills eight fixed rows of the dialog from entries 0 through 7 of the list, so the list needs
     * at least eight entries; fewer throws IndexOutOfBoundsException before the dialog is shown.
     */
    fun nutritionalInfoDialog(nutrifactsDataList : ArrayList<String>){
        val nutritionDialog = Dialog(this)
        nutritionDialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        nutritionDialog?.setContentView(R.layout.dialogbox_nutri_info)

        val titem1 = nutritionDialog?.findViewById(R.id.titem1) as TextView
        val titem2 = nutritionDialog?.findViewById(R.id.titem2) as TextView
        val titem3 = nutritionDialog?.findViewById(R.id.titem3) as TextView
        val titem4 = nutritionDialog?.findViewById(R.id.titem4) as TextView
        val titem5 = nutritionDialog?.findViewById(R.id.titem5) as TextView
        val titem6 = nutritionDialog?.findViewById(R.id.titem6) as TextView
        val titem7 = nutritionDialog?.findViewById(R.id.titem7) as TextView
        val titem8 = nutritionDialog?.findViewById(R.id.titem8) as TextView

        titem1.text = nutrifactsDataList[0]
        titem2.text = nutrifactsDataList[1]
        titem3.text = nutrifactsDataList[2]
        titem4.text = nutrifactsDataList[3]
        titem5.text = nutrifactsDataList[4]
        titem6.text = nutrifactsDataList[5]
        titem7.text = nutrifactsDataList[6]
        titem8.text = nutrifactsDataList[7]

        nutritionDialog?.show()
    }

    /**
     * Shows the static unit chart layout in an alert dialog with no buttons; no data from this
     * screen is used.
     */
    fun unitchartDialog() {
        val builder = AlertDialog.Builder(this)
        // Get the layout inflater
        val inflater = LayoutInflater.from(this)
        val dialogView = inflater.inflate(R.layout.dialogbox_unitchart, null)

        builder.setView(dialogView)
        builder.show()

    }

    /**
     * The report text is the checked radio button's label, a space and the typed feedback,
     * URL-encoded and sent with the recipe id. The cast assumes some radio button is checked.
     */
    fun reportRecipe() {
        //Alert dialog input message
        val inflater = LayoutInflater.from(this)
        val feedbackLayout = inflater.inflate(R.layout.dialogbox_report_recipe, null)
        val textInputEditText = feedbackLayout.findViewById<EditText>(R.id.feedback)
        val radioGroup = feedbackLayout.findViewById<View>(R.id.radioGroup1) as RadioGroup

        val dialog = AlertDialog.Builder(this)
        dialog.setView(feedbackLayout)
        dialog.setTitle(getString(R.string.report_a_problem))

        // Add the button
        dialog.setPositiveButton(R.string.report, DialogInterface.OnClickListener { dialog, which ->
            val selectedId = radioGroup.checkedRadioButtonId
            val radioButton = feedbackLayout.findViewById<View>(selectedId) as RadioButton
            var feedback = radioButton.text.toString()+" "+textInputEditText.text
            feedback = URLEncoder.encode(feedback, "utf-8")
            //Update reportbug
            requestServer("https://203.0.113.10/~recipeapp/recipes/reportbug.php?id=$id&msg=$feedback")
            Toast.makeText(this, "Details reported, we will look in to the issue soon. Thank you.", Toast.LENGTH_SHORT).show()
        })

        dialog.show()
    }

    /**
     * Fetches a URL on the IO dispatcher and awaits the body on the main thread without using it.
     * Errors are printed and otherwise ignored, so callers get no success or failure signal.
     */
    fun requestServer(urlarg : String) {
        val url: URL? = try {
            URL(urlarg)
        } catch (e: MalformedURLException) {
            null
        }
        var dResponse: Deferred<String?> = lifecycleScope.async(Dispatchers.IO) {
            var response: String? = null
            try {
                val urlConnection: HttpURLConnection = url?.openConnection() as HttpURLConnection
                response = urlConnection.inputStream.bufferedReader().readText()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            response
        }
        lifecycleScope.launch(Dispatchers.Main) {
            // Get the response from background thread.
            dResponse.await()
        }
    }

    /**
     * Builds the printable HTML on a background coroutine, loads it into an off-screen WebView on
     * the main thread, and starts the print job only when onPageFinished fires, because the page
     * must be rendered before it can be printed.
     */
    private fun doWebViewPrint(
        recipename: String,
        imageurl: String,
        ingredientsDataList: ArrayList<String>,
        directionsDataList: ArrayList<String>
    ) {
        val webView = WebView(this)
        // Returning false lets the WebView load any URL itself instead of handing it to another
        // app.
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                return false
            }

            override fun onPageFinished(view: WebView, url: String) {
                createWebPrintJob(view)
                // The WebView reference is released once the print job has been handed off.
                mWebView = null
            }
        }
        var printDoc = StringBuilder()
        // build book to print
        GlobalScope.launch(Dispatchers.IO) {
            var htmlDocument = StringBuilder()
            htmlDocument.append("<html><body>")
            htmlDocument.append("<br>")
            //image section
            htmlDocument.append("<div style='border-bottom: 1px solid #ff0000;padding-bottom:20px;'><img style='width: 500px;height: 300px;' src=$imageurl></div>")
            //title section
            htmlDocument.append("<b style='color: #00802b;padding-top:80px;font-size:60px;'>$recipename</b>")
            // ingredients section
            htmlDocument.append("<h1><b style='color: #ff0000;padding-top:80px;'>"+getString(R.string.ingredients)+"</b><br>__________</h1><br><br>")
            // Each ingredient and step becomes its own paragraph, in the same order as the lists
            // built in showResult.
            for (ing in ingredientsDataList) {
                htmlDocument.append("<p style='font-size: 26px;'>$ing</p><br><br>")
            }
            htmlDocument.append("<br>")
            // directions section
            htmlDocument.append("<h1><b style='color: #0040ff;padding-top:80px;'>"+getString(R.string.directions)+"</b><br>__________</h1><br><br>")
            for (step in directionsDataList) {
                htmlDocument.append("<p style='font-size: 26px;'>$step</p><br><br>")
            }
            htmlDocument.append("</body></html>")

            printDoc.append(htmlDocument)
            // WebView methods must be called on the main thread, so the load is switched there;
            // keeping the WebView in mWebView stops it being dropped before the page finishes.
            withContext(Dispatchers.Main) {
                webView.loadDataWithBaseURL(null, printDoc.toString(), "text/html", "UTF-8", null)
                mWebView = webView

            }
        }
    }

    /**
     * The job name joins the app name and the current time in milliseconds, so repeated prints get
     * different names. The print attributes are built with nothing set, leaving the choices to the
     * system print dialog.
     */
    private fun createWebPrintJob(webView: WebView) {
        // Get a print manager instance
        val printManager = getSystemService(Context.PRINT_SERVICE) as PrintManager
        // Get a print adapter instance
        val jobName = getString(R.string.app_name) + "_" + System.currentTimeMillis() + ".pdf"
        val printAdapter = webView.createPrintDocumentAdapter(jobName)
        // Create a print job with name and adapter instance
        val builder = PrintAttributes.Builder()
        val printAttrs = builder.build()
        printManager.print(jobName, printAdapter, printAttrs)
    }

    /**
     * Up closes this screen and, unless it was opened from the home page, opens
     * MyRecipesGridActivity; the super call still runs for every item.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Respond to the action bar's Up/Home button
        if(item.getItemId() == android.R.id.home) {
            finish()
            if (frompage != "home") {
                startActivity(Intent(this, MyRecipesGridActivity::class.java))
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Back follows the same rule as Up. super.onBackPressed is not called; finish handles closing
     * the screen.
     */
    override fun onBackPressed() {
        finish()
        if(frompage!="home"){
            startActivity(Intent(this, MyRecipesGridActivity::class.java))
        }
    }

}

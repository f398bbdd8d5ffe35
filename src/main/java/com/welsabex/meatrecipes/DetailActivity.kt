/*
 * Shows one recipe. onCreate reads the url, pageTitle, id and lang extras. If DatabaseHandler
 * holds a cached response for the url, it renders that at once, and it also asks the server
 * through loadFromServer every time. jsonProcess parses a response into the private recipe fields
 * and photoDataList, and showResult turns those fields into views, counts, share text and click
 * listeners, so jsonProcess must run first. Favorites are toggled locally and reported to the
 * server, sometimes after an interstitial ad, and printing renders through a WebView. Picked
 * photos go to Firebase Storage, and their download URL is then sent to the server.
 */
package com.welsabex.meatrecipes

import android.Manifest
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.os.Bundle
import android.print.PrintAttributes
import android.print.PrintManager
import android.provider.MediaStore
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
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.storage.FirebaseStorage

import java.io.ByteArrayOutputStream
import java.net.MalformedURLException
import java.net.URL
import java.net.URLEncoder
import java.util.Calendar
import java.util.UUID
import kotlin.math.abs

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

class DetailActivity : AppCompatActivity() {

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
    lateinit var reviewsLinearlayout: LinearLayout
    lateinit var uploadphotoLinearlayout: LinearLayout
    lateinit var ingredientcount: TextView
    lateinit var ingredientlist: RecyclerView
    lateinit var directioncount: TextView
    lateinit var directionsTextview: TextView
    lateinit var photoslist: RecyclerView
    lateinit var favoriteImageview: ImageView
    /**
     * Copied from intent extras in onCreate; a missing extra becomes the text "null" through
     * toString.
     */
    lateinit var urlString: String
    lateinit var pageTitle: String
    /**
     * Must hold a number, because onCreate and favoriteclick call id.toInt(), which throws
     * NumberFormatException otherwise.
     */
    lateinit var id: String
    lateinit var lang: String
    /**
     * Set to 1 when DarkTheme is applied and 0 when AppTheme is applied.
     */
    var themeflag: Int = 0
    /**
     * Read from "pref" in onCreate; 0 makes loadAd request ads and makes the print button open
     * PurchaseActivity instead of printing.
     */
    var premiumuser = 0
    /**
     * The value 2 makes loadAd send non-personalized ad requests.
     */
    var termsaccept = 0
    lateinit var db: DatabaseHandler
    /**
     * Assigned only by jsonProcess and read by showResult and favoriteclick; reading one before a
     * successful parse throws UninitializedPropertyAccessException.
     */
    private lateinit var recipename: String
    private lateinit var imageurl: String
    private lateinit var calories: String
    private lateinit var nutritionalfacts: String
    private lateinit var ingredients: String
    private lateinit var directions: String
    private lateinit var duration: String
    private lateinit var servings: String
    /**
     * jsonProcess clears and refills this same list instance, and showResult hands it to the
     * photos adapter.
     */
    var photoDataList: ArrayList<ItemPhotoData> = ArrayList()
    var mWebView: WebView? = null
    /**
     * Holds the last loaded interstitial. It is null until loading succeeds and after a load
     * fails, and the favorite button shows an ad only when it is non-null.
     */
    var mInterstitialAd: InterstitialAd? = null

    /**
     * Lets onActivityResult recognize the gallery picker's result among other results.
     */
    private val GALLERY_IMAGE_REQUEST = 1
    /**
     * Passed to PermissionUtils.requestPermission with the storage and camera permissions.
     */
    val CAMERA_PERMISSIONS_REQUEST = 2

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        // The "pref" file also holds the signed-in email that the photo upload checks and the ad
        // interval time used by the favorite button.
        val prefs = getSharedPreferences("pref", Context.MODE_PRIVATE)
        // Restore preferences
        val themeid = prefs.getInt("theme_selection", 0)
        premiumuser = prefs.getInt("premiumuser", 0)
        termsaccept = prefs.getInt("termsaccept", 0)

        val edit = prefs.edit()
        // A theme_selection of 0 follows the system night mode, 1 forces AppTheme and 2 forces
        // DarkTheme; the chosen style id is also stored under "theme". Any other value writes
        // nothing and leaves themeflag at 0, which gives AppTheme.
        when (themeid) {
            0 -> {
                when(resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                    Configuration.UI_MODE_NIGHT_YES -> {
                        edit.putInt("theme", R.style.DarkTheme)
                        edit.commit()
                        themeflag = 1
                    }
                    Configuration.UI_MODE_NIGHT_NO, Configuration.UI_MODE_NIGHT_UNDEFINED -> {
                        edit.putInt("theme", R.style.AppTheme)
                        edit.commit()
                        themeflag = 0
                    }
                }
            }
            1 -> {
                edit.putInt("theme", R.style.AppTheme)
                edit.commit()
                themeflag = 0
            }
            2 -> {
                edit.putInt("theme", R.style.DarkTheme)
                edit.commit()
                themeflag = 1
            }
        }

        // setTheme has to run before setContentView so the layout inflates with the chosen theme.
        if(themeflag==1){
            setTheme(R.style.DarkTheme)
        }
        else{
            setTheme(R.style.AppTheme)
        }

        setContentView(R.layout.activity_detail)

        db = DatabaseHandler(this)

        // This root content view is the anchor for the Snackbars in favoriteclick.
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
        reviewsLinearlayout = findViewById(R.id.reviewsLinearlayout)
        uploadphotoLinearlayout = findViewById(R.id.uploadphotoLinearlayout)
        ingredientcount = findViewById(R.id.ingredientcount)
        ingredientlist = findViewById(R.id.ingredientlist)
        directioncount = findViewById(R.id.directioncount)
        directionsTextview = findViewById(R.id.directionsTextview)
        photoslist = findViewById(R.id.photoslist)
        favoriteImageview = findViewById(R.id.favoriteImageview)

        setSupportActionBar(toolbar)
        // The Up arrow this enables is handled in onOptionsItemSelected.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        //hide while loading
        detailcontentRelativelayout.visibility = View.GONE

        urlString = intent.getStringExtra("url").toString()
        pageTitle = intent.getStringExtra("pageTitle").toString()
        id = intent.getStringExtra("id").toString()
        lang = intent.getStringExtra("lang").toString()
        toolbar.title = pageTitle

        // Offline copy first, then the server
        if (db.responseCountOfflinestore(urlString) > 0) {
            progressBar.visibility = View.GONE
            jsonProcess(db.getResponseOfflinestore(urlString))
            showResult()
        } else {
            progressBar.visibility = View.VISIBLE
        }
        // Runs whether or not a cached copy was shown.
        loadFromServer(urlString)
        loadAd()

        // Obtain the FirebaseAnalytics instance.
        try {
            // Any analytics failure is caught so the screen still opens.
            val firebaseAnalytics = FirebaseAnalytics.getInstance(this)
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "DetailActivity")
            firebaseAnalytics.logEvent(getString(R.string.appname) + "_Detail_Activity", bundle)
        } catch (e: Exception) {

        }

        // The icon shows whether this id is in the local favorites table; favrg and favr are the
        // two states that favoriteclick swaps.
        if (db.getFavoriteCount(id.toInt()) > 0) {
            favoriteImageview.setImageResource(R.drawable.favrg)
        }
        else{
            favoriteImageview.setImageResource(R.drawable.favr)
        }

        reviewsLinearlayout.setOnClickListener {
            val i2 = Intent(this, CommentsActivity::class.java)
            i2.putExtra("frompage", "reviews")
            i2.putExtra("recipeid", id)
            startActivity(i2)
        }

        // An empty stored email sends the user to UserProfileActivity to sign in, so only
        // signed-in users reach the picker.
        uploadphotoLinearlayout.setOnClickListener {
            val email = prefs.getString("email", "").toString()
            if (email == "") {
                Toast.makeText(this, getString(R.string.sign_in_first), Toast.LENGTH_SHORT).show()
                startActivity(Intent(this, UserProfileActivity::class.java))
            } else if (PermissionUtils.requestPermission(
                    this,
                    CAMERA_PERMISSIONS_REQUEST,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA)) {
                // The picker opens only when PermissionUtils.requestPermission returns true, and
                // its result comes back to onActivityResult with GALLERY_IMAGE_REQUEST.
                val intent = Intent()
                intent.type = "image/*"
                intent.action = Intent.ACTION_PICK
                startActivityForResult(Intent.createChooser(intent, getString(R.string.select_photo)), GALLERY_IMAGE_REQUEST)
            }
        }
    }

    /**
     * A malformed address becomes a null URL that is still passed to readServerResponse. The fetch
     * starts at once on the IO dispatcher, and a main-thread coroutine gives the Deferred and the
     * address to loadFromServerJob. Both coroutines belong to lifecycleScope and are cancelled
     * when the activity is destroyed.
     */
    fun loadFromServer(urlarg : String) {
        val url: URL? = try {
            URL(urlarg)
        } catch (e: MalformedURLException) {
            null
        }
        val result = lifecycleScope.async(Dispatchers.IO) {
            readServerResponse(url)
        }
        lifecycleScope.launch(Dispatchers.Main) {
            loadFromServerJob(this@DetailActivity, result, urlarg)
        }
    }

    /**
     * Expects an object with a "data" array of recipe objects and a "photos" array of objects with
     * imgurl and username. Both loops stop one short of the array length, so for data [recipe, {}]
     * only index 0 is read; when several entries are read, the fields keep the last one. A parse
     * or cast error is caught, so fields assigned before it keep their new values and the others
     * keep their old ones.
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
                i++
            }
            // Clearing first means a repeated parse does not duplicate photos.
            photoDataList.clear()
            val photos_array = jsonObj["photos"] as JSONArray
            var count2=0
            val photolength = photos_array.length() - 1
            while (count2 < photolength) {
                val photo = photos_array[count2] as JSONObject
                photoDataList.add(ItemPhotoData(photo["imgurl"] as String, photo["username"] as String))
                count2++
            }
        } catch (ee: Exception) {
        }
    }

    /**
     * Requires every recipe field to be set by jsonProcess. It reveals the content, fills the
     * views, and builds the ingredient and step lists that the adapters, counters, share text and
     * print job all use. It registers the click listeners anew each time, so a second call rebinds
     * them to the new data.
     */
    fun showResult(){
        detailcontentRelativelayout.visibility = View.VISIBLE
        Glide.with(this).load(imageurl).centerCrop().into(recipeImageview)
        val hcc=HtmlContentCleaner()
        val recipenamev=hcc.htmlcontentclearer(recipename)
        var recipestepsv=hcc.htmlcontentclearer(directions)
        // Appending <br> when none exists makes the split yield [text, ""], and the trailing blank
        // entry is then dropped, so one-paragraph directions count as one step. For example,
        // "Sear.<br>Roast<br>" splits to ["Sear.", "Roast", ""] and ends as 2 steps.
        if(!recipestepsv.contains("<br>")){
            recipestepsv = "$recipestepsv<br>"
        }
        val recipeStepsArraylist = ArrayList(recipestepsv.split("<br>".toRegex()))
        // split always returns at least one element, so the last index here is valid.
        if(recipeStepsArraylist[recipeStepsArraylist.count() - 1].trim().isBlank()){
            recipeStepsArraylist.removeAt(recipeStepsArraylist.count() - 1)
        }
        // The step list is taken before these replacements, and the text view shows the same
        // content with each <br> turned into a blank line.
        recipestepsv =recipestepsv.replace("\\.r<br> ".toRegex(), ".\n\n")
        recipestepsv =recipestepsv.replace("<br> ", "\n\n")
        recipestepsv =recipestepsv.replace("<br>", "\n\n")
        directionsTextview.text = recipestepsv

        var recipeingredientsv=hcc.htmlcontentclearer(ingredients)
        // non-English content gets a trailing space before splitting
        if(lang!="en"){
            recipeingredientsv =recipeingredientsv+" "
        }
        // Turning "<br> " into "<br>" keeps leading spaces off the items, so "beef<br> salt"
        // splits to ["beef", "salt"]. A non-English "beef<br>" becomes "beef<br> " and then
        // "beef<br>", and splits to ["beef", ""].
        recipeingredientsv =recipeingredientsv.replace("<br> ", "<br>")
        if(!recipeingredientsv.contains("<br>")){
            recipeingredientsv = "$recipeingredientsv<br>"
        }
        val recipeIngredientsArraylist = ArrayList(recipeingredientsv.split("<br>".toRegex()))
        // The trailing blank entry is dropped in the same way as for the steps.
        if(recipeIngredientsArraylist[recipeIngredientsArraylist.count() - 1].trim().isBlank()){
            recipeIngredientsArraylist.removeAt(recipeIngredientsArraylist.count() - 1)
        }

        recipenameTextview.text = recipenamev
        durationTextview.text = hcc.htmlcontentclearer(duration)
        sertext.text = hcc.htmlcontentclearer(servings)
        calorytext.text = hcc.htmlcontentclearer(calories)

        ingredientlist.layoutManager = LinearLayoutManager(this)
        ingredientlist.adapter = RecyclerDetailIngredientAdapter(this, this, id, recipenamev, recipeIngredientsArraylist)
        // The count and its label are shown on two lines, number first.
        ingredientcount.text = recipeIngredientsArraylist.count().toString()+"\n"+getString(R.string.items)
        directioncount.text = recipeStepsArraylist.count().toString()+"\n"+getString(R.string.steps)

        photoslist.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        photoslist.adapter = RecyclerDetailPhotosAdapter(this, this, photoDataList)

        // The dialog reads the first eight entries of this split.
        val nutritionalinfos=ArrayList(nutritionalfacts.split("<br>".toRegex()))
        nutrifactsLinearlayout.setOnClickListener {
            nutritionalInfoDialog(nutritionalinfos)
        }

        // share with friends link
        var sharetext: String = recipenamev+"\n\n\n"
        sharetext += getString(R.string.ingredients)+"\n__________\n\n"
        for (ing in recipeIngredientsArraylist) {
            sharetext += ing+"\n\n"
        }
        sharetext += "\n"+getString(R.string.directions)+"\n__________\n\n"
        for (step in recipeStepsArraylist) {
            sharetext += step+"\n\n"
        }
        // The share text ends with a link to the developer's store page, built from the console
        // string.
        sharetext += "\n"+getString(R.string.find_more)+" : "+"https://play.google.com/store/apps/developer?id="+getString(R.string.console)

        sharerecipeLinearlayout.setOnClickListener {
            // The listener captures sharetext as it was built during this call.
            val intent: Intent = Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(Intent.EXTRA_TEXT, sharetext)
                type = "text/plain"
            }
            startActivity(Intent.createChooser(intent, null))
        }

        unitchartLinearlayout.setOnClickListener {
            unitchartDialog()
        }

        favoriteImageview.setOnClickListener {
            // An ad shows only when one is loaded and more than 50000 ms have passed since the
            // stored adintervaltracker time. Because the difference goes through abs, a clock set
            // backwards also counts as elapsed. A tracker of 0 (never shown) always passes. When
            // the ad is shown, this listener does not call favoriteclick itself.
            if (mInterstitialAd != null) {
                val prefs = getSharedPreferences("pref", Context.MODE_PRIVATE)
                val currentSystemTimeMillis = Calendar.getInstance().timeInMillis
                if (abs(prefs.getLong("adintervaltracker", 0) - currentSystemTimeMillis) > 50000) {
                    // commit stores the time before the ad shows, so another tap within 50000 ms
                    // goes straight to favoriteclick.
                    prefs.edit().putLong("adintervaltracker", currentSystemTimeMillis).commit()
                    mInterstitialAd?.fullScreenContentCallback = InterstitialAdCallback(this)
                    mInterstitialAd?.show(this)
                } else {
                    favoriteclick()
                }
            } else {
                favoriteclick()
            }
        }

        //print recipe
        printLinearlayout.setOnClickListener {
            // A premiumuser of 0 opens PurchaseActivity; any other value prints.
            if(premiumuser == 0){
                startActivity(Intent(this, PurchaseActivity::class.java))
                Toast.makeText(this, getString(R.string.purchase_to_use), Toast.LENGTH_SHORT).show()
            }
            else {
                doWebViewPrint(recipenamev, recipeIngredientsArraylist, recipeStepsArraylist)
            }
        }
    }

    /**
     * Toggles the favorite based on whether the id is in the local table. Removing deletes the
     * row, while adding stores the current fields with ingredients prefixed by "<br> " and
     * directions wrapped in "<br> " and "<br>". In both cases the icon switches, a request tells
     * the server about the change, and a Snackbar confirms; the Snackbar after an add offers an
     * action that opens FavoritesActivity.
     */
    fun favoriteclick() {
        if (db.getFavoriteCount(id.toInt()) > 0) {
            favoriteImageview.setImageResource(R.drawable.favr)
            db.deleteFavoriteRecipe(id.toInt())
            //Update to server
            requestServer("http://203.0.113.10/~recipehost/"+getString(R.string.hbrecipes2)+"/commoncodes/favoriteminus.php?recipeid=$id")
            Snackbar.make(parentLayout, getString(R.string.favoriteremoved), Snackbar.LENGTH_SHORT)
                .show()
        } else {
            favoriteImageview.setImageResource(R.drawable.favrg)
            db.addFavoriteRecipe(id.toInt(), recipename, imageurl, duration, "<br> "+ingredients, "<br> "+ directions+"<br>", servings, calories,nutritionalfacts)
            //Update to server
            requestServer("http://203.0.113.10/~recipehost/"+getString(R.string.hbrecipes2)+"/commoncodes/favoriteadd.php?recipeid=$id")
            Snackbar.make(parentLayout, getString(R.string.favoriteadded), Snackbar.LENGTH_SHORT)
                .setAction(getString(R.string.favviewall)) {
                    startActivity(Intent(this, FavoritesActivity::class.java))
                }.show()
        }
    }

    /**
     * Works like loadFromServer: a malformed address becomes a null URL, fetchRequestResult runs
     * on IO, and awaitServerResponse waits for it on the main thread.
     */
    fun requestServer(urlarg : String) {
        val url: URL? = try {
            URL(urlarg)
        } catch (e: MalformedURLException) {
            null
        }
        val result = lifecycleScope.async(Dispatchers.IO) {
            fetchRequestResult(url)
        }
        lifecycleScope.launch(Dispatchers.Main) {
            awaitServerResponse(result)
        }
    }

    fun loadAd(){
        // Premium users load no ad, so mInterstitialAd stays null and the favorite button never
        // shows one.
        if(premiumuser==0) {
            var adRequest=AdRequest.Builder().build()
            if (termsaccept == 2) {
                // Non-personalized ads when the terms were declined
                val extras = Bundle()
                extras.putString("npa", "1")
                adRequest = AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter::class.java, extras).build()
            }
            // Each load result replaces mInterstitialAd, and a failure resets it to null.
            InterstitialAd.load(this, getString(R.string.full_ad_unit_id), adRequest, object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    mInterstitialAd = interstitialAd
                }
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    mInterstitialAd = null
                }
            })
        }
    }

    /**
     * Acts only on a successful gallery pick that carries data. The bitmap is re-encoded as JPEG
     * at quality 70 and stored under recipeimages/ as the recipe id followed directly by a random
     * UUID, so repeated uploads for one recipe get distinct names. The progress bar stays visible
     * until a failure hides it here or uploadImageToServer takes over.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == GALLERY_IMAGE_REQUEST && resultCode == RESULT_OK && data != null) {
            progressBar.visibility = View.VISIBLE
            val imageRef = FirebaseStorage.getInstance().reference.child("recipeimages/$id" + UUID.randomUUID() + ".jpg")
            try {
                // data.data!! throws when the pick carries no Uri, and the catch below turns that
                // into the same failure toast.
                val selectedImage = MediaStore.Images.Media.getBitmap(this.contentResolver, data.data!!)
                val baos = ByteArrayOutputStream()
                selectedImage.compress(Bitmap.CompressFormat.JPEG, 70, baos)
                val uploadTask = imageRef.putBytes(baos.toByteArray())

                // Rethrowing a failed upload's exception fails the chained task, so downloadUrl is
                // requested only after a successful upload, and the listener gets either the URL
                // or the error.
                uploadTask.continueWithTask { task ->
                    if (!task.isSuccessful) {
                        task.exception?.let {
                            throw it
                        }
                    }
                    imageRef.downloadUrl
                }.addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        uploadImageToServer(task.result.toString())
                    } else {
                        progressBar.visibility = View.GONE
                        Toast.makeText(this, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (ex: Exception) {
                progressBar.visibility = View.GONE
                Toast.makeText(this, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Sends the Storage download URL, the recipe id and the stored email as query parameters. The
     * URL and email are URL-encoded because they contain characters such as / : and @, while id is
     * inserted as is. The request runs through fetchUploadResult on IO and handleUploadImageResult
     * on the main thread.
     */
    fun uploadImageToServer(photourl: String) {
        val email = getSharedPreferences("pref", Context.MODE_PRIVATE).getString("email", "").toString()
        val url: URL? = try {
            URL("https://203.0.113.10/~appuser/recipesvideos/uploadimage.php?imageurl=" + URLEncoder.encode(photourl, "UTF-8") +
                    "&recipeid=" + id + "&usermail=" + URLEncoder.encode(email, "UTF-8"))
        } catch (e: MalformedURLException) {
            null
        }
        val result = lifecycleScope.async(Dispatchers.IO) {
            fetchUploadResult(url)
        }
        lifecycleScope.launch(Dispatchers.Main) {
            handleUploadImageResult(result)
        }
    }

    /**
     * Fills the titem1 to titem8 views in order from the list, so entry i goes to titem(i+1). The
     * list needs at least eight entries or indexing throws IndexOutOfBoundsException, and any
     * extra entries are ignored.
     */
    fun nutritionalInfoDialog(nutrifactsDataList : ArrayList<String>){
        val nutritionDialog = Dialog(this)
        nutritionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        nutritionDialog.setContentView(R.layout.dialogbox_nutri_info)
        val items = arrayOf(R.id.titem1, R.id.titem2, R.id.titem3, R.id.titem4, R.id.titem5, R.id.titem6, R.id.titem7, R.id.titem8)
        for (i in items.indices) {
            nutritionDialog.findViewById<TextView>(items[i]).text = nutrifactsDataList[i]
        }
        nutritionDialog.show()
    }

    /**
     * Shows the dialogbox_unitchart layout as it is, binding no data.
     */
    fun unitchartDialog() {
        val builder = AlertDialog.Builder(this)
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialogbox_unitchart, null)
        builder.setView(dialogView)
        builder.show()
    }

    /**
     * The WebView's client starts the print job once a page finishes loading. The page is loaded
     * by loadPrintImage, which runs on the IO dispatcher with the image url, both lists and the
     * name.
     */
    private fun doWebViewPrint(
        recipename: String,
        ingredientsDataList: ArrayList<String>,
        directionsDataList: ArrayList<String>
    ) {
        val webView = WebView(this)
        webView.webViewClient = object : WebViewClient() {
            // Returning false keeps any navigation inside this WebView.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                return false
            }

            override fun onPageFinished(view: WebView, url: String) {
                createWebPrintJob(view)
                mWebView = null
            }
        }
        lifecycleScope.launch(Dispatchers.IO) {
            loadPrintImage(webView, imageurl, ingredientsDataList, directionsDataList, recipename, this@DetailActivity)
        }
    }

    /**
     * The job name is the app name plus the current milliseconds and ".pdf", so each call gets its
     * own name; the default PrintAttributes leave the choices to the print dialog.
     */
    private fun createWebPrintJob(webView: WebView) {
        val printManager = getSystemService(Context.PRINT_SERVICE) as PrintManager
        val jobName = getString(R.string.app_name) + "_" + System.currentTimeMillis() + ".pdf"
        val printAdapter = webView.createPrintDocumentAdapter(jobName)
        printManager.print(jobName, printAdapter, PrintAttributes.Builder().build())
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Respond to the action bar's Up/Home button
        if(item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }
}

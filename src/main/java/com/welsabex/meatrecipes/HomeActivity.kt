/*
 * Builds the app's home screen. It picks and applies the light or dark theme, wires navigation,
 * shows at most one of the terms, rating or premium dialogs, and fills the category grid, banner
 * cards, recommended row and story circles from server JSON. Home data comes first from a copy
 * cached in DatabaseHandler, if one exists, and then from a background fetch that replaces the
 * lists, redraws the screen and refreshes the cache. jsonProcess fills the lists and showResult
 * binds them, and showResult then starts the story fetch that feeds jsonProcess2 and showResult2.
 * Most card and story taps first try an interstitial ad, rate-limited by a timestamp in the "pref"
 * preferences file, which also holds theme, premium, terms, rating, notification and story-seen
 * state.
 */
package com.welsabex.meatrecipes

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.method.LinkMovementMethod
import android.util.TypedValue
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.text.HtmlCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.bumptech.glide.Glide
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.ktx.messaging

import java.net.MalformedURLException
import java.net.URL
import java.util.Calendar

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

class HomeActivity : AppCompatActivity(), PurchasesUpdatedListener {

    //Home Page Ads
    var mInterstitialAd : InterstitialAd?=null

    //Major Variables
    lateinit var region:String
    /**
     * Device identifier read from Settings.Secure in onCreate before any URL is built. The home,
     * story and recommended-grid URLs all send it as the userid parameter.
     */
    lateinit var android_id :String
    /**
     * Premium flag where 0 means ads and upsell are shown and any other value hides the offer
     * button and skips ad loading. onCreate reads it from preferences, and jsonProcess reads it
     * again.
     */
    var premiumuser = 1
    /**
     * Rating-prompt counter read from "ratevar", default 1. Any non-zero value shows the rating
     * dialog; that dialog either increments it or sets it to 0 to stop prompting.
     */
    var ratevar=1
    /**
     * Used as an offline cache keyed by the full request URL, holding the last successful response
     * text for that URL.
     */
    lateinit var db : DatabaseHandler
    /**
     * Terms state: 0 means unanswered and the consent dialog is shown, 1 means agreed and 2 means
     * declined. loadAd asks for non-personalized ads when it is 2.
     */
    var termsaccept=0
    /**
     * Set to 1 when onCreate resolves the dark theme and to 0 otherwise. The story dialogs read it
     * to choose a black or a light full-screen dialog style.
     */
    var themeflag=0

    // Home Data Process Variables
    var itemHomeDataList :ArrayList<ItemHomeData> =ArrayList()
    /**
     * Recommended recipes for the horizontal row. Like the category list, it is cleared at the
     * start of each parse, so the network response replaces the cached one instead of adding to
     * it.
     */
    var itemHomePersonalList : ArrayList<ItemHomePersonal> = ArrayList()
    /**
     * Feed behind the story3 circle. The kitchen list below uses the same ItemHomeVideoFeed type
     * for story2, so both preview methods read identical fields.
     */
    var itemHomeVideoFeedList : ArrayList<ItemHomeVideoFeed> = ArrayList()
    var itemHomeKitchenStoriesList : ArrayList<ItemHomeVideoFeed> = ArrayList()
    /**
     * Photo stories behind story4. Each item carries the recipeid that the preview button uses to
     * open DetailActivity.
     */
    var itemHomeUserPhotosStoriesList : ArrayList<ItemHomePhotoFeed> = ArrayList()
    /**
     * Recipe stories behind story5. The first item's id is the value the seen marker for this
     * circle is compared against.
     */
    var itemHomeUserRecipesStoriesList : ArrayList<ItemHomeRecipeFeed> = ArrayList()
    /**
     * Banner card values taken from the first entry of the "banner" array. bannertitle is also the
     * page title that card0 passes to GridActivity.
     */
    var bannerimgurl :String =""
    var bannertitleid :String =""
    var bannertitle:String=""
    /**
     * Language and region codes read from preferences and appended to every server URL; the
     * language code also forms the messaging topic name.
     */
    lateinit var lang:String
    /**
     * Profile photo URL for the story1 circle. An empty value or the server's default image falls
     * back to the bundled profile icon.
     */
    lateinit var photourl:String


    // Variable Initilization
    lateinit var appBar :AppBarLayout
    lateinit var toolbar :Toolbar
    lateinit var settingsbtn :ImageView
    lateinit var searchbtn :ImageView
    /**
     * Opens PurchaseActivity. onCreate hides it for premium users.
     */
    lateinit var offerbtn :ImageView
    lateinit var bottomNavigationView :BottomNavigationView
    /**
     * Category grid; showResult sets its layout manager and adapter.
     */
    private lateinit var recyclerhome : RecyclerView

    //Update Check
    var MY_REQUEST_CODE = 111

    //Story Preview Dialogbox Variables
    lateinit var videoImgeview : ImageView
    /**
     * Views of the story preview dialog that is currently open. Every story dialog rebinds these
     * fields with findViewById before its first preview call, and the preview methods draw into
     * whichever dialog bound them last.
     */
    lateinit var autherImageview : ImageView
    lateinit var authernameTextview : TextView
    lateinit var videotitleTextview : TextView
    lateinit var viewleft : View
    lateinit var viewright : View
    lateinit var watchvideoButton : Button
    lateinit var closebuttonImageview : ImageView
    /**
     * Current position in each story list. These are fields rather than dialog locals, so
     * reopening a story resumes where the user left off. Stepping past either end resets the
     * pointer to 0 and closes the dialog.
     */
    var videopreviewpointer=0
    var kitchenstoriespreviewpointer=0
    var photostoriespreviewpointer=0
    var recipestoriespreviewpointer=0

    //Home Background UI Variables
    lateinit var story1 : ImageView
    /**
     * story1 is the profile circle. story2 to story5 show kitchen, video, photo and recipe
     * stories, and only showResult2 makes them visible after it binds them.
     */
    lateinit var story2 : ImageView
    lateinit var story3 : ImageView
    lateinit var story4 : ImageView
    lateinit var story5 : ImageView
    /**
     * Shown only on a start with no cached response. It is hidden when the network fetch ends,
     * whether or not data came back.
     */
    lateinit var progressBar : LinearProgressIndicator
    private lateinit var card0 : CardView
    private lateinit var card1 : CardView
    private lateinit var card2 : CardView
    private lateinit var image0 : ImageView
    private lateinit var image1 : ImageView
    private lateinit var image2 : ImageView
    private lateinit var textview0 : TextView
    private lateinit var textview1 : TextView
    private lateinit var textview2 : TextView
    lateinit var recommendheadingTextview : TextView
    lateinit var recommendmoreTextview : TextView
    lateinit var reciperecommendRecyclerview : RecyclerView
    /**
     * Hidden while the progress bar is showing on a start with no cache, and made visible once the
     * fetch completes.
     */
    lateinit var containerLinearlayout : LinearLayout

    // In App Billing
    private var billingClient : BillingClient?=null

    // Spanning category
    private var gridLayoutManager : GridLayoutManager ?= null

    /**
     * Runs startup in a fixed order. The theme is resolved and set before setContentView, views
     * are bound before anything touches them, and then come at most one dialog, the
     * cached-then-network home load, click handlers, billing, analytics and the update check.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        //Theme and user state variables
        val pref=this.getSharedPreferences("pref", Context.MODE_PRIVATE)
        // theme_selection 0 follows the system night mode, 1 forces light and 2 forces dark. Any
        // other value matches no branch, so themeflag stays 0 and the light theme is used.
        val themeselected=pref.getInt("theme_selection",0)
        premiumuser=pref.getInt("premiumuser",0)
        lang=pref.getString("lang","").toString()
        region=pref.getString("region","").toString()
        photourl=pref.getString("photourl","").toString()
        termsaccept=pref.getInt("termsaccept",0)
        ratevar=pref.getInt("ratevar",1)
        // Defaults to 2, meaning the topic subscription has not yet succeeded. Only a successful
        // subscribe stores 0, so a failed attempt is repeated on the next launch.
        val notification=pref.getInt("notification",2)
        //Theme Check
        val editor=this.getSharedPreferences("pref",Context.MODE_PRIVATE).edit()
        when(themeselected){
        // For example, a device in dark mode reports UI_MODE_NIGHT_YES, so DarkTheme is stored and
        // themeflag becomes 1. An undefined night mode is treated like light.
        0->when(resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK){
            Configuration.UI_MODE_NIGHT_NO-> {
                editor.putInt("theme",R.style.AppTheme)
                editor.commit()
                themeflag=0
            }
            Configuration.UI_MODE_NIGHT_YES-> {
            editor.putInt("theme",R.style.DarkTheme)
            editor.commit()
            themeflag=1
            }
            Configuration.UI_MODE_NIGHT_UNDEFINED-> {
                editor.putInt("theme",R.style.AppTheme)
                editor.commit()
                themeflag=0
            }
          }
        1 ->{
            editor.putInt("theme",R.style.AppTheme)
            editor.commit()
            themeflag=0
        }
        2->{
            editor.putInt("theme",R.style.DarkTheme)
            editor.commit()
            themeflag=1
        }

       }
        //Mobile Ad Initialization
        MobileAds.initialize(this) {}
        // Theme Application
        if(themeflag==1) setTheme(R.style.DarkTheme) else setTheme(R.style.AppTheme)

        setContentView(R.layout.activity_home)
        // Root content view, kept as the anchor for the update Snackbar.
        val view:View = findViewById(android.R.id.content)

        //Variable Initialization
        appBar=findViewById(R.id.appBar)
        toolbar=findViewById(R.id.toolbar)

        //Settings Button
        settingsbtn=findViewById(R.id.settingsbtn)
        searchbtn=findViewById(R.id.searchbtn)
        offerbtn=findViewById(R.id.offerbtn)
        // Any non-zero premium value hides the offer button. A later billing result that changes
        // the stored flag does not touch this button until onCreate runs again.
        if(premiumuser!=0){
            offerbtn.visibility=View.GONE
        }
        setSupportActionBar(toolbar)

        //Bottom Navigation Bar
        bottomNavigationView=findViewById(R.id.nav_view)
        // Each tab starts its own activity and returns true so the selection is accepted. The home
        // item has no branch here; onResume re-selects it when the user comes back.
        bottomNavigationView.setOnItemSelectedListener {item ->
            when (item.itemId) {
                R.id.shopping_list -> {
                    startActivity(Intent(this, ShoppinglistActivity::class.java))
                }
                R.id.favorites -> {
                    startActivity(Intent(this, FavoritesActivity::class.java))
                }
                R.id.recipe_finder -> {
                    startActivity(Intent(this, RecipeStoreActivity::class.java))
                }
                R.id.videos->{
                    startActivity(Intent(this, VideosActivity::class.java))
                }
            }
            true
        }

        //Initializing menu background ui variables
        progressBar=findViewById(R.id.progressBar)
        card0=findViewById(R.id.card0)
        image0=findViewById(R.id.image0)
        textview0=findViewById(R.id.textview0)
        card1=findViewById(R.id.card1)
        image1=findViewById(R.id.image1)
        textview1=findViewById(R.id.textview1)
        card2=findViewById(R.id.card2)
        image2=findViewById(R.id.image2)
        textview2=findViewById(R.id.textview2)
        recyclerhome=findViewById(R.id.recyclerhome)
        story1=findViewById(R.id.story1)
        story2=findViewById(R.id.story2)
        story3=findViewById(R.id.story3)
        story4=findViewById(R.id.story4)
        story5=findViewById(R.id.story5)
        recommendheadingTextview=findViewById(R.id.recommendheadingTextview)
        recommendmoreTextview=findViewById(R.id.recommendmoreTextview)
        reciperecommendRecyclerview=findViewById(R.id.reciperecommendRecyclerview)
        containerLinearlayout=findViewById(R.id.containerLinearlayout)
        //Database Initialization
        db =DatabaseHandler(this)

        //Load Ad
        loadAd()

         // Notification subscription, terms, rating and premium checks
           if(notification==2){
               // The topic name is "recipe_" followed by the language code, so lang "en"
               // subscribes to "recipe_en". The editor captured from the theme step writes the
               // success flag.
               Firebase.messaging.subscribeToTopic("recipe_"+lang)
                   .addOnCompleteListener { task ->
                       if(task.isSuccessful) {
                           editor.putInt("notification", 0)
                           editor.commit()
                       }
                   }
           }
           // Shows at most one dialog per launch, in priority order: terms until answered, then
           // rating until ratevar is 0, then the premium offer for non-premium users.
           if(termsaccept==0){
               termsDialogbox()
           }
           else if(ratevar!=0){
               ratingDialogbox()
           }
           else if(premiumuser==0){
               premiumDialogbox()
           }

        //Loading Home Page Data
            android_id = Settings.Secure.getString(contentResolver,
            Settings.Secure.ANDROID_ID)
            // This exact string is also the cache key. Any change in language, region or the
            // string resources makes a new cache entry, and the next start begins with the
            // progress bar.
            val urlarg= "https://203.0.113.10/~appdata/"+getString(R.string.hbrecipes2)+"/commoncodes/newcategories5.php?userid="+android_id+"&appname=" +   getString(R.string.appname)+"&lang="+lang+"&region="+region+"&catname="+getString(R.string.catname)+"&appvideos="+getString(R.string.appvideos)
            //Offline Data Show
            val recachecount=db.responseCountOfflinestore(urlarg)
            if(recachecount>0){
                jsonProcess(db.getResponseOfflinestore(urlarg))
                showResult()
            }
            else{
                progressBar.visibility=View.VISIBLE
                containerLinearlayout.visibility=View.GONE
            }
            // Loading URL
            val url = try {
                URL(urlarg)
            } catch (e: MalformedURLException) {
                null
            }
            // The read runs on Dispatchers.IO inside lifecycleScope, so it is cancelled when the
            // activity is destroyed. Any network or read error yields null instead of escaping.
            val resultDeferred = lifecycleScope.async(Dispatchers.IO) {
                try {
                    url!!.readText()
                } catch (e: Exception) {
                    null
                }
            }
            // The result is awaited on Main so all list and view updates happen on the UI thread.
            // A non-null response is parsed and shown again, which replaces listeners and adapters
            // and starts another story fetch, and is then written to the cache.
            lifecycleScope.launch(Dispatchers.Main) {
                try {
                    var response = resultDeferred.await()
                    // Progress is hidden and content shown even when the response is null, so an
                    // offline start with no cache ends on an empty container rather than an
                    // endless spinner.
                    progressBar.visibility= View.GONE
                    containerLinearlayout.visibility=View.VISIBLE
                    if (response != null) {
                        jsonProcess(response)
                        showResult()
                        // The count is checked again at write time, so the cache entry is inserted
                        // on the first success for this URL and updated after that.
                        if(db.responseCountOfflinestore(urlarg)==0){
                            db.addOfflinestore(urlarg,response)
                        }
                        else{
                            db.updateResponseOfflinestore(urlarg,response)
                        }
                    }
                }
                catch(e:Exception){
                }
            }


      // Settings Button
      settingsbtn.setOnClickListener{
            startActivity(Intent(this, SettingsActivity::class.java))
        }
        searchbtn.setOnClickListener{
            startActivity(Intent(this, SearchActivity::class.java))
        }
        offerbtn.setOnClickListener{
            startActivity(Intent(this, PurchaseActivity::class.java))
        }

        // Story
        if(photourl!=null) {
            // Loads the remote profile photo only when one is set and it differs from the server's
            // default image. Otherwise the bundled profile icon is used; both are cropped to a
            // circle.
            if ((photourl != "http://203.0.113.10/~appdata/images/default.jpg") and (photourl != "")){
                Glide.with(this).load(photourl).circleCrop().into(story1)
            }
            else{
                Glide.with(this).load(R.drawable.ic_profile).circleCrop().into(story1)
            }
        }
        // Loading In App Billing
        try {
            // Enables pending purchases and registers this activity as the purchase update
            // listener. startConnection is asynchronous, and purchases are queried only after
            // setup reports OK.
            billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build()
            billingClient!!.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    if (billingResult!!.responseCode == BillingClient.BillingResponseCode.OK) {
                        // The BillingClient is ready. You can query purchases here.
                        queryPurchases()
                    }
                }
                // A dropped connection is not retried here; each onCreate builds a new client and
                // connects again.
                override fun onBillingServiceDisconnected() {
                }
            })
        } catch (e : Exception){
        }
        // Firebase Analysis
        try {
            // Logs an event named from the appname resource plus "_Home_Activity". Failures are
            // caught, so analytics cannot stop the screen from loading.
            val firebaseAnalytics = FirebaseAnalytics.getInstance(this)
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "HomeActivity")
            firebaseAnalytics.logEvent(getString(R.string.appname)+"_Home_Activity", bundle)
        } catch (e : Exception){
        }

        // Update Check
        val appUpdateManager = AppUpdateManagerFactory.create(this)
        val appUpdateInfoTask = appUpdateManager.getAppUpdateInfo()
        // Only when Play reports an update available and the IMMEDIATE type is allowed does a
        // 10-second Snackbar offer it. Tapping the action starts the immediate flow with
        // MY_REQUEST_CODE.
        appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                    Snackbar.make(view, getString(R.string.new_version_available), 10000).setAction(getString(R.string.update_now)) {
                        try {
                            appUpdateManager.startUpdateFlowForResult(
                                appUpdateInfo,
                                AppUpdateType.IMMEDIATE,
                                this,
                                MY_REQUEST_CODE
                            )
                        } catch (e : IntentSender.SendIntentException) {
                            e.printStackTrace();
                        }
                    } .show()
                }
            }
        }

     }//Ending of OnCreate

    // Online Data Process and launching UI --------------------------------------------------------------------------------------------------------------

    fun jsonProcess(jdata :String ) {
        // Expects top-level arrays "data", "banner" and "personaldata" whose fields are strings. A
        // missing key or wrong type throws into the catch at the end, leaving the lists with
        // whatever was added before the error. Callers still run showResult afterwards, which
        // binds that state.
        try {
            // Getting JObjetc and JArray Values
            itemHomeDataList.clear()
            itemHomePersonalList.clear()
            val jObj =  JSONObject(jdata)
            val jArrHomData =  jObj.get("data") as JSONArray
            val jArrBannerData = jObj.get("banner") as JSONArray
            val jArrPersonalData = jObj.get("personaldata") as JSONArray

            // Banner Data Get
            val jobjBannerData = jArrBannerData.get(0) as JSONObject
            bannerimgurl = jobjBannerData.get("img") as String
            // Drops the last four characters of the image URL and appends "1.webp". For example,
            // ".../beef.jpg" becomes ".../beef1.webp". This relies on a four-character extension
            // such as ".jpg".
            bannerimgurl=bannerimgurl.substring(0,bannerimgurl.length-4)+"1"+".webp"
            bannertitleid = jobjBannerData.get("idstring") as String
            bannertitle = jobjBannerData.get("title") as String

            // Processing data
            var i=0
            if(jArrHomData.length()-1 > 0){
                do {
                    val jh= jArrHomData.get(i) as JSONObject
                    val source=jh.get("source") as String
                    val qsource=jh.get("qsource")as String
                    val lang=jh.get("lang") as String
                    itemHomeDataList.add(ItemHomeData(source,qsource,lang))
                    i++
                }while(i<jArrHomData.length()-1)
            }
            // Adding Empty Recycler Data to show Ad

            val pref = this.getSharedPreferences("pref", Context.MODE_PRIVATE)
            // Premium is read again from preferences because queryPurchases may have rewritten it
            // since onCreate read it.
            premiumuser = pref.getInt("premiumuser", 0)
            if (premiumuser == 0) {
                // Inserts placeholders at index 4, 8, 12 and so on. Each insert grows the list, so
                // the loop keeps going. For example, 10 items give inserts at 4 and 8 and end with
                // 12 entries; 5 items give one placeholder at 4; 4 or fewer items get none.
                if (4 < itemHomeDataList.size) {
                    var i = 4
                    do {
                        if ((i % 4) == 0) {
                            itemHomeDataList.add(i, ItemHomeData("-", "-", "-"))
                        }
                        i++
                    } while (i < itemHomeDataList.size)
                }
            }

            // Recomended Recipe Data
            i=0
            // Recommended items carry a fourth value read from the "duration" key and stored as
            // the tag id of ItemHomePersonal.
            if(jArrPersonalData.length()-1 > 0){
                do {
                    val jh= jArrPersonalData.get(i) as JSONObject
                    val source=jh.get("source") as String
                    val qsource=jh.get("qsource")as String
                    val lang=jh.get("lang") as String
                    val tagid=jh.get("duration") as String
                    itemHomePersonalList.add(ItemHomePersonal(source,qsource,lang,tagid))
                    i++
                }while(i<jArrPersonalData.length()-1)
            }

        }catch(e:Exception){
        }
    }

    /**
     * Binds the parsed data to the screen: banner cards, their tap handlers, the recommended row,
     * the category grid and the profile story, and then starts the story fetch. It runs after
     * every successful jsonProcess, so a cached start runs it twice; setOnClickListener and
     * setAdapter replace the earlier ones instead of stacking them.
     */
    fun showResult(){

         // Card 0 shows the server banner. Cards 1 and 2 load fixed images named after the appname
         // resource followed by 2 or 3.
         Glide.with(this).load(bannerimgurl).centerCrop().into(image0)
         textview0.text=bannertitle

         Glide.with(this).load("http://media.example/topimages/"+getString(R.string.appname)+"2"+".webp").centerCrop().into(image1)
         textview1.text=getString(R.string.banner2)

         Glide.with(this).load("http://media.example/topimages/"+getString(R.string.appname)+"3"+".webp").centerCrop().into(image2)
         textview2.text=getString(R.string.today_special)

         // Tap flow shared by card0, card1, story1, story4 and story5. With a loaded ad and more
         // than 50 seconds since the last ad, it stores the time, shows the ad and navigates when
         // the ad is dismissed or fails. Otherwise it navigates at once.
         card0.setOnClickListener{
             //Ads Show on cllick
             if(mInterstitialAd!=null) {
                 // Ad Showing
                 val sharedPreferences: SharedPreferences =
                     getSharedPreferences("pref", MODE_PRIVATE)
                 val storedTimeMillis = sharedPreferences.getLong("adintervaltracker", 0)
                 val currentTimeMillis = Calendar.getInstance().getTimeInMillis()
                 // The "adintervaltracker" timestamp is shared by every ad-guarded tap, so the
                 // 50,000 ms gap applies across all of them. For example, a last ad at 1,000,000
                 // ms and a tap at 1,030,000 ms gives a gap of 30,000, so no ad is shown. The
                 // first use, with stored 0, qualifies.
                 if ((Math.abs(storedTimeMillis - currentTimeMillis)) > 50000) {
                     val editor = sharedPreferences.edit()
                     editor.putLong("adintervaltracker", currentTimeMillis)
                     editor.commit()
                     mInterstitialAd?.show(this)
                     // On dismissal a fresh ad is requested and the target opens. On failure the
                     // target opens and the ad is dropped. Once the ad has shown, the reference is
                     // cleared so the same ad object is not shown twice.
                     mInterstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                              override fun onAdDismissedFullScreenContent() {
                                  loadAd()
                                  card0()
                               }
                            override fun onAdFailedToShowFullScreenContent(adError: com.google.android.gms.ads.AdError) {
                                 card0()
                                 mInterstitialAd = null
                              }
                            override fun onAdShowedFullScreenContent() {
                                 mInterstitialAd = null
                              }
                     }
                 } else {
                     card0()
                 }
             } else {
                 card0()
                 }

         }
         card1.setOnClickListener{
             //Ads Show on cllick
             if(mInterstitialAd!=null) {
                 // Ad Showing
                 val sharedPreferences: SharedPreferences =
                     getSharedPreferences("pref", MODE_PRIVATE)
                 val storedTimeMillis = sharedPreferences.getLong("adintervaltracker", 0)
                 val currentTimeMillis = Calendar.getInstance().getTimeInMillis()
                 if ((Math.abs(storedTimeMillis - currentTimeMillis)) > 50000) {
                     val editor = sharedPreferences.edit()
                     editor.putLong("adintervaltracker", currentTimeMillis)
                     editor.commit()
                     mInterstitialAd?.show(this)
                     mInterstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                         override fun onAdDismissedFullScreenContent() {
                             loadAd()
                             card1()
                         }
                         override fun onAdFailedToShowFullScreenContent(adError: com.google.android.gms.ads.AdError) {
                             card1()
                             mInterstitialAd = null
                         }
                         override fun onAdShowedFullScreenContent() {
                             mInterstitialAd = null
                         }
                     }
                 } else {
                     card1()
                 }
             } else {
                 card1()
             }
         }

        //Recommended AreaRecipe
       try {
           // Resolves the theme's secondarytext colour so the subtitle follows light or dark mode.
           // The block is wrapped in try, so a failure here still lets the grid and stories below
           // be set up.
           val typedValue = TypedValue()
           theme.resolveAttribute(R.attr.secondarytext, typedValue, true)
           val color = typedValue.data
           recommendheadingTextview.text =
               HtmlCompat.fromHtml(getString(R.string.recommended_title) + "<br>" + "<font color='" + color + "'><small>" + getString(R.string.recommended_subtitle) + "</small></font>", HtmlCompat.FROM_HTML_MODE_LEGACY)

           // Horizontal row over itemHomePersonalList. Each showResult call creates a new adapter.
           val linearLayoutManager = LinearLayoutManager(this)
           linearLayoutManager.orientation = LinearLayoutManager.HORIZONTAL
           reciperecommendRecyclerview.layoutManager = linearLayoutManager

           val reciperecommendadapter = RecyclerRecipeRecommendAdapter(this, this, itemHomePersonalList)
           reciperecommendRecyclerview.adapter = reciperecommendadapter

           // "More" opens GridActivity on the recommendation grid for this device, language and
           // region, with sorting off.
           recommendmoreTextview.setOnClickListener {
               val urlarg =
                   "https://203.0.113.10/~appdata/recipevideos/recommendgrid3.php?userid=" + android_id + "&lang=" + lang + "&region=" + region
               val gridpageintent = Intent(this, GridActivity::class.java)
               gridpageintent.putExtra("url", urlarg)
               gridpageintent.putExtra("pageTitle", getString(R.string.recommended_title))
               gridpageintent.putExtra("sortable", "no")
               startActivity(gridpageintent)
           }
       } catch (e :Exception){
       }

        //spandiingridview
        gridLayoutManager =
            GridLayoutManager(this, resources.getInteger(R.integer.home_screen_size_finder))

        // Home Categories
        recyclerhome.layoutManager = gridLayoutManager
        // The adapter receives itemHomeDataList, including the placeholders that jsonProcess
        // inserted for non-premium users.
        val recyclerAdapter = RecyclerHomeAdapter(this, this, itemHomeDataList)
        recyclerhome.adapter = recyclerAdapter

        // The profile story goes through the same ad-then-navigate flow as the cards and ends in
        // story1().
        story1.setOnClickListener{
            //Ads Show on cllick
            if(mInterstitialAd!=null) {
                // Ad Showing
                val sharedPreferences: SharedPreferences =
                    getSharedPreferences("pref", MODE_PRIVATE)
                val storedTimeMillis = sharedPreferences.getLong("adintervaltracker", 0)
                val currentTimeMillis = Calendar.getInstance().getTimeInMillis()
                if ((Math.abs(storedTimeMillis - currentTimeMillis)) > 50000) {
                    val editor = sharedPreferences.edit()
                    editor.putLong("adintervaltracker", currentTimeMillis)
                    editor.commit()
                    mInterstitialAd?.show(this)
                    mInterstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                        override fun onAdDismissedFullScreenContent() {
                            loadAd()
                            story1()
                        }

                        override fun onAdFailedToShowFullScreenContent(adError: com.google.android.gms.ads.AdError) {
                            story1()
                            mInterstitialAd = null
                        }

                        override fun onAdShowedFullScreenContent() {
                            mInterstitialAd = null
                        }
                    }
                } else {
                    story1()
                }
            } else {
                story1()
            }
        }

        // Loading Story View Details
        try {
            // Uses the same parameters as the home URL but targets the story data script. The
            // fetch is not cached and updates the circles only when it succeeds.
            val urlarg = "https://203.0.113.10/~appdata/" + getString(R.string.hbrecipes2) + "/commoncodes/storyviewdata.php?userid=" + android_id + "&appname=" + getString(R.string.appname) + "&lang=" + lang+ "&region=" + region + "&catname=" + getString(R.string.catname) + "&appvideos=" + getString(R.string.appvideos)
            loadStoriesFromServer(urlarg)
        }catch (e :Exception){
        }
    } //End of Process and Show Result

    /**
     * Follows the same fetch pattern as onCreate: the URL is read on IO, any failure gives null,
     * and then jsonProcess2 parses and showResult2 binds on Main. Nothing is stored offline, so
     * stories appear only after a successful fetch.
     */
    fun loadStoriesFromServer(urlarg :String){
        // Online Data

        // Loading URL
        val url = try {
            URL(urlarg)
        } catch (e: MalformedURLException) {
            null
        }
        val resultDeferred = lifecycleScope.async(Dispatchers.IO) {
            try {
                url!!.readText()
            } catch (e: Exception) {
                null
            }
        }
        lifecycleScope.launch(Dispatchers.Main) {
            try {
                var response = resultDeferred.await()
                if (response != null) {
                    jsonProcess2(response)
                    showResult2()
                }
            } catch (e: Exception) {
            }
        }

    }

    /**
     * Parses the "videofeed", "kitchenstories", "userphotos" and "userrecipes" arrays into the
     * four story lists, all cleared first. A missing array or field throws into the catch, so
     * lists after the failing one stay empty, and showResult2's index-0 checks on those lists then
     * fail.
     */
    fun jsonProcess2(jdata :String ) {
        try{
            // Getting JObjetc and JArray Values
            itemHomeVideoFeedList.clear()
            itemHomeKitchenStoriesList.clear()
            itemHomeUserPhotosStoriesList.clear()
            itemHomeUserRecipesStoriesList.clear()

            val jObj =  JSONObject(jdata)
            val jArrVideoFeedData =  jObj.get("videofeed") as JSONArray
            val jArrKickchenStoriesData = jObj.get("kitchenstories") as JSONArray
            val jArrUserPhotosStoriesData = jObj.get("userphotos") as JSONArray
            val jArrUserRecipesStoriesData = jObj.get("userrecipes") as JSONArray

            // Processing data
            var i=0
            if(jArrVideoFeedData.length()-1 > 0){
                do {
                    // The i++ inside get() advances the index in the same step as reading the
                    // element.
                    val jh= jArrVideoFeedData.get(i++) as JSONObject
                    val storyurl=jh.get("storyurl") as String
                    val storyimgurl=jh.get("storyimgurl")as String
                    val storytitle=jh.get("storytitle") as String
                    val storydesc=jh.get("storydesc") as String
                    val auther=jh.get("auther") as String
                    val autherimg=jh.get("autherimg") as String
                    itemHomeVideoFeedList.add(ItemHomeVideoFeed(storyurl,storyimgurl,storytitle,storydesc,auther,autherimg))
                }while(i<jArrVideoFeedData.length()-1)
            }
            // Processing data
            i=0
            if(jArrKickchenStoriesData.length()-1 > 0){
                do {
                    val jh= jArrKickchenStoriesData.get(i++) as JSONObject
                    val storyurl=jh.get("storyurl") as String
                    val storyimgurl=jh.get("storyimgurl")as String
                    val storytitle=jh.get("storytitle") as String
                    val storydesc=jh.get("storydesc") as String
                    val auther=jh.get("auther") as String
                    val autherimg=jh.get("autherimg") as String
                    itemHomeKitchenStoriesList.add(ItemHomeVideoFeed(storyurl,storyimgurl,storytitle,storydesc,auther,autherimg))
                }while(i<jArrKickchenStoriesData.length()-1)
            }
            // Processing data User Photos Stories
            i=0
            if(jArrUserPhotosStoriesData.length()-1 > 0){
                do {
                    val jh= jArrUserPhotosStoriesData.get(i++) as JSONObject
                    // Photo stories keep the linked recipe id instead of a story URL;
                    // photostoryviewPreview uses it to open the recipe.
                    val recipeid =jh.get("recipeid") as String
                    val imageurl=jh.get("imageurl") as String
                    val username=jh.get("username")as String
                    val userphoto=jh.get("userphoto") as String
                    itemHomeUserPhotosStoriesList.add(ItemHomePhotoFeed(recipeid,imageurl,username,userphoto))
                }while(i<jArrUserPhotosStoriesData.length()-1)
            }
            // Processing data User Recipes Stories
              i=0
              if(jArrUserRecipesStoriesData.length()-1 > 0){
                do {
                        val jh= jArrUserRecipesStoriesData.get(i++) as JSONObject
                        // Recipe stories read the author photo from the "photourl" key into the
                        // userphoto field.
                        val id=jh.get("id") as String
                        val name=jh.get("name") as String
                        val username=jh.get("username")as String
                        val userphoto=jh.get("photourl") as String
                        val imageurl=jh.get("imageurl") as String
                        itemHomeUserRecipesStoriesList.add(ItemHomeRecipeFeed(id,name,username,userphoto,imageurl))
                    }while(i<jArrUserRecipesStoriesData.length()-1)
                }

        }catch(e:Exception){
        }

    }

    /**
     * Binds circles 2 to 5: loads their images, marks the circles already seen and sets their tap
     * handlers. Each seen check reads the first item of a list, so an empty list throws. The catch
     * then skips everything after it, including making the circles visible.
     */
    fun showResult2(){
      try {

          // Removes every "%20" from the appname resource to form the story image names, so
          // "Beef%20Dishes" would give "BeefDishes".
          val REGEX = Regex("%20")
          val apprefine = REGEX.replace(getString(R.string.appname),"")

          Glide.with(this).load("http://media.example/images/stories/"+apprefine+"1.webp").circleCrop().into(story2)
          Glide.with(this).load("http://media.example/images/stories/"+apprefine+"2.webp").circleCrop().into(story3)
          Glide.with(this).load("http://media.example/images/stories/"+apprefine+"3.webp").circleCrop().into(story4)
          Glide.with(this).load("http://media.example/images/stories/"+apprefine+"4.webp").circleCrop().into(story5)


          val pref = this.getSharedPreferences("pref",Context.MODE_PRIVATE)
          // Each key holds the first item's identifier from the last time that list was viewed to
          // the end. Missing keys read as an empty string.
          val kitchenstoryseen=pref.getString("kitchenstoryseen","").toString()
          val videofeedseen = pref.getString("videofeedseen","").toString()
          val userphotosseen=pref.getString("userphotosseen","").toString()
          val recipestoryseen=pref.getString("recipestoryseen","").toString()

          // Comparison uses the first item only. A new first story from the server clears the seen
          // state, while changes further down the list do not.
          if(kitchenstoryseen==itemHomeKitchenStoriesList[0].storyurl){
              story2.setBackgroundResource(R.drawable.circle_border_seen)
          }
          if(videofeedseen==itemHomeVideoFeedList[0].storyurl){
              story3.setBackgroundResource(R.drawable.circle_border_seen)
          }
          if(userphotosseen==itemHomeUserPhotosStoriesList[0].imageurl){
              story4.setBackgroundResource(R.drawable.circle_border_seen)
          }
          if(recipestoryseen==itemHomeUserRecipesStoriesList[0].id){
              story5.setBackgroundResource(R.drawable.circle_border_seen)
          }

          story2.setOnClickListener{

              // The dialog style follows themeflag: black full-screen for dark and light
              // full-screen otherwise.
              val dialog =  if(themeflag==1) {
                  Dialog(
                      this,
                      android.R.style.Theme_Black_NoTitleBar_Fullscreen
                  )
              }
              else{
                  Dialog(
                      this,
                      android.R.style.Theme_Light_NoTitleBar_Fullscreen
                  )
              }
              dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
              dialog.setContentView(R.layout.dialogbox_story_preview)

              // Rebinds the shared view fields to this dialog's views. kitchenstoryviewPreview
              // writes through these fields, so this has to happen before the first preview call
              // below.
              autherImageview=dialog.findViewById(R.id.autherImageview)
              authernameTextview=dialog.findViewById(R.id.authernameTextview)

              videoImgeview=dialog.findViewById(R.id.videoImgeview)
              viewleft=dialog.findViewById(R.id.viewleft)
              viewright=dialog.findViewById(R.id.viewright)
              videotitleTextview=dialog.findViewById(R.id.videotitleTextview)
              watchvideoButton=dialog.findViewById(R.id.watchvideoButton)
              closebuttonImageview=dialog.findViewById(R.id.closebuttonImageview)

              watchvideoButton.text=getString(R.string.watch_video)

              // A left tap steps back. Stepping back from the first item resets the pointer to 0
              // and closes the dialog; for example, at 0 a tap gives -1, which resets to 0 and
              // dismisses.
              viewleft.setOnClickListener{
               kitchenstoriespreviewpointer--
               if (kitchenstoriespreviewpointer < 0) {
                kitchenstoriespreviewpointer = 0
                dialog.dismiss()
               } else {
                kitchenstoryviewPreview(kitchenstoriespreviewpointer)
               }
              }
              // A right tap steps forward. Past the last item, the dialog closes, the pointer
              // resets, the first storyurl is saved as seen and the circle's border switches; for
              // example, with 3 items, pointer 2 goes to 3, which is above 2, so the viewer
              // finishes.
              viewright.setOnClickListener{
               kitchenstoriespreviewpointer++
               if (kitchenstoriespreviewpointer > (itemHomeKitchenStoriesList.size - 1)) {
                kitchenstoriespreviewpointer=0
                dialog.dismiss()
                  val editor=getSharedPreferences("pref",Context.MODE_PRIVATE).edit()
                  editor.putString("kitchenstoryseen",itemHomeKitchenStoriesList[0].storyurl)
                  editor.commit()
                story2.setBackgroundResource(R.drawable.circle_border_seen)
              } else {
                kitchenstoryviewPreview(kitchenstoriespreviewpointer)
              }
              }

                // Draws the item at the remembered pointer. The close button only dismisses, so a
                // reopened dialog continues at the same item.
                kitchenstoryviewPreview(kitchenstoriespreviewpointer)
              closebuttonImageview.setOnClickListener {
               dialog.dismiss()
              }
              dialog.show()
          }

          // Video story dialog, opened without the ad step. It works like story2 but uses
          // itemHomeVideoFeedList, videopreviewpointer and the "videofeedseen" key.
          story3.setOnClickListener{

              val dialog =  if(themeflag==1) {
                  Dialog(
                      this,
                      android.R.style.Theme_Black_NoTitleBar_Fullscreen
                  )
              }
              else{
                  Dialog(
                      this,
                      android.R.style.Theme_Light_NoTitleBar_Fullscreen
                  )
              }
              dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
              dialog.setContentView(R.layout.dialogbox_story_preview)

              autherImageview=dialog.findViewById(R.id.autherImageview)
              authernameTextview=dialog.findViewById(R.id.authernameTextview)

              videoImgeview=dialog.findViewById(R.id.videoImgeview)
              viewleft=dialog.findViewById(R.id.viewleft)
              viewright=dialog.findViewById(R.id.viewright)
              videotitleTextview=dialog.findViewById(R.id.videotitleTextview)
              watchvideoButton=dialog.findViewById(R.id.watchvideoButton)
              closebuttonImageview=dialog.findViewById(R.id.closebuttonImageview)

              watchvideoButton.text=getString(R.string.watch_video)

              viewleft.setOnClickListener{
                  videopreviewpointer--
                  if (videopreviewpointer < 0) {
                      videopreviewpointer = 0
                      dialog.dismiss()
                  } else {
                      storyviewPreview(videopreviewpointer)
                  }
              }
              viewright.setOnClickListener{
                  videopreviewpointer++
                  if (videopreviewpointer > (itemHomeVideoFeedList.size -1)) {
                      videopreviewpointer=0
                      dialog.dismiss()
                      val editor=getSharedPreferences("pref",Context.MODE_PRIVATE).edit()
                      editor.putString("videofeedseen",itemHomeVideoFeedList[0].storyurl)
                      editor.commit()
                      story3.setBackgroundResource(R.drawable.circle_border_seen)
                  } else {
                      storyviewPreview(videopreviewpointer)
                  }
              }

                storyviewPreview(videopreviewpointer)
              closebuttonImageview.setOnClickListener {
                  dialog.dismiss()
              }
              dialog.show()
          }

          // Photo and recipe stories go through the shared ad-then-navigate flow before story4()
          // or story5() opens the dialog. The kitchen and video stories open directly.
          story4.setOnClickListener{
              //Ads Show on cllick
              if(mInterstitialAd!=null) {
                  // Ad Showing
                  val sharedPreferences: SharedPreferences = pref
                  // Reuses the "pref" handle read at the top of showResult2 for the shared ad
                  // timestamp.
                  val storedTimeMillis = sharedPreferences.getLong("adintervaltracker", 0)
                  val currentTimeMillis = Calendar.getInstance().getTimeInMillis()
                  if ((Math.abs(storedTimeMillis - currentTimeMillis)) > 50000) {
                      val editor = sharedPreferences.edit()
                      editor.putLong("adintervaltracker", currentTimeMillis)
                      editor.commit()
                      mInterstitialAd?.show(this)
                      mInterstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                          override fun onAdDismissedFullScreenContent() {
                              loadAd()
                              story4()
                          }
                          override fun onAdFailedToShowFullScreenContent(adError: com.google.android.gms.ads.AdError) {
                              story4()
                              mInterstitialAd = null
                          }
                          override fun onAdShowedFullScreenContent() {
                              mInterstitialAd = null
                          }
                      }
                  } else {
                      story4()
                  }
              } else {
                  story4()
              }
          }

          story5.setOnClickListener{
              //Ads Show on cllick
              if(mInterstitialAd!=null) {
                  // Ad Showing
                  val sharedPreferences: SharedPreferences = pref
                  val storedTimeMillis = sharedPreferences.getLong("adintervaltracker", 0)
                  val currentTimeMillis = Calendar.getInstance().getTimeInMillis()
                  if ((Math.abs(storedTimeMillis - currentTimeMillis)) > 50000) {
                      val editor = sharedPreferences.edit()
                      editor.putLong("adintervaltracker", currentTimeMillis)
                      editor.commit()
                      mInterstitialAd?.show(this)
                      mInterstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                          override fun onAdDismissedFullScreenContent() {
                              loadAd()
                              story5()
                          }
                          override fun onAdFailedToShowFullScreenContent(adError: com.google.android.gms.ads.AdError) {
                              story5()
                              mInterstitialAd = null
                          }
                          override fun onAdShowedFullScreenContent() {
                              mInterstitialAd = null
                          }
                      }
                  } else {
                      story5()
                  }
              } else {
                  story5()
              }
          }

          // Reached only when every step above succeeded, so the circles appear only when all four
          // story lists are non-empty.
          story2.visibility=View.VISIBLE
          story3.visibility=View.VISIBLE
          story4.visibility=View.VISIBLE
          story5.visibility=View.VISIBLE
     }
      catch (e :Exception){
        }
    }


    /**
     * Opens GridActivity on the server list behind the banner for the current language and region,
     * titled with bannertitle from the home JSON, with sorting off.
     */
    fun card0(){
        var urlarg = "http://203.0.113.10/~appdata/"+getString(R.string.hbrecipes2)+"/commoncodes/notification.php?lang="+lang+"&region="+region
        val gridpageintent = Intent(this, GridActivity::class.java)
        gridpageintent.putExtra("url",urlarg)
        gridpageintent.putExtra("pageTitle",bannertitle)
        gridpageintent.putExtra("sortable","no")
        startActivity(gridpageintent)
    }

    /**
     * Opens the newarrivals2 list for this app's category, language and region, titled with the
     * banner2 string, with both sorting and paging off.
     */
    fun card1(){
        var urlarg = "http://203.0.113.10/~appdata/"+getString(R.string.hbrecipes2)+"/commoncodes/newarrivals2.php?lang="+lang+"&catname="+getString(R.string.catname)+"&region="+region
        val gridpageintent = Intent(this, GridActivity::class.java)
        gridpageintent.putExtra("url",urlarg)
        gridpageintent.putExtra("pageTitle",getString(R.string.banner2))
        gridpageintent.putExtra("sortable","no")
        gridpageintent.putExtra("paging","no")
        startActivity(gridpageintent)
    }

    /**
     * Opens the user profile screen; reached from the story1 tap after any ad.
     */
    fun story1(){
        startActivity(Intent(this, UserProfileActivity::class.java))
    }

    /**
     * Full-screen photo story viewer. It binds the shared dialog views, hides the title because
     * photo items have none, and steps through itemHomeUserPhotosStoriesList with
     * photostoriespreviewpointer. Finishing the list saves the first imageurl under
     * "userphotosseen".
     */
    fun story4(){

         val dialog =  if(themeflag==1) {
             Dialog(
                 this,
                 android.R.style.Theme_Black_NoTitleBar_Fullscreen
             )
         }
         else{
             Dialog(
                 this,
                 android.R.style.Theme_Light_NoTitleBar_Fullscreen
             )
         }
         dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
         dialog.setContentView(R.layout.dialogbox_story_preview)


         autherImageview=dialog.findViewById(R.id.autherImageview)
         authernameTextview=dialog.findViewById(R.id.authernameTextview)

         videoImgeview=dialog.findViewById(R.id.videoImgeview)
         viewleft=dialog.findViewById(R.id.viewleft)
         viewright=dialog.findViewById(R.id.viewright)
         videotitleTextview=dialog.findViewById(R.id.videotitleTextview)
         watchvideoButton=dialog.findViewById(R.id.watchvideoButton)
         closebuttonImageview=dialog.findViewById(R.id.closebuttonImageview)

         videotitleTextview.visibility=View.GONE
         // The button reads as "view recipe" here because photostoryviewPreview makes it open
         // DetailActivity.
         watchvideoButton.text=getString(R.string.view_recipe)

         viewleft.setOnClickListener{
             photostoriespreviewpointer--
             if (photostoriespreviewpointer < 0) {
                 photostoriespreviewpointer = 0
                 dialog.dismiss()
             } else {
                 photostoryviewPreview(photostoriespreviewpointer)
             }
         }
         viewright.setOnClickListener{
             photostoriespreviewpointer++
             if (photostoriespreviewpointer > (itemHomeUserPhotosStoriesList.size-1)) {
                 photostoriespreviewpointer=0
                 dialog.dismiss()
                 val editor=getSharedPreferences("pref",Context.MODE_PRIVATE).edit()
                 editor.putString("userphotosseen",itemHomeUserPhotosStoriesList[0].imageurl)
                 editor.commit()
                 story4.setBackgroundResource(R.drawable.circle_border_seen)
             } else {
                 photostoryviewPreview(photostoriespreviewpointer)
             }
         }


         // The first item is drawn before dialog.show(), so the dialog opens already filled.
         photostoryviewPreview(photostoriespreviewpointer)
         closebuttonImageview.setOnClickListener {
            dialog.dismiss()
         }
         dialog.show()

    }

    /**
     * Recipe story viewer with the same stepping rules, using itemHomeUserRecipesStoriesList and
     * recipestoriespreviewpointer. Unlike the photo viewer it keeps the title for the recipe name,
     * and on finishing it stores the first item's id under "recipestoryseen".
     */
    fun story5(){
         val dialog =  if(themeflag==1) {
             Dialog(
                 this,
                 android.R.style.Theme_Black_NoTitleBar_Fullscreen
             )
         }
         else{
             Dialog(
                 this,
                 android.R.style.Theme_Light_NoTitleBar_Fullscreen
             )
         }
         dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
         dialog.setContentView(R.layout.dialogbox_story_preview)


         autherImageview=dialog.findViewById(R.id.autherImageview)
         authernameTextview=dialog.findViewById(R.id.authernameTextview)

         videoImgeview=dialog.findViewById(R.id.videoImgeview)
         viewleft=dialog.findViewById(R.id.viewleft)
         viewright=dialog.findViewById(R.id.viewright)
         videotitleTextview=dialog.findViewById(R.id.videotitleTextview)
         watchvideoButton=dialog.findViewById(R.id.watchvideoButton)
         closebuttonImageview=dialog.findViewById(R.id.closebuttonImageview)

         // The title stays visible because this dialog is inflated fresh and
         // recipestoryviewPreview fills it with the recipe name.
         watchvideoButton.text=getString(R.string.view_recipe)

         viewleft.setOnClickListener{
             recipestoriespreviewpointer--
             if (recipestoriespreviewpointer < 0) {
                 recipestoriespreviewpointer = 0
                 dialog.dismiss()
             } else {
                 recipestoryviewPreview(recipestoriespreviewpointer)
             }
         }
         viewright.setOnClickListener{
             recipestoriespreviewpointer++
             if (recipestoriespreviewpointer > (itemHomeUserRecipesStoriesList.size -1)) {
                 recipestoriespreviewpointer=0
                 dialog.dismiss()
                 val editor=getSharedPreferences("pref",Context.MODE_PRIVATE).edit()
                 editor.putString("recipestoryseen",itemHomeUserRecipesStoriesList[0].id)
                 editor.commit()
                 story5.setBackgroundResource(R.drawable.circle_border_seen)
             } else {
                 recipestoryviewPreview(recipestoriespreviewpointer)
             }
         }


        recipestoryviewPreview(recipestoriespreviewpointer)
         closebuttonImageview.setOnClickListener {
             dialog.dismiss()
         }

         dialog.show()

    }

    /**
     * Fills the open dialog with video story i (author image and name, cover image and title) and
     * rebinds the button to open VideoPreviewActivity for that item. i must be a valid index; the
     * callers' bounds checks keep it in range. The button listener captures i, so it keeps
     * pointing at this item until the next preview call replaces it.
     */
    fun storyviewPreview(i:Int){
        Glide.with(this).load(itemHomeVideoFeedList[i].autherimg).circleCrop().into(autherImageview)
        authernameTextview.text=itemHomeVideoFeedList[i].auther

        Glide.with(this).load(itemHomeVideoFeedList[i].storyimgurl).fitCenter().into(videoImgeview)
        videotitleTextview.text=itemHomeVideoFeedList[i].storytitle

        watchvideoButton.setOnClickListener{
            val videoPreviewIntent = Intent(this, VideoPreviewActivity::class.java)
            videoPreviewIntent.putExtra("storyurl",itemHomeVideoFeedList[i].storyurl)
            videoPreviewIntent.putExtra("storyimgurl",itemHomeVideoFeedList[i].storyimgurl)
            videoPreviewIntent.putExtra("auther",itemHomeVideoFeedList[i].auther)
            videoPreviewIntent.putExtra("autherimg",itemHomeVideoFeedList[i].autherimg)
            videoPreviewIntent.putExtra("storytitle",itemHomeVideoFeedList[i].storytitle)
            startActivity(videoPreviewIntent)
        }
    }

    /**
     * Works like storyviewPreview but reads itemHomeKitchenStoriesList. Both lists hold
     * ItemHomeVideoFeed, so VideoPreviewActivity receives the same extra keys.
     */
    fun kitchenstoryviewPreview(i:Int){
        Glide.with(this).load(itemHomeKitchenStoriesList[i].autherimg).circleCrop().into(autherImageview)
        authernameTextview.text=itemHomeKitchenStoriesList[i].auther

        Glide.with(this).load(itemHomeKitchenStoriesList[i].storyimgurl).fitCenter().into(videoImgeview)
        videotitleTextview.text=itemHomeKitchenStoriesList[i].storytitle

        watchvideoButton.setOnClickListener{
            val videoPreviewIntent = Intent(this, VideoPreviewActivity::class.java)
            videoPreviewIntent.putExtra("storyurl",itemHomeKitchenStoriesList[i].storyurl)
            videoPreviewIntent.putExtra("storyimgurl",itemHomeKitchenStoriesList[i].storyimgurl)
            videoPreviewIntent.putExtra("auther",itemHomeKitchenStoriesList[i].auther)
            videoPreviewIntent.putExtra("autherimg",itemHomeKitchenStoriesList[i].autherimg)
            videoPreviewIntent.putExtra("storytitle",itemHomeKitchenStoriesList[i].storytitle)
            startActivity(videoPreviewIntent)
        }
    }

    /**
     * Shows photo story i with the uploader's photo and name. The button opens DetailActivity for
     * the linked recipe id in the current language, with an empty page title.
     */
    fun photostoryviewPreview(i:Int){
        Glide.with(this).load(itemHomeUserPhotosStoriesList[i].userphoto).circleCrop().into(autherImageview)
        authernameTextview.text=itemHomeUserPhotosStoriesList[i].username

        Glide.with(this).load(itemHomeUserPhotosStoriesList[i].imageurl).fitCenter().into(videoImgeview)

        watchvideoButton.setOnClickListener{
           val urlarg="http://203.0.113.10/~appdata/"+getString(R.string.hbrecipes2)+"/commoncodes/searchdetails4.php?id="+itemHomeUserPhotosStoriesList[i].recipeid+"&lang="+lang
            val gridpageintent = Intent(this, DetailActivity::class.java)
            gridpageintent.putExtra("url",urlarg)
            gridpageintent.putExtra("id",itemHomeUserPhotosStoriesList[i].recipeid)
            gridpageintent.putExtra("lang",lang)
            gridpageintent.putExtra("pageTitle","")
            startActivity(gridpageintent)
        }
    }

    /**
     * Shows recipe story i with the recipe name as its title. The button opens
     * MyRecipeDetailActivity for that id, tagged with frompage "home".
     */
    fun recipestoryviewPreview(i:Int){
        Glide.with(this).load(itemHomeUserRecipesStoriesList[i].userphoto).circleCrop().into(autherImageview)
        authernameTextview.text=itemHomeUserRecipesStoriesList[i].username

        Glide.with(this).load(itemHomeUserRecipesStoriesList[i].imageurl).fitCenter().into(videoImgeview)
        videotitleTextview.text=itemHomeUserRecipesStoriesList[i].name

        watchvideoButton.setOnClickListener{
            val urlarg="http://203.0.113.10/~appdata/"+getString(R.string.hbrecipes2)+"/commoncodes/myrecipedetail2.php?id="+itemHomeUserRecipesStoriesList[i].id
            val gridpageintent = Intent(this, MyRecipeDetailActivity::class.java)
            gridpageintent.putExtra("url",urlarg)
            gridpageintent.putExtra("id",itemHomeUserRecipesStoriesList[i].id)
            gridpageintent.putExtra("pageTitle",itemHomeUserRecipesStoriesList[i].name)
            gridpageintent.putExtra("frompage","home")
            startActivity(gridpageintent)
        }
    }

    /**
     * Selects the home item again on return, because a tapped tab stays selected while its
     * activity opens on top.
     */
    override fun onResume() {
        super.onResume()
        //Checking Bottom Nav
        bottomNavigationView.menu.findItem(R.id.home).isChecked=true
    }

   override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK
            && purchases != null
        ) {
            } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            } else {
            }
    }

    /**
     * Acknowledges a purchase that is in PURCHASED state and not yet acknowledged; pending or
     * already acknowledged purchases are left alone. Because queryPurchases runs on every launch,
     * an unacknowledged purchase is passed through here again then.
     */
    fun handlePurchase(purchase: Purchase) {
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            val acknowledgePurchaseResponseListener=AcknowledgePurchaseResponseListener {
            }
            if (!purchase.isAcknowledged) {
                val acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                        .build()
                // acknowledgePurchase is asynchronous, and its result goes to the empty listener
                // created above.
                billingClient!!.acknowledgePurchase(acknowledgePurchaseParams,acknowledgePurchaseResponseListener)
               }
            }
    }

    /**
     * Writes the premium flag from Play Billing. Any subscription stores 1; with none, in-app
     * purchases are queried, and any of them store 1, otherwise 0 is stored. Every returned
     * purchase goes through handlePurchase. Only the stored value changes here; the premiumuser
     * field picks it up when jsonProcess reads it again.
     */
    fun queryPurchases() {
        val editor=this.getSharedPreferences("pref",Context.MODE_PRIVATE).edit()
        billingClient!!.queryPurchasesAsync("subs",
            object : PurchasesResponseListener {
                override fun onQueryPurchasesResponse(billingResult: BillingResult, subscriptionlist: MutableList<Purchase>) {
                    // The count alone decides premium. The purchase state is checked only later,
                    // inside handlePurchase, for acknowledgement.
                    if (subscriptionlist.size>0) {
                          // Process the result.
                          editor.putInt("premiumuser",1)
                          editor.commit()
                        for (purchase in subscriptionlist) {
                               handlePurchase(purchase)
                           }
                        } else{
                          // The in-app query runs only inside the subscription callback, when that
                          // callback returned no subscription.
                          billingClient!!.queryPurchasesAsync("inapp",
                          object : PurchasesResponseListener {
                          override fun onQueryPurchasesResponse(billingResult: BillingResult, inapplist: MutableList<Purchase>) {
                              if (inapplist.size>0) {
                                    // Process the result.
                                    editor.putInt("premiumuser",1)
                                    editor.commit()
                                for (purchase in inapplist) {
                                          handlePurchase(purchase)
                                      }
                                  }else{
                                    //Not Premium User
                                    editor.putInt("premiumuser",0)
                                    editor.commit()
                                  }
                                 }
                               })
                          }
                        }
                    })
    }


    /**
     * Consent dialog with a transparent window background, so the layout's own shape shows. Agree
     * stores termsaccept 1 and disagree stores 2; dismissing it another way leaves 0, so it
     * appears again next launch. The termsaccept field keeps its onCreate value, so loadAd applies
     * the new choice only from a later launch.
     */
    fun termsDialogbox(){
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        var window: Window? = dialog.window
        if (window == null) {

        } else {
           window.setBackgroundDrawable(
                android.graphics.drawable.ColorDrawable(Color.TRANSPARENT)
           )
        }
        dialog.setContentView(R.layout.dialogbox_policy_and_terms)
        dialog.show()

        val messageTextview = dialog.findViewById<TextView>(R.id.messageTextview)
        val privacylinkTextview=dialog.findViewById<TextView>(R.id.privacylinkTextview)
        val termslinkTextview = dialog.findViewById<TextView>(R.id.termslinkTextview)
        val disagreeTextview=dialog.findViewById<TextView>(R.id.disagreeTextview)
        val agreeTextview=dialog.findViewById<TextView>(R.id.agreeTextview)

        // LinkMovementMethod makes the anchors in the HTML message tappable.
        messageTextview.movementMethod=LinkMovementMethod.getInstance()
        messageTextview.text=
               HtmlCompat.fromHtml(
                   getString(R.string.consent_dialog)+
                       "Refer : <a href=\"https://www.youtube.com/t/terms\">YouTube's Terms of Service</a>" +
                       " and <a href=\"http://www.google.com/policies/privacy\">Google Privacy Policy</a>" +
                       " for more details."
               ,HtmlCompat.FROM_HTML_MODE_LEGACY)

        // Opens the terms page in a browser; if no app can handle the link, the exception is
        // ignored.
        termslinkTextview.setOnClickListener{
            try{
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://legal.example/terms.php")))
            }catch (e:Exception){
            }
        }
        privacylinkTextview.setOnClickListener{
            try{
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://legal.example/privacy.php")))
            }catch (e:Exception){
            }
        }
        agreeTextview.setOnClickListener{
            val editor=this.getSharedPreferences("pref",Context.MODE_PRIVATE).edit()
            editor.putInt("termsaccept",1)
            editor.commit()
            dialog.dismiss()
        }
        disagreeTextview.setOnClickListener{
            val editor=this.getSharedPreferences("pref",Context.MODE_PRIVATE).edit()
            editor.putInt("termsaccept",2)
            editor.commit()
            dialog.dismiss()
        }

    }

    /**
     * "Later" keeps ratevar non-zero, so the prompt returns next launch; "never" and "rate" both
     * store 0, which stops it. "Rate" tries the store app first and falls back to the web store
     * page.
     */
    fun ratingDialogbox(){
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        var window: Window? = dialog.window
        if (window == null) {

        } else {
           window.setBackgroundDrawable(
                android.graphics.drawable.ColorDrawable(Color.TRANSPARENT)
           )
        }
        dialog.setContentView(R.layout.dialogbox_promote)
        dialog.show()

        val messageTextview = dialog.findViewById<TextView>(R.id.messageTextview)
        val laterButton = dialog.findViewById<TextView>(R.id.laterButton)
        val neverButton = dialog.findViewById<TextView>(R.id.neverButton)
        val rateButton=dialog.findViewById<TextView>(R.id.rateButton)

        messageTextview.text =
            getString(R.string.enjoyed_using) +
                    getString(R.string.toolbarname) +
                    getString(R.string.would_you_rate)

        laterButton.setOnClickListener {
            // For example, ratevar 1 becomes 2 and is saved, and any non-zero value shows the
            // dialog again next launch.
            ratevar=ratevar+1
            val editor=this.getSharedPreferences("pref",Context.MODE_PRIVATE).edit()
            editor.putInt("ratevar",ratevar)
            editor.commit()
            dialog.dismiss()
        }
        neverButton.setOnClickListener{
            val editor=this.getSharedPreferences("pref",Context.MODE_PRIVATE).edit()
            editor.putInt("ratevar",0)
            editor.commit()
            dialog.dismiss()
        }

        rateButton.setOnClickListener{
            val editor=this.getSharedPreferences("pref",Context.MODE_PRIVATE).edit()
            editor.putInt("ratevar",0)
            editor.commit()
            val goMarket = Intent(Intent.ACTION_VIEW)
            goMarket.data = Uri.parse("market://details?id="+getString(R.string.packagename))
            //Market
            if (!MyStartActivity(goMarket)) {
                goMarket.data = Uri.parse("https://play.google.com/store/apps/details?id="+getString(R.string.packagename))
                MyStartActivity(goMarket)
            }
            dialog.dismiss()
        }

    }

    /**
     * Upsell dialog that logs analytics events when it is shown, on "later" and on "purchase".
     * "Purchase" also opens PurchaseActivity. Each log call is wrapped in try, so an analytics
     * failure does not stop the dialog.
     */
    fun premiumDialogbox(){
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        var window: Window? = dialog.window
        if (window == null) {

            } else {
            window.setBackgroundDrawable(
                android.graphics.drawable.ColorDrawable(Color.TRANSPARENT)
            )
            }
        dialog.setContentView(R.layout.dialogbox_premium)
        dialog.show()
        try {
        val firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "premiumDialogbox")
        firebaseAnalytics.logEvent(getString(R.string.appname)+"_premiumDialogbox", bundle)
        } catch (e : Exception){
        }

        val laterButton = dialog.findViewById<TextView>(R.id.laterButton)
        val purchaseButton = dialog.findViewById<TextView>(R.id.purchaseButton)

        laterButton.setOnClickListener {
            dialog.dismiss()
            try {
            val firebaseAnalytics = FirebaseAnalytics.getInstance(this)
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "premiumDialogbox_Later")
            firebaseAnalytics.logEvent(getString(R.string.appname)+"_premiumDialogbox_Later", bundle)
            } catch (e : Exception){
            }

            }

        purchaseButton.setOnClickListener{
            startActivity(Intent(this, PurchaseActivity::class.java))
            dialog.dismiss()
            try {
            val firebaseAnalytics = FirebaseAnalytics.getInstance(this)
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "premiumDialogbox_Purchase")
            firebaseAnalytics.logEvent(getString(R.string.appname)+"_premiumDialogbox_Purchase", bundle)
            } catch (e : Exception){
            }

            }
    }

    /**
     * Wraps startActivity and reports whether it worked. Only ActivityNotFoundException becomes
     * false; any other exception still propagates to the caller.
     */
    private fun MyStartActivity(aIntent: Intent):Boolean{
        return try
        {startActivity(aIntent)
            true}
        catch (e:ActivityNotFoundException)
        {false}
    }

    /**
     * Requests one interstitial for non-premium users and adds the npa extra when termsaccept is
     * 2. The result arrives later: success stores the ad in mInterstitialAd and failure sets it to
     * null, so taps before then navigate without an ad. It is called at startup and after each
     * dismissed ad.
     */
    fun loadAd(){
        if(premiumuser==0) {
            var adRequest=AdRequest.Builder().build()
            if (termsaccept == 2) {
                // Non-personalized ads when the terms were declined
                var extras = Bundle()
                extras.putString("npa", "1")
                adRequest = AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter::class.java, extras).build()
            }
            // The ad unit comes from the full_ad_unit_id_2 string resource.
            InterstitialAd.load(this, getString(R.string.full_ad_unit_id_2), adRequest, object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    mInterstitialAd = interstitialAd
                }
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    mInterstitialAd = null
                }
            })
        } else {
            // User is Premium
        }
    }
}

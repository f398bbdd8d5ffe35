/*
 * Shows the settings screen. It first works out the light or dark theme from the stored
 * theme_selection, before the layout is inflated. It then binds each row to an action: toggling
 * topic notifications, picking a theme or language, opening the profile or purchase screens,
 * sharing the app, or opening store and social pages. All state lives in the "pref" shared
 * preferences, which onCreate reads once and which the click handlers and dialogs write back to
 * with synchronous commits. A theme change restarts the app from HomeActivity. Non-premium users
 * also get a native ad, which is requested as non-personalized when the stored terms choice is the
 * disagree value.
 */
package com.welsabex.meatrecipes

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.text.HtmlCompat

import com.bumptech.glide.Glide
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.ktx.messaging

/**
 * Every view field is lateinit and is assigned in onCreate, so no handler or helper may touch them
 * before setContentView and the findViewById calls have run.
 */
class SettingsActivity : AppCompatActivity() {
    lateinit var toolbar: Toolbar
    lateinit var appBar: AppBarLayout
    lateinit var db: DatabaseHandler
    lateinit var themelin :LinearLayout
    lateinit var themestatus :TextView
    lateinit var languages :TextView
    lateinit var accountLinearlayout :LinearLayout
    lateinit var profileimg :ImageView
    lateinit var signinTextview :TextView
    lateinit var premiumlin :LinearLayout
    lateinit var premiumcrown :ImageView
    lateinit var removeads :TextView
    lateinit var moreapp :TextView
    lateinit var shareapp :TextView
    lateinit var terms :TextView
    lateinit var yt :ImageView
    lateinit var fb :ImageView
    lateinit var insta :ImageView
    /**
     * 1 means the dark theme was chosen for this screen and 0 the light one; it is set by the
     * theme_selection switch and read only once to pick the style for setTheme.
     */
    var themeflag=0
    /**
     * Language code read from preferences; it forms the messaging topic name, so a language "en"
     * subscribes to recipe_en.
     */
    lateinit var lang :String
    lateinit var notificationLinearlayout :LinearLayout
    lateinit var notificationTextview :TextView
    lateinit var notificationstatusTextview :TextView
    lateinit var progressBar :LinearProgressIndicator
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val sharedPref = getSharedPreferences("pref", 0)
        val theme_selection = sharedPref.getInt("theme_selection", 0)
        // Read once here; the premium row, its label and the ad block all use this captured value,
        // so a purchase made elsewhere shows only after this screen is created again.
        val premiumuser = sharedPref.getInt("premiumuser", 0)
        val displayname =  sharedPref.getString("displayname", "")
        val photourl =  sharedPref.getString("photourl", "")
        lang =  sharedPref.getString("lang", "").toString()
        // 0 means subscribed and is shown as ON, 1 means unsubscribed and is shown as OFF; a
        // missing key counts as ON.
        val notificationint =  sharedPref.getInt("notification", 0)
        val editor = getSharedPreferences("pref", Context.MODE_PRIVATE).edit()

        // Maps theme_selection 0 to follow the system night mode, 1 to light and 2 to dark, and
        // stores the resolved style under "theme". Any other value writes nothing and leaves
        // themeflag at 0, so the light theme is used.
        when (theme_selection) {
            0 -> {
                when (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                    Configuration.UI_MODE_NIGHT_YES -> {
                        //Night
                        editor.putInt("theme", R.style.DarkTheme)
                        editor.commit()
                        themeflag=1
                    }
                    Configuration.UI_MODE_NIGHT_NO -> {
                        //Day
                        editor.putInt("theme", R.style.AppTheme)
                        editor.commit()
                        themeflag=0
                    }

                    Configuration.UI_MODE_NIGHT_UNDEFINED -> {
                        editor.putInt("theme", R.style.AppTheme)
                        editor.commit()
                        themeflag=0
                    }
                }
            }
            1 -> {
                editor.putInt("theme", R.style.AppTheme)
                editor.commit()
                themeflag=0

            }
            2 -> {
                editor.putInt("theme", R.style.DarkTheme)
                editor.commit()
                themeflag=1

            }
        }

        // setTheme must run before setContentView so that the inflated views pick up the chosen
        // style.
        if (themeflag==1){
            setTheme(R.style.DarkTheme)
        }else{
            setTheme(R.style.AppTheme)
        }



        setContentView(R.layout.activity_settings)

        db= DatabaseHandler(this)
        appBar = findViewById(R.id.appBar)
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }

        toolbar.title= getString(R.string.settings)
        themelin = findViewById(R.id.themelin)
        themestatus = findViewById(R.id.themestatus)
        languages = findViewById(R.id.languages)
        accountLinearlayout = findViewById(R.id.accountLinearlayout)
        profileimg = findViewById(R.id.profileimg)
        signinTextview = findViewById(R.id.signinTextview)
        premiumlin = findViewById(R.id.premiumlin)
        removeads = findViewById(R.id.removeads)
        premiumcrown = findViewById(R.id.premiumcrown)
        notificationLinearlayout = findViewById(R.id.notificationLinearlayout)
        notificationTextview = findViewById(R.id.notificationTextview)
        notificationstatusTextview = findViewById(R.id.notificationstatusTextview)
        moreapp = findViewById(R.id.moreapp)
        shareapp = findViewById(R.id.shareapp)
        terms = findViewById(R.id.terms)
        yt = findViewById(R.id.yt)
        fb = findViewById(R.id.fb)
        insta = findViewById(R.id.insta)
        progressBar = findViewById(R.id.progressBar)

        if (notificationint==0){
            notificationstatusTextview.text="ON"
        }else{
            notificationstatusTextview.text="OFF"
        }

        // Each tap flips the topic subscription. The row is made unclickable until the task
        // completes, so a second tap cannot start a parallel request. On failure the label and the
        // stored flag stay as they were, but the row is still re-enabled.
        notificationLinearlayout.setOnClickListener {
            notificationLinearlayout.isClickable=false
            progressBar.visibility=View.VISIBLE
            // Reads the preference at tap time rather than the value captured in onCreate, so
            // repeated taps alternate correctly after each committed change.
            if (sharedPref.getInt("notification", 0)==0) {
                Firebase.messaging.unsubscribeFromTopic("recipe_$lang")
                    .addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            notificationstatusTextview.text="OFF"
                            editor.putInt("notification", 1)
                            editor.commit()
                        }
                        progressBar.visibility=View.GONE
                        notificationLinearlayout.isClickable=true
                    }
            }else{
                Firebase.messaging.subscribeToTopic("recipe_$lang")
                    .addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            notificationstatusTextview.text="ON"
                            editor.putInt("notification", 0)
                            editor.commit()
                        }
                        progressBar.visibility=View.GONE
                        notificationLinearlayout.isClickable=true
                    }
            }
        }

        // A theme_selection outside 0 to 2 leaves the label as the layout defines it.
        when (theme_selection) {
            0 -> {
                themestatus.text= getString(R.string.system_default)
            }
            1 -> {
                themestatus.text= getString(R.string.light)
            }
            2 -> {
                themestatus.text= getString(R.string.dark)
            }
        }
        languages.setOnClickListener{
          val intethome= Intent(this, LanguageActivity::class.java)
            intethome.putExtra("enableBackpress","yes")
            startActivity(intethome)
        }
        themelin.setOnClickListener{
            themeDialogbox()
        }

        // A stored display name is treated as a signed-in user: the name replaces the sign-in
        // label and the avatar is shown. The launcher icon is used instead of the stored photo
        // when the URL is empty or equals the fixed default-image address.
        if (displayname!=""){
            profileimg.visibility= View.VISIBLE
            signinTextview.text=displayname
            if (photourl != "http://203.0.113.10/~appuser/images/default.jpg" && photourl != "") {
                Glide
                    .with(this)
                    .load(photourl)
                    .circleCrop()
                    .into(profileimg)
            }else{
                Glide
                    .with(this)
                    .load(R.mipmap.ic_launcher)
                    .circleCrop()
                    .into(profileimg)
            }
        }else{
            profileimg.visibility= View.GONE
        }


        accountLinearlayout.setOnClickListener{
            val intethome= Intent(this, UserProfileActivity::class.java)
            startActivity(intethome)
        }

        premiumlin.setOnClickListener{

            // Premium users get a dialog that links to the store's subscription management page;
            // everyone else is sent to PurchaseActivity.
            if (premiumuser==1){
                val layoutInflater = layoutInflater
                val dialogLayout = layoutInflater.inflate(R.layout.dialogbox_premium_user, null)
                val manage_subscription = dialogLayout.findViewById<TextView>(R.id.manage_subscription)
                val builder  = AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(dialogLayout)
                val alertDialog: AlertDialog = builder.create()
                alertDialog.show()
                // The dialog stays open after this link is followed; it can be cancelled by
                // tapping outside it or pressing back.
                manage_subscription.setOnClickListener {
                    val uri: String = "https://play.google.com/store/account/subscriptions"
                    val update = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
                    startActivity(update)
                }
            }else{
                val intethome= Intent(this, PurchaseActivity::class.java)
                startActivity(intethome)
            }
        }

        if (premiumuser==1){
            removeads.text=getString(R.string.premium_member)
            premiumcrown.setImageResource(R.drawable.crown)
        }else{
            removeads.text=getString(R.string.purchase_menu)
            premiumcrown.setImageResource(R.drawable.ic_premium)
        }

        moreapp.setOnClickListener{
            // Tries the market: scheme first, which needs a store app to handle it.
            // MyStartActivity returns false only on ActivityNotFoundException, and in that case
            // the same developer search is opened as a web page; the result of that second attempt
            // is not checked.
            var intent =
                Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:" + getString(R.string.console)))
            if (!MyStartActivity(intent)) {
                intent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(
                        "https://play.google.com/store/apps/developer?id="
                                + getString(R.string.console)
                    )
                )
                MyStartActivity(intent)
            }
        }

        shareapp.setOnClickListener{
            val sendIntent = Intent()
            sendIntent.action = Intent.ACTION_SEND
            sendIntent.type = "text/plain"
            // The shared text is the caption followed by a store details link built from the
            // packagename string.
            sendIntent.putExtra(
                Intent.EXTRA_TEXT, (getString(R.string.share_app_caption) + " https://play.google.com/store/apps/details?id=" + getString(
                    R.string.packagename
                ))
            )
            startActivity(Intent.createChooser(sendIntent, getString(R.string.share_via)))
        }

        terms.text= getString(R.string.privacy) + " & " + getString(R.string.terms)
        terms.setOnClickListener {
            termsDialogbox()
        }

        yt.setOnClickListener {
            // setPackage limits the view to the YouTube app. If that app is not installed,
            // startActivity throws and the catch opens the same channel in any handler, such as a
            // browser.
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID"))
                intent.setPackage("com.google.android.youtube")
                startActivity(intent)
            } catch (e: Exception) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID")))
            }
        }

        fb.setOnClickListener {
            val intentfb = getOpenFacebookIntent(this)
            // resolveActivity guards against devices with no handler for the intent; in that case
            // the tap does nothing.
            if (intentfb.resolveActivity(packageManager) != null) {
                startActivity(intentfb)
            }
        }

        insta.setOnClickListener {
            val intentInsta = getOpenInstaIntent(this)
            if (intentInsta.resolveActivity(packageManager) != null) {
                startActivity(intentInsta)
            }
        }
        // The frame stays hidden until an ad is actually delivered, so a failed load leaves no
        // empty space; premium users never request one.
        val frameLayout = findViewById<FrameLayout>(R.id.ad_frame)
        frameLayout.visibility= View.GONE
        if(premiumuser==0){
            val adLoader: AdLoader =
                AdLoader.Builder(this, getString(R.string.native_ad_unit_content))
                    .forNativeAd { nativeAd ->
                        frameLayout.visibility= View.VISIBLE
                        val adView =
                            layoutInflater.inflate(R.layout.nativead_detail2, null) as NativeAdView
                        populateNativeAdView(nativeAd, adView)
                        // removeAllViews keeps at most one ad view in the frame, even if the
                        // callback fires more than once.
                        frameLayout.removeAllViews()
                        frameLayout.addView(adView)
                    }.build()
            // termsaccept 2 is the value stored when the terms dialog is declined; the AdMob npa
            // extra set to "1" then asks for non-personalized ads. Values 0 and 1 send a default
            // request.
            if (sharedPref.getInt("termsaccept", 0) == 2) {
                val extras = Bundle()
                extras.putString("npa", "1")
                adLoader.loadAd(AdRequest.Builder().addNetworkExtrasBundle(
                    AdMobAdapter::class.java, extras).build()
                )
            } else {
                adLoader.loadAd(AdRequest.Builder().build())
            }

        }
        // Analytics failures are swallowed so they cannot stop the screen from opening.
        try {
            //********** Firebase Analytics **********
            val mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
            val params = Bundle()
            params.putString("screen_class", "SettingsActivity")
            // The event name is prefixed with the appname string, for example appname "X" logs
            // X_Settings_Activity.
            mFirebaseAnalytics.logEvent(getString(R.string.appname) + "_Settings_Activity", params);
        } catch (e: Exception) {
        }
    }


    /**
     * Shows the privacy and terms consent dialog. Agree stores termsaccept 1 and disagree stores
     * 2, which the ad request in onCreate reads. Closing the dialog any other way stores nothing.
     * A new value affects ads only the next time onCreate runs.
     */
    fun termsDialogbox() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val window = dialog.window
        // A transparent window background lets the layout's own shape show without the default
        // dialog frame.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setContentView(R.layout.dialogbox_policy_and_terms)
        dialog.show()

        // These lookups run after setContentView, so the views exist; they are found on the
        // dialog, not on the activity.
        val messageTextview =
            dialog.findViewById<TextView>(R.id.messageTextview)
        val privacylinkTextview =
            dialog.findViewById<TextView>(R.id.privacylinkTextview)
        val termslinkTextview =
            dialog.findViewById<TextView>(R.id.termslinkTextview)
        val disagreeTextview =
            dialog.findViewById<TextView>(R.id.disagreeTextview)
        val agreeTextview =
            dialog.findViewById<TextView>(R.id.agreeTextview)
        // LinkMovementMethod is needed for the anchors in the HTML message to respond to taps.
        messageTextview.movementMethod = LinkMovementMethod.getInstance();
        messageTextview.setText( HtmlCompat.fromHtml(getString(R.string.consent_dialog)+
                "<br>Refer : <a href=\"https://www.youtube.com/t/terms\">YouTube's Terms of Service</a>"
                +" and <a href=\"http://www.google.com/policies/privacy\">Google Privacy Policy</a>"+
                " for more details.", HtmlCompat.FROM_HTML_MODE_LEGACY))


        termslinkTextview.setOnClickListener {
            // If no app can open the link, the catch ignores the tap and the dialog stays open.
            try {
                val openUrl = Intent(Intent.ACTION_VIEW)
                openUrl.data = Uri.parse("http://app-policies.example/terms.php")
                startActivity(openUrl)
            } catch (e: Exception) {
            }
        }
        privacylinkTextview.setOnClickListener {
            try {
                val openUrl = Intent(Intent.ACTION_VIEW)
                openUrl.data = Uri.parse("http://app-policies.example/privacy.php")
                startActivity(openUrl)
            } catch (e: Exception) {
            }
        }
        agreeTextview.setOnClickListener {
            val editor = getSharedPreferences("pref", Context.MODE_PRIVATE).edit()
            editor.putInt("termsaccept", 1)
            editor.commit()
            dialog.dismiss()
        }
        disagreeTextview.setOnClickListener {
            val editor = getSharedPreferences("pref", Context.MODE_PRIVATE).edit()
            editor.putInt("termsaccept", 2)
            editor.commit()
            dialog.dismiss()
        }

    }



    //Theme Change Dialogbox
    fun themeDialogbox() {
        // Each of the three options stores its index as theme_selection, matching the 0, 1, 2
        // mapping in onCreate, then dismisses the dialog and restarts through themeApplied. The
        // style itself is resolved later, when onCreate runs again.
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialogbox_theme)
        dialog.show()
        // One editor serves all three handlers; only one of them fires before the dialog closes.
        val editor = getSharedPreferences("pref", Context.MODE_PRIVATE).edit()
        val theme0 =
            dialog.findViewById<TextView>(R.id.theme0)
        val theme1 =
            dialog.findViewById<TextView>(R.id.theme1)
        val theme2 =
            dialog.findViewById<TextView>(R.id.theme2)
        theme0.setOnClickListener {
            editor.putInt("theme_selection", 0)
            editor.commit()
            dialog.dismiss()
            themeApplied()
        }
        theme1.setOnClickListener {
            editor.putInt("theme_selection", 1)
            editor.commit()
            dialog.dismiss()
            themeApplied()
        }
        theme2.setOnClickListener {
            editor.putInt("theme_selection", 2)
            editor.commit()
            dialog.dismiss()
            themeApplied()
        }

    }

    /**
     * finishAffinity closes this activity and those below it in the same task, so no screen keeps
     * its old theme. The app then starts again at HomeActivity. The Toast is shown before
     * finishing, and its display outlives the closed activity.
     */
    fun themeApplied(){
        Toast.makeText(this, getString(R.string.theme_applied),Toast.LENGTH_SHORT).show()
        finishAffinity()
        val intethome= Intent(this, HomeActivity::class.java)
        startActivity(intethome)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId){
            android.R.id.home ->{
                // The toolbar up arrow behaves like the back button; the result of the super call
                // is still returned.
                onBackPressed()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * getPackageInfo throws when the Facebook app is absent, and the catch then returns the web
     * page intent instead of the app-only fb: link.
     */
    fun getOpenFacebookIntent(context: Context): Intent {
        return try {
            context.getPackageManager().getPackageInfo("com.facebook.katana", 0)
            Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/000000000000000"))
        } catch (e: Exception) {
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://www.facebook.com/examplepage")
            )
        }
    }
    /**
     * Same check for Instagram; both branches are plain view intents, and the first uses the /_u/
     * path form that the installed app is expected to open.
     */
    fun getOpenInstaIntent(context: Context): Intent {
        return try {
            context.getPackageManager().getPackageInfo("com.instagram.android", 0)
            Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/_u/exampleprofile"))
        } catch (e: Exception) {
            Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/exampleprofile"))
        }
    }

    /**
     * Only ActivityNotFoundException is caught; any other exception from startActivity propagates
     * to the caller.
     */
    private fun MyStartActivity(aIntent: Intent?): Boolean {
        try {
            startActivity(aIntent)
        } catch (e: ActivityNotFoundException) {
            return false
        }
        return true
    }
    /**
     * Registers the headline, media and call-to-action views with the NativeAdView before
     * setNativeAd so the ads SDK can track them; setNativeAd therefore has to come last.
     */
    private fun populateNativeAdView(nativeContentAd: NativeAd, adView: NativeAdView) {
        adView.headlineView = adView.findViewById(R.id.contentad_headline)
        adView.mediaView= adView.findViewById(R.id.contentad_image)
        adView.callToActionView = adView.findViewById(R.id.contentad_call_to_action)
        (adView.headlineView as TextView).text = nativeContentAd.headline
        adView.mediaView.setMediaContent(nativeContentAd.mediaContent)
        // INVISIBLE rather than GONE keeps the button's space, so the layout does not shift when
        // an ad has no call to action.
        if (nativeContentAd.callToAction == null) {
            adView.callToActionView.visibility=View.INVISIBLE
        } else {
            adView.callToActionView.visibility=View.VISIBLE
            (adView.callToActionView as Button).text = nativeContentAd.callToAction
        }
        adView.setNativeAd(nativeContentAd)
    }
}

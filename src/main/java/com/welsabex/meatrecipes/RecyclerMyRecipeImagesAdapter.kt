/*
 * Shows the user's uploaded recipe photos as a list of cards and opens a preview dialog for
 * whichever card is tapped. Each card's image loads through Glide, and a colour-coded label shows
 * the photo's approval status. Before the dialog opens, a tap may first show a full-screen
 * interstitial ad. This happens only when one has been preloaded and at least 50 seconds have
 * passed since the last ad time stored in shared preferences. loadAd keeps mInterstitialAd filled.
 * itemclick builds the dialog, whose buttons either ask the hosting MyRecipeImagesActivity to
 * delete the photo or open DetailActivity for the recipe the photo belongs to.
 */
package com.welsabex.meatrecipes

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

import java.util.ArrayList
import java.util.Calendar
import kotlin.math.abs

class RecyclerMyRecipeImagesAdapter(val activity:Activity, val context: Context, val list:ArrayList<ItemMyRecipeImagesData>):
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * The cast runs at construction, so passing any other Activity type throws ClassCastException
     * before the list is shown; the typed reference is needed to call deleteMyRecipeImage from the
     * dialog.
     */
    val activityforfunction = activity as MyRecipeImagesActivity
    /**
     * Holds the next ready interstitial. It is null until a load succeeds, after a failed load,
     * once an ad has been shown, and for the whole lifetime of the adapter when the user is
     * premium; a null value makes taps open the dialog directly.
     */
    var mInterstitialAd: InterstitialAd? = null
    /**
     * The theme, language, consent and premium values below are read once here, so preference
     * changes made while this adapter exists are not seen until a new adapter is built.
     */
    var prefs: SharedPreferences = activity.getSharedPreferences("pref", Context.MODE_PRIVATE)
    val themeint = prefs.getInt("theme", R.style.AppTheme)
    val lang = prefs.getString("lang", "")
    val termsaccept = prefs.getInt("termsaccept", 0)
    val premiumuser = prefs.getInt("premiumuser", 0)
    /**
     * Starts the asynchronous ad load at construction so an ad may be ready before the first tap;
     * taps made before it arrives skip the ad.
     */
    init {
        loadAd()
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_myrecipe_image, parent, false)
        return ItemMyRecipeImagesHolder(view)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemMyRecipeImagesHolder = holder as ItemMyRecipeImagesHolder

        val status = list[position].imagestatus

        // Status values other than "0", "1" and "2" fall to the empty branch, which leaves a
        // recycled holder with the label text and colour of the item it showed before.
        when(status){
            "0"->{
                itemMyRecipeImagesHolder.imagestatus.text = context.getString(R.string.pending_approve)
                itemMyRecipeImagesHolder.imagestatus.setBackgroundColor(Color.parseColor("#158996"))
            }
            "1"->{
                itemMyRecipeImagesHolder.imagestatus.text = context.getString(R.string.approve)
                itemMyRecipeImagesHolder.imagestatus.setBackgroundColor(Color.parseColor("#1baa68"))
            }
            "2"->{
                itemMyRecipeImagesHolder.imagestatus.text = context.getString(R.string.rejected)
                itemMyRecipeImagesHolder.imagestatus.setBackgroundColor(Color.parseColor("#f44636"))
            }
            else ->{}
        }
        Glide.with(activity)
            .load(list[position].imageurl)
            .centerCrop()
            .into(itemMyRecipeImagesHolder.image)

        itemMyRecipeImagesHolder.itemcard.setOnClickListener{
            if (mInterstitialAd != null) {
                val mLastClickTime = prefs.getLong("adintervaltracker", 0)
                val elapsedMillis = Calendar.getInstance().timeInMillis
                // abs makes the check work even if the stored time is later than now; e.g. stored
                // 10,000 ms and now 70,000 ms gives 60,000 > 50,000, so the ad shows, while now
                // 40,000 ms gives 30,000 and the dialog opens directly.
                if (abs(mLastClickTime - elapsedMillis) > 50000) {

                    // The new timestamp is saved synchronously with commit before showing, so
                    // another tap within 50 seconds, here or on any screen using the same key,
                    // skips the ad.
                    val editor = prefs.edit()
                    editor.putLong("adintervaltracker", elapsedMillis)
                    editor.commit()

                    mInterstitialAd?.show(activity)
                    // Dismissal and show failure both lead to itemclick, so the tap still reaches
                    // the preview. Once the ad is showing, the used ad is dropped and a fresh load
                    // begins.
                    mInterstitialAd?.fullScreenContentCallback =
                        object : FullScreenContentCallback() {
                            override fun onAdDismissedFullScreenContent() {
                                itemclick(position)
                            }

                            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                                itemclick(position)
                            }

                            override fun onAdShowedFullScreenContent() {
                                mInterstitialAd = null
                                loadAd()
                            }
                        }

                } else {
                    itemclick(position)
                }
            } else {
                itemclick(position)
            }
        }

    }

    fun loadAd(){
        // Premium users never trigger a load, so mInterstitialAd stays null and every tap goes
        // straight to itemclick.
        if (premiumuser == 0) {
            var adRequest = AdRequest.Builder().build()
            // When termsaccept is 2, the request is rebuilt with the AdMob "npa" extra set to "1",
            // which asks for non-personalized ads.
            if (termsaccept == 2) {
                val extras = Bundle()
                extras.putString("npa", "1")
                adRequest = AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
                    .build()
            }
            InterstitialAd.load(
                activity,
                activity.getString(R.string.full_ad_unit_id),
                adRequest,
                object : InterstitialAdLoadCallback() {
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
     * Builds and shows a dialog with a large fitCenter preview of the tapped photo. The position
     * captured when the card was bound selects the list entry for both buttons.
     */
    fun itemclick(position: Int){
        // Only the exact DarkTheme resource gets the black dialog style; any other stored theme,
        // including the AppTheme default, gets the white one.
        val alertDialogTheme =
            if(themeint == R.style.DarkTheme){
                R.style.MyAlertDialogThemeblack
            } else {
                R.style.MyAlertDialogThemewhite
            }
        val builder = AlertDialog.Builder(ContextThemeWrapper(context, alertDialogTheme))
        val layoutInflater = LayoutInflater.from(activity)
        val photoPreviewDialogBox = layoutInflater.inflate(R.layout.dialogbox_photo_preview2, null)
        val previewImage = photoPreviewDialogBox.findViewById<ImageView>(R.id.previewImageview)

        Glide.with(activity)
            .load(list[position].imageurl)
            .fitCenter()
            .into(previewImage)

        builder.setView(photoPreviewDialogBox)
        // Delete passes only the image id to the activity, which performs the removal.
        builder.setNegativeButton(context.getString(R.string.delete_image)
        ) { _, _ ->

            //delete image
            activityforfunction.deleteMyRecipeImage(list[position].id)
        }
        // The detail URL combines a string resource, the photo's recipe id and the stored
        // language; DetailActivity also receives the id, the language and an empty page title.
        builder.setPositiveButton(context.getString(R.string.view_recipe)
        ) { _, _ ->

            //open recipe detail
            val url =
                "http://203.0.113.10/~appsite/" + activity.getString(R.string.hbrecipes2) + "/commoncodes/searchdetails4.php?id=" + list[position].recipeid + "&lang=" + lang
            val intent = Intent(activity, DetailActivity::class.java)
            intent.putExtra("url",url)
            intent.putExtra("id", list[position].recipeid)
            intent.putExtra("lang",lang)
            intent.putExtra("pageTitle", "")
            activity.startActivity(intent)
        }

        builder.show()
    }
    class ItemMyRecipeImagesHolder(view: View): RecyclerView.ViewHolder(view) {
        val itemcard: CardView = view.findViewById(R.id.itemcard)
        val image: ImageView = view.findViewById(R.id.image)
        val imagestatus: TextView = view.findViewById(R.id.imagestatus)
    }
}

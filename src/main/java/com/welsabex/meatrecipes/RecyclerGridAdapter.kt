/*
 * Shows a grid of recipe cards mixed with native ad slots in a RecyclerView, and opens a detail
 * screen when a card is tapped. Entries whose id is "-" are bound as native ads. All other entries
 * show a name, calories, duration, favorite count and a Glide-loaded image. An interstitial is
 * preloaded at construction and shown on a card tap at most once per 50 seconds, which is tracked
 * by a timestamp in the "pref" preferences. Navigation always goes through itemclick, either at
 * once or from the interstitial's dismiss or show-failure callback.
 */
package com.welsabex.meatrecipes

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView

import java.util.Calendar
import kotlin.math.abs

class  RecyclerGridAdapter(val activity: Activity,val context: Context, val list: ArrayList<ItemGridData>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Null until loadAd's callback delivers an ad, after a load failure, and again once the ad has
     * been shown; while null, a card tap goes straight to itemclick.
     */
    var mInterstitialAd: InterstitialAd? = null
    var prefs: SharedPreferences = activity.getSharedPreferences("pref", 0)
    var lang: String? = null
    /**
     * Both values are read once, at construction, so later preference changes don't reach this
     * adapter instance; termsaccept == 2 makes both ad paths add the "npa" AdMob extra.
     */
    val termsaccept = prefs.getInt("termsaccept",0)
    val premiumuser  = prefs.getInt("premiumuser",0)

    init {
        // Falls back to an empty string when unset; lang is passed unchanged into the detail URL
        // and intent extras.
        lang = prefs.getString("lang","")
        // Starting the load here gives the interstitial time to be ready before the first card
        // tap.
        loadAd()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            // Any view type other than VIEW_TYPE_ITEM gets the ad layout.
            VIEW_TYPE_ITEM -> ItemGridHolder(LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_grid, parent, false))
            else -> ItemGridAdHolder(LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_grid_ad, parent, false))
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun getItemViewType(position: Int): Int {
        // Entries with the id "-" are ad placeholders.
        return  if (list[position].id.equals("-")) VIEW_TYPE_AD else VIEW_TYPE_ITEM
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        when (getItemViewType(position)) {
            VIEW_TYPE_AD -> {
                val adHolder = holder as ItemGridAdHolder
                // A new AdLoader and request are made on every bind, so an ad slot scrolled back
                // into view loads a fresh native ad.
                val adLoader = AdLoader.Builder(activity, activity.getString(R.string.native_ad_unit_content))
                        .forNativeAd { nativeContentAd ->
                            populateNativeAdView(nativeContentAd, adHolder.nativeadview)

                        }.build()
                if(termsaccept == 2) {
                    val extras = Bundle()
                    extras.putString("npa", "1")
                    adLoader.loadAd(AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter::class.java, extras).build())
                }else{
                    adLoader.loadAd(AdRequest.Builder().build())
                }
            }
            else -> {
                val itemGridHolder = holder as ItemGridHolder

                // itemclick repeats this same call to build the page title.
                val joinedNameCleared = HtmlContentCleaner().htmlcontentclearer(list[position].recipename.toString())
                itemGridHolder.recipename.text = joinedNameCleared


                val calorie = list[position].calories + " " + context.getString(R.string.calories)
                itemGridHolder.gridcalorie.text = calorie

                val dur = list[position].duration
                // Clearing the text on null keeps a recycled view from showing a previous item's
                // duration.
                if (dur != null) {
                    itemGridHolder.gridduration.text = dur.trim()
                } else
                    itemGridHolder.gridduration.text = null

                itemGridHolder.gridfavorites.text=list[position].favcount

                // Binding Glide to the activity ties the image request to that activity's
                // lifecycle.
                Glide.with(activity)
                        .load(list[position].imgurl)
                        .centerCrop()
                        .into(itemGridHolder.image)


                itemGridHolder.griditemcard.setOnClickListener {
                    if (mInterstitialAd != null) {

                        val lastDisplayTimeMillis = prefs.getLong("adintervaltracker", 0)
                        val currentSystemTimeMillis = Calendar.getInstance().timeInMillis
                        // Example: last shown at 1,000,000 ms and tapped at 1,040,000 ms gives
                        // 40,000, which is not over 50,000, so it navigates directly; at 1,060,000
                        // ms the ad shows. The default of 0 lets the first tap qualify, and abs
                        // also counts a clock set backwards.
                        if (abs(lastDisplayTimeMillis - currentSystemTimeMillis) > 50000) {
                            val editor = prefs.edit()
                            editor.putLong("adintervaltracker", currentSystemTimeMillis)
                            // commit writes synchronously, so the new timestamp is stored before
                            // the ad takes over the screen.
                            editor.commit()
                            mInterstitialAd?.show(activity)

                                // Dismissal and failure to show both call itemclick with the
                                // captured position, so the detail screen opens after the ad is
                                // gone.
                                mInterstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                                    override fun onAdDismissedFullScreenContent() {
                                        itemclick(position)
                                    }

                                    override fun onAdFailedToShowFullScreenContent(adError: AdError?) {
                                        itemclick(position)
                                    }

                                    override fun onAdShowedFullScreenContent() {
                                        // Dropping the shown ad and reloading at once lets the
                                        // next qualifying tap use a new interstitial.
                                        mInterstitialAd = null
                                        loadAd()
                                    }
                                }

                        } else {
                            itemclick(position)
                        }
                    }
                    else{
                        itemclick(position)
                    }
                }

            }
        }


    }


    /**
     * Registers the headline, media and call-to-action views on the NativeAdView, fills them from
     * the ad, and only then calls setNativeAd.
     */
    private fun populateNativeAdView(nativeContentAd: NativeAd, adView: NativeAdView) {

        adView.headlineView = adView.findViewById(R.id.contentad_headline)
        adView.mediaView = adView.findViewById(R.id.contentad_image)
        adView.callToActionView = adView.findViewById(R.id.contentad_call_to_action)

        (adView.headlineView as TextView).text = nativeContentAd.headline

        adView.mediaView.mediaContent = nativeContentAd.mediaContent


        if (nativeContentAd.callToAction == null) {
            // INVISIBLE hides the button but keeps its layout space.
            adView.callToActionView.visibility = View.INVISIBLE
        } else {
            adView.callToActionView.visibility = View.VISIBLE
            (adView.callToActionView as Button).text = nativeContentAd.callToAction
        }

        // This method tells the Google Mobile Ads SDK that you have finished populating your
        // native ad view with this native ad.
        adView.setNativeAd(nativeContentAd)
    }
    class ItemGridAdHolder(view: View) :  RecyclerView.ViewHolder(view) {
        val nativeadview: NativeAdView = view.findViewById(R.id.nativeadview)

    }


    /**
     * For premium users nothing loads, so mInterstitialAd stays null and every tap navigates
     * directly.
     */
    fun loadAd(){
        if(premiumuser == 0) {
            val adRequest: AdRequest
            if(termsaccept == 2) {
                val extras = Bundle()
                extras.putString("npa", "1")
                adRequest = AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter::class.java, extras).build()
            }else{
                adRequest = AdRequest.Builder().build()
            }
            // The load is asynchronous; mInterstitialAd is set only when a callback arrives.
            InterstitialAd.load(activity,activity.getString(R.string.full_ad_unit_id), adRequest, object : InterstitialAdLoadCallback() {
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
     * Opens DetailActivity with the url, id, lang and cleaned title extras; position must still
     * index a valid entry in list when this runs, including when it is called later from an ad
     * callback.
     */
    fun itemclick(position: Int){
        val joinedNameCleared = HtmlContentCleaner().htmlcontentclearer(list[position].recipename.toString())
        // The id and lang are concatenated into the query string as they are, with no encoding.
        val urlr = "http://203.0.113.10/~appuser/"+activity.getString(R.string.hbrecipes2)+"/commoncodes/searchdetails4.php?id=" +
                list[position].id + "&lang=" + lang
        val detailintent = Intent(activity, DetailActivity::class.java)
        detailintent.putExtra("url", urlr)
        detailintent.putExtra("id",list[position].id)
        detailintent.putExtra("lang", lang)
        detailintent.putExtra("pageTitle", joinedNameCleared)
        activity.startActivity(detailintent)
    }

    /**
     * Looks up the card's six views once per holder, so binding does no view searches.
     */
    class ItemGridHolder(view: View) :  RecyclerView.ViewHolder(view) {
        val griditemcard: CardView = view.findViewById(R.id.griditemcard)
        val image: ImageView = view.findViewById(R.id.image)
        val recipename: TextView = view.findViewById(R.id.recipename)
        val gridcalorie: TextView = view.findViewById(R.id.gridcalorie)
        val gridduration: TextView = view.findViewById(R.id.gridduration)
        val gridfavorites:TextView = view.findViewById(R.id.gridfavorites)

    }

    companion object {

        /**
         * These are the values getItemViewType returns and onCreateViewHolder switches on.
         */
        const val VIEW_TYPE_ITEM = 0
        const val VIEW_TYPE_AD = 1
        }
}

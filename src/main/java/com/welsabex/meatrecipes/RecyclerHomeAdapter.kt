/*
 * Feeds a RecyclerView with home-screen rows, and each row is either a recipe category or a native
 * ad slot, chosen by the item's titleid. Category rows show a cleaned title and a Glide-loaded
 * image. Tapping a category opens GridActivity with a category URL, sometimes after an
 * interstitial ad is shown. An interstitial is requested when the adapter is built and again each
 * time one is shown, and it is kept in mInterstitialAd, which the click handler reads. Consent and
 * premium flags come from the "pref" SharedPreferences once, at construction, and the time of the
 * last interstitial is written back there.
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

class RecyclerHomeAdapter(val activity: Activity, val context: Context, val list: ArrayList<ItemHomeData>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * These values are read once when the adapter is created, so later changes to the preferences
     * are not seen until a new adapter is built.
     */
    var prefs: SharedPreferences = activity.getSharedPreferences("pref", Context.MODE_PRIVATE)
    var lang = prefs.getString("lang", "")
    var region = prefs.getString("region", "")
    val termsaccept = prefs.getInt("termsaccept", 0)
    val premiumuser = prefs.getInt("premiumuser", 0)

    /**
     * Runs before the mInterstitialAd initializer below, because Kotlin runs property initializers
     * and init blocks in the order they are declared.
     */
    init {
        loadAd()
    }

    /**
     * Set only by the load callback in loadAd() and cleared once an ad is shown; while it is null,
     * a tap goes straight to itemclick().
     */
    var mInterstitialAd: InterstitialAd? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == VIEW_TYPE_ITEM) {
            val promotionView = LayoutInflater.from(parent.context).inflate(
                R.layout.item_home, parent, false
            )
            return ItemHomeHolder(promotionView)
        } else {
            val nativeAdLayout = LayoutInflater.from(parent.context).inflate(R.layout.item_home_ad, parent, false)
            return ItemHomeAdHolder(nativeAdLayout)
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun getItemViewType(position: Int): Int {
        // A titleid of exactly "-" marks a placeholder item that shows an ad instead of a
        // category, so the list mixes both kinds of row at the positions the data chooses.
        return if (list[position].titleid == "-") {
            VIEW_TYPE_AD
        } else {
            VIEW_TYPE_ITEM
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewType = getItemViewType(position)

        when (viewType) {
            VIEW_TYPE_ITEM -> {
                val itemholder = holder as ItemHomeHolder

                val newsitemtitle = list[position].title.toString()
                val fixedTitle = HtmlContentCleaner().htmlcontentclearer(newsitemtitle)
                itemholder.homeitemtextview.text = fixedTitle

                Glide.with(activity).load(list[position].imgurl).centerCrop().into(itemholder.homeitemimage)

                // The listener captures this bind's position and uses it later in itemclick(),
                // possibly after an ad has been dismissed.
                itemholder.homeitemcard.setOnClickListener {

                    if (mInterstitialAd != null){
                        val storedTimeMillis = prefs.getLong("adintervaltracker", 0)
                        val currentTimeMillis = Calendar.getInstance().timeInMillis

                        // abs() makes a stored time that lies in the future, for example after a
                        // clock change, still count as a gap. With nothing stored the default is
                        // 0, so the gap equals the current epoch millis and the first tap can show
                        // an ad.
                        val elapsedMillis = abs(storedTimeMillis - currentTimeMillis)

                        // Interstitials are spaced at least 50000 ms apart. A tap 30000 ms after
                        // the last ad navigates directly.
                        if (elapsedMillis > 50000){
                            val editor = prefs.edit()
                            editor.putLong("adintervaltracker", currentTimeMillis)
                            // commit() writes synchronously, so the new timestamp is stored before
                            // the ad is shown.
                            editor.commit()

                            mInterstitialAd?.show(activity)

                            // Navigation waits for the ad to be dismissed or to fail. The show
                            // callback only drops the used ad and requests the next one.
                            mInterstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {

                                override fun onAdDismissedFullScreenContent() {
                                    // Called when ad is dismissed.
                                    itemclick(position)
                                }

                                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                                    // Called when ad fails to show.
                                    itemclick(position)
                                }

                                override fun onAdShowedFullScreenContent() {
                                    // Called when ad is shown.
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

            VIEW_TYPE_AD -> {

                val itemadholder = holder as ItemHomeAdHolder

                // Every bind of an ad row builds a new loader and requests a new native ad,
                // including when a recycled holder is rebound.
                val builder = AdLoader.Builder(activity, activity.getString(R.string.native_ad_unit_content))
                    .forNativeAd { nativeAd ->
                        // Show the ad.
                        populateNativeAdView(nativeAd, itemadholder.nativeadview)
                    }

                val adLoader = builder.build()

                // The "npa" = "1" extra asks AdMob for non-personalized ads, and it is sent only
                // when termsaccept is 2.
                if (termsaccept == 2){
                    val bundle = Bundle()
                    bundle.putString("npa", "1")
                    val adRequest = AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter::class.java, bundle).build()
                    adLoader.loadAd(adRequest)
                } else {
                    adLoader.loadAd(AdRequest.Builder().build())
                }


            }
        }
    }

    class ItemHomeHolder(view: View) : RecyclerView.ViewHolder(view) {
        val homeitemcard: CardView = view.findViewById(R.id.homeitemcard)
        val homeitemimage: ImageView = view.findViewById(R.id.homeitemimage)
        val homeitemtextview: TextView = view.findViewById(R.id.homeitemtextview)
    }

    class ItemHomeAdHolder(view: View) : RecyclerView.ViewHolder(view) {
        val nativeadview: NativeAdView = view.findViewById(R.id.nativeadview)
    }

    companion object {

        const val VIEW_TYPE_ITEM = 0
        const val VIEW_TYPE_AD = 1

    }

    /**
     * Registers the headline, media and call-to-action views with the NativeAdView and fills them
     * from the loaded ad.
     */
    private fun populateNativeAdView(nativeContentAd: NativeAd, adView: NativeAdView) {
        adView.headlineView = adView.findViewById(R.id.contentad_headline)
        adView.mediaView = adView.findViewById(R.id.contentad_image)
        adView.callToActionView = adView.findViewById(R.id.contentad_call_to_action)

        (adView.headlineView as TextView).text = nativeContentAd.headline

        adView.mediaView.setMediaContent(nativeContentAd.mediaContent)

        // INVISIBLE rather than GONE keeps the button's space in the layout when the ad has no
        // call to action.
        if (nativeContentAd.callToAction == null) {
            adView.callToActionView.visibility = View.INVISIBLE
        } else {
            adView.callToActionView.visibility = View.VISIBLE
            (adView.callToActionView as Button).text = nativeContentAd.callToAction
        }

        // Assigned last, after every asset view has been set and filled.
        adView.nativeAd = nativeContentAd
    }

    fun loadAd(){

        // For premium users no interstitial is requested, so mInterstitialAd stays null and every
        // tap navigates directly.
        if (premiumuser == 0) {

            val ad: AdRequest

            if (termsaccept == 2){
                val bundle = Bundle()
                bundle.putString("npa", "1")
                ad = AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter::class.java, bundle).build()
            } else {
                ad = AdRequest.Builder().build()
            }

            InterstitialAd.load(activity, activity.getString(R.string.full_ad_unit_id_2), ad, object : InterstitialAdLoadCallback() {

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    // On failure no retry is made here; the next request happens only when another
                    // adapter is created or an ad is shown.
                    mInterstitialAd = null
                }

                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    mInterstitialAd = interstitialAd
                }
            })

        }

    }

    fun itemclick(position:Int){
        // Spaces become %20 and hyphens become %27, so "Beef Stew" becomes "Beef%20Stew". A null
        // titleid leaves cattitle null, and the URL then contains the text "null".
        val cattitle = list[position].titleid?.replace(" ", "%20")?.replace("-", "%27")
        val fileurl = "http://203.0.113.10/~cookbook/" + activity.getString(R.string.hbrecipes2) + "/" + activity.getString(R.string.gridfile) + "?category=" + cattitle + "&lang=" + lang + "&region=" + region

        val intent = Intent(activity, GridActivity::class.java)
        intent.putExtra("url", fileurl)
        // Only the first character is uppercased, so "pork ribs" becomes "Pork ribs". A null title
        // gives a null extra.
        intent.putExtra("pageTitle", list[position].title?.replaceFirstChar { it.uppercase() })
        intent.putExtra("sortable", "yes")
        activity.startActivity(intent)
    }
}

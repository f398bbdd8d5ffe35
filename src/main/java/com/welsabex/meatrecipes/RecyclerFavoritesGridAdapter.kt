/*
 * Shows favorite recipes as a grid of cards, each with an HTML-cleaned name and a cropped image.
 * Tapping a card opens a detail screen, sometimes after a full-screen interstitial ad. An ad is
 * loaded at construction unless the stored premium flag is set. A tap shows the ad only if one is
 * loaded and more than 50 seconds have passed since the ad time last saved in shared preferences.
 * The recipe then opens once the ad is dismissed or fails to show; in every other case it opens at
 * once.
 */
package com.welsabex.meatrecipes

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

import java.util.Calendar
import kotlin.math.abs

class RecyclerFavoritesGridAdapter(val activity: Activity, val context: Context, val list:ArrayList<RecipeData> )
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Holds a loaded ad, or null. The load callbacks set it, and it is cleared after an ad shows
     * or fails to show.
     */
    var mInterstitialAd: InterstitialAd? = null
    /**
     * Both flags below are read once, when the adapter is built, so later changes to the
     * preferences only apply to a new adapter.
     */
    var prefs: SharedPreferences = activity.getSharedPreferences("pref", Context.MODE_PRIVATE)
    val termsaccept = prefs.getInt("termsaccept", 0)
    val premiumuser = prefs.getInt("premiumuser", 0)

    /**
     * Init blocks run after the property initializers above them, so premiumuser and termsaccept
     * are already set when loadAd reads them.
     */
    init {
        loadAd()
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_favorites, parent, false)
        return ItemFavoritesHolder(view)

    }

    override fun getItemCount(): Int {
        return list.size
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val holderitem = holder as ItemFavoritesHolder

        // itemclick cleans the name the same way to build the pageTitle extra.
        val pg= HtmlContentCleaner()
        val pageTitle = pg.htmlcontentclearer(list[position].name.toString())

        //Bind Data
        holderitem.recipename.text = pageTitle

        Glide.with(activity).load(list[position].imageurl).centerCrop().into(holderitem.image)

        holderitem.griditemcard.setOnClickListener{

            if (mInterstitialAd != null) {

                // The saved time defaults to 0, so the first tap sees a gap of the full epoch
                // milliseconds and shows the ad. Example: last ad at 1,000,000 ms and a tap at
                // 1,040,000 gives 40,000, which is not over 50,000, so the recipe opens directly.
                val adintervaltracker = prefs.getLong("adintervaltracker", 0)
                val curren = Calendar.getInstance().timeInMillis
                val adcontrol = abs(adintervaltracker-curren)

                if (adcontrol > 50000){

                    //Shared Pref save showad time
                    val sharedAdTrackerpref = prefs.edit()
                    // The time is saved before show is called, so the 50-second wait starts even
                    // if showing then fails.
                    sharedAdTrackerpref.putLong("adintervaltracker", curren)
                    sharedAdTrackerpref.commit()

                    mInterstitialAd?.show(activity)
                    mInterstitialAd?.fullScreenContentCallback = object: FullScreenContentCallback() {

                        // Clears the used ad, requests a new one and still opens the recipe, so
                        // the tap is not lost.
                        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                            mInterstitialAd = null
                            loadAd()
                            itemclick(position)
                        }

                        // The shown ad cannot be reused, so the slot is cleared and the next ad
                        // requested here. The recipe opens later, from
                        // onAdDismissedFullScreenContent.
                        override fun onAdShowedFullScreenContent() {
                            mInterstitialAd = null
                            loadAd()

                        }
                        override fun onAdDismissedFullScreenContent() {
                            itemclick(position)
                        }
                    }
                }
                else{
                    // Ad will be shown in next click
                    itemclick(position)
                }
            }
            else{
                //Ad Not loaded yet
                itemclick(position)
            }
        }


    }


    /**
     * Looks up the card, name and image views once, when the holder is created.
     */
    class ItemFavoritesHolder(view: View) : RecyclerView.ViewHolder(view) {
        val griditemcard: CardView = itemView.findViewById(R.id.griditemcard)
        val recipename: TextView = itemView.findViewById(R.id.recipename)
        val image: ImageView = itemView.findViewById(R.id.image)
    }

    /**
     * Premium users never request ads, so mInterstitialAd stays null and every tap opens the
     * recipe directly.
     */
    fun loadAd(){

        if (premiumuser == 0){
            var adRequest: AdRequest? = null

            // Only the value 2 selects the non-personalized request. Any other value, including
            // the default 0, sends a plain request.
            if (termsaccept == 2){
                val extras = Bundle()
                extras.putString("npa","1")     //npa = NonPersonalized Ads
                adRequest = AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter::class.java, extras).build()
            }
            else{
                adRequest = AdRequest.Builder().build()
            }

            InterstitialAd.load(
                activity,
                activity.getString(R.string.full_ad_unit_id),
                adRequest,
                object: InterstitialAdLoadCallback() {

                    // The load callbacks only fill or clear the slot; the click handler decides
                    // whether to use it.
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
     * Opens FavoriteDetailActivity with every recipe field as an extra. The raw name goes in
     * recipename and the cleaned name in pageTitle. The ingrediants field is sent under the key
     * ingredients.
     */
    fun itemclick(position:Int) {
        //Remove Html tags from page title
        val pg= HtmlContentCleaner()
        val pageTitle = pg.htmlcontentclearer(list[position].name.toString())

        //Show Detail Page
        val intent = Intent(activity, FavoriteDetailActivity::class.java)
        intent.putExtra("id", list[position].id)
        intent.putExtra("recipename", list[position].name)
        intent.putExtra("imageurl", list[position].imageurl)
        intent.putExtra("duration", list[position].duration)
        intent.putExtra("ingredients", list[position].ingrediants)
        intent.putExtra("directions", list[position].directions)
        intent.putExtra("servings", list[position].servings)
        intent.putExtra("calory", list[position].calory)
        intent.putExtra("nutfacts", list[position].nutfacts)
        intent.putExtra("pageTitle", pageTitle)
        activity.startActivity(intent)

    }
}

/*
 * Shows the user's own recipes as grid cards, each with a Glide-loaded photo and a name passed
 * through HtmlContentCleaner. Tapping a card opens that recipe in MyRecipeDetailActivity,
 * sometimes after a full-screen interstitial ad. That ad follows the same rules as the photo list:
 * it needs a preloaded ad and more than 50 seconds since the time stored under the shared
 * "adintervaltracker" key. Because both adapters read and write that one key, an ad shown on
 * either screen resets the wait for both. loadAd keeps mInterstitialAd filled, and itemclick
 * performs the navigation.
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
import android.widget.ImageView
import android.widget.TextView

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

class RecyclerMyRecipesGridAdapter(val activity:Activity, val context: Context, val list:ArrayList<ItemMyRecipesGridData>):
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Null whenever no ad is ready, including for premium users, for whom no load is attempted; a
     * null value sends taps straight to itemclick.
     */
    var mInterstitialAd: InterstitialAd? = null
    var prefs: SharedPreferences = activity.getSharedPreferences("pref", Context.MODE_PRIVATE)
    /**
     * The consent and premium flags are read once at construction and stay fixed for this
     * adapter's lifetime.
     */
    val termsaccept = prefs.getInt("termsaccept", 0)
    val premiumuser = prefs.getInt("premiumuser", 0)
    /**
     * Begins loading an ad as soon as the adapter exists; taps made before it finishes skip the
     * ad.
     */
    init {
        loadAd()
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_myrecipe_grid, parent, false)
        return ItemMyRecipesGridHolder(view)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemMyRecipesGridHolder = holder as ItemMyRecipesGridHolder
        itemMyRecipesGridHolder.recipename.text = HtmlContentCleaner().htmlcontentclearer(list[position].recipename)
        Glide.with(activity)
            .load(list[position].imgurl)
            .centerCrop()
            .into(itemMyRecipesGridHolder.image)

        itemMyRecipesGridHolder.griditemcard.setOnClickListener{
            if (mInterstitialAd != null) {
                val mLastClickTime = prefs.getLong("adintervaltracker", 0)
                val elapsedMillis = Calendar.getInstance().timeInMillis
                // Example: last ad at 100,000 ms and now 145,000 ms gives 45,000, which is not
                // above 50,000, so the recipe opens without an ad.
                if (abs(mLastClickTime - elapsedMillis) > 50000) {

                    // The time is committed synchronously before the ad shows, so the wait
                    // restarts even if the ad later fails to display.
                    val editor = prefs.edit()
                    editor.putLong("adintervaltracker", elapsedMillis)
                    editor.commit()

                    mInterstitialAd?.show(activity)
                    // Dismissal or a failure to show both continue to itemclick so the tap is
                    // never lost; once the ad is visible, it is discarded and the next one is
                    // requested.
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
        if (premiumuser == 0) {
            var adRequest = AdRequest.Builder().build()
            // A termsaccept value of 2 adds the "npa" extra with "1", requesting non-personalized
            // ads; any other value uses the plain request.
            if (termsaccept == 2) {
                val extras = Bundle()
                extras.putString("npa", "1")
                adRequest = AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
                    .build()
            }
            InterstitialAd.load(
                activity, activity.getString(R.string.full_ad_unit_id), adRequest,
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
     * Builds the detail URL from a string resource and the recipe id and passes the cleaned name
     * as the page title.
     */
    fun itemclick(position: Int){
        val pageTitle = HtmlContentCleaner().htmlcontentclearer(list[position].recipename)
        val url = "http://203.0.113.10/~appsite/" + context.getString(R.string.hbrecipes2) + "/commoncodes/myrecipedetail2.php?id=" + list[position].id

        // Finishing this activity removes the grid screen from the back stack, so going back from
        // the detail screen does not return to it; startActivity still works because finish does
        // not end the activity at once.
        activity.finish()
        val intent = Intent(activity, MyRecipeDetailActivity::class.java)
        intent.putExtra("url",url)
        intent.putExtra("id", list[position].id)
        intent.putExtra("pageTitle", pageTitle)
        activity.startActivity(intent)
    }
    class ItemMyRecipesGridHolder(view: View): RecyclerView.ViewHolder(view) {
        val griditemcard: CardView = view.findViewById(R.id.griditemcard)
        val image: ImageView = view.findViewById(R.id.image)
        val recipename: TextView = view.findViewById(R.id.recipename)
    }
}

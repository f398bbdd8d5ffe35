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

import java.net.URLEncoder
import java.util.Calendar
import kotlin.math.abs

/**
 * Shows five sections in order (veg, fruit, non-veg, other, preference), each led by one title
 * row. The length arguments count items only, so the list must hold one extra entry per title. The
 * activity must be a RecipeStoreActivity.
 */
class RecyclerKitchenStoreAdapter(val activity: Activity, val context: Context, val list: ArrayList<ItemKitchenStoreData>,val veglen:Int,val fruitslen:Int,val non_veglen:Int,val otherlen:Int,val preferencelen:Int) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    companion object {
        const val VIEW_TYPE_ITEM=0
        const val VIEW_TYPE_TITLE=1
    }
    var mInterstitialAd: InterstitialAd? = null
    /**
     * These values are read once, when the adapter is built. Later preference changes are not seen
     * until a new adapter is created.
     */
    val prefs: SharedPreferences =activity.getSharedPreferences("pref", Context.MODE_PRIVATE)
    val lang=prefs.getString("lang","")
    val region=prefs.getString("region","")
    val termsaccept=prefs.getInt("termsaccept",0)
    val premiumuser=prefs.getInt("premiumuser",0)
    fun loadAd() {
        // Premium users never load an ad, so mInterstitialAd stays null and every click goes
        // straight to itemaddClicklistener.
        if (premiumuser==0) {
            var adRequest: AdRequest
            // When termsaccept is 2, the request carries the AdMob "npa" extra, which asks for
            // non-personalized ads.
            if (termsaccept==2){
                val extras = Bundle()
                extras.putString("npa", "1")
                adRequest = AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter::class.java, extras).build()
            }
            else {
                adRequest = AdRequest.Builder().build()
            }

            InterstitialAd.load(
                activity,
                activity.getString(R.string.full_ad_unit_id_3),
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
     * This must stay below prefs and the values read from it. Kotlin runs initializers in
     * declaration order, so moving it higher would make loadAd read uninitialized properties.
     */
    init{
        loadAd()
    }
    /**
     * The cast runs at construction and throws ClassCastException if the activity is any other
     * type.
     */
    val recipestoreActivity = activity as RecipeStoreActivity

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == VIEW_TYPE_ITEM) {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_kitchenstore, parent, false)
            return ItemKitchenstoreHolder(v)
        } else {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_kitchenstore_title, parent, false)
            return ItemKitchenstoreTitleHolder(v)
        }
    }
    override fun getItemCount(): Int {
        return list.size
    }

    // Each section (veg, fruit, non-veg, other, preference) is preceded by one title row
    override fun getItemViewType(position: Int): Int {
        // Title positions are offset by the number of titles before them. For example, veglen=3
        // and fruitslen=2 put titles at 0, 4 and 7.
        if (position == 0 || position == veglen+1 || position == veglen+fruitslen+2 || position == veglen+fruitslen+non_veglen+3 || position == veglen+fruitslen+non_veglen+otherlen+4){
            return VIEW_TYPE_TITLE
        }
        return VIEW_TYPE_ITEM
    }
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, @SuppressLint("RecyclerView") position: Int) {
        when (getItemViewType(position)) {
            VIEW_TYPE_ITEM -> {
                val itemHolder = holder as ItemKitchenstoreHolder
                val htmlcontentclearer = HtmlContentCleaner()
                val lan = htmlcontentclearer.htmlcontentclearer(list[position].langing.toString())
                itemHolder.itemTextview.text = lan
                Glide.with(activity).load(list[position].imgurl).centerInside()
                    .into(itemHolder.itemImageview)

                // Returning true consumes the long press, so the click listener does not also
                // fire.
                itemHolder.itemcard.setOnLongClickListener{
                    // The trailing "|" is appended before encoding, so it reaches the server as
                    // part of the obj value.
                    val url="http://203.0.113.10/~appuser/"+context.getString(R.string.hbrecipes2)+"/commoncodes/fridgeprocess2.php?obj="+URLEncoder.encode(list[position].ing+"|", "UTF-8")+"&lang="+lang+"&region="+region
                    val intent = Intent(activity, GridActivity::class.java)
                    intent.putExtra("url", url)
                    intent.putExtra("pageTitle", context.getString(R.string.kitchen_store))
                    intent.putExtra("sortable", "no")
                    activity.startActivity(intent)
                    true
                }

                // Every branch ends with exactly one itemaddClicklistener call. When an ad is
                // shown, that call waits until the ad is dismissed or fails to show.
                itemHolder.itemcard.setOnClickListener {
                    if (mInterstitialAd != null) {
                    val adtime=prefs.getLong("adintervaltracker",0)
                    val currentTime=Calendar.getInstance().timeInMillis

                    // Show an interstitial at most once every 50 seconds
                    if (abs(adtime-currentTime)>50000){

                        // The time is stored before show(), so a failed show still starts the
                        // 50-second window. commit writes synchronously.
                        val editor=prefs.edit()
                        editor.putLong("adintervaltracker",currentTime)
                        editor.commit()

                        mInterstitialAd?.show(activity)

                        mInterstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                            override fun onAdDismissedFullScreenContent() {
                                recipestoreActivity.itemaddClicklistener(position)
                            }

                            override fun onAdFailedToShowFullScreenContent(adError: AdError) {

                                // Called when ad fails to show.
                                recipestoreActivity.itemaddClicklistener(position)
                            }

                            override fun onAdShowedFullScreenContent() {

                                // An interstitial can be shown only once, so it is dropped and the
                                // next one is requested as soon as it appears.
                                mInterstitialAd = null
                                loadAd()
                            }
                        }
                    } else {
                        recipestoreActivity.itemaddClicklistener(position)
                    }
                }else{
                    recipestoreActivity.itemaddClicklistener(position)
                }
                }
            }
            VIEW_TYPE_TITLE -> {
                var title=""
                val titleHolder=holder as ItemKitchenstoreTitleHolder
                // These checks must use the same offsets as getItemViewType. Otherwise a title row
                // would bind with an empty title.
                if (position==0){
                    title=context.getString(R.string.veg)
                }
                else if (position==veglen+1){
                    title=context.getString(R.string.fruit)
                }
                else if (position==veglen+fruitslen+2){
                    title=context.getString(R.string.nonveg)
                }
                else if (position==veglen+fruitslen+non_veglen+3){
                    title=context.getString(R.string.other)
                }
                else if (position==veglen+fruitslen+non_veglen+otherlen+4){
                    title=context.getString(R.string.preference)
                }
                titleHolder.titleTextview.text=title
            }
        }
    }

    class ItemKitchenstoreHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val itemcard: CardView=itemView.findViewById(R.id.itemcard)
        val itemImageview: ImageView =itemView.findViewById(R.id.itemImageview)
        val itemTextview: TextView = itemView.findViewById(R.id.itemTextview)
    }

    class ItemKitchenstoreTitleHolder(ItemView: View) : RecyclerView.ViewHolder(ItemView) {
        val titleTextview: TextView = ItemView.findViewById(R.id.titleTextview)
    }
}

/*
 * Backs a search results screen in a RecyclerView. Each row in recipeslist becomes one of three
 * row kinds, chosen by a marker in its id: a header row holding a horizontal video carousel, a
 * native ad slot, or a normal recipe card. The constructor reads the stored preferences and starts
 * loading an interstitial ad. Tapping a card may show that interstitial first, no more than once
 * per 50 seconds, and the detail screen opens through itemclick once the ad is dismissed or fails
 * to show. The interstitial is reloaded as soon as it has been shown.
 */
package com.welsabex.meatrecipes

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.LinearLayoutManager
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

import java.util.ArrayList
import java.util.Calendar

class RecyclerSearchAdapter(val activity: Activity, val context: Context, val search:String, val videoslist:ArrayList<ItemVideoData>, val recipeslist:ArrayList<ItemGridData>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    companion object {
        const val VIEW_AD_ITEM=2
        const val VIEW_TOP_ITEM=1
        const val VIEW_TYPE_ITEM=0
    }
    /**
     * Holds the loaded interstitial. It stays null until the load callback delivers an ad, and it
     * goes back to null once the ad is shown, so clicks made while a reload is pending open the
     * recipe with no ad.
     */
    var mInterstitialAd: InterstitialAd? = null
    var lang: String? =null
    var prefs: SharedPreferences = this.activity.getSharedPreferences("pref", Context.MODE_PRIVATE)
    /**
     * Both flags are read only once, when the adapter is built, so later preference changes are
     * not seen by this instance. A termsaccept of 2 marks every ad request as non-personalized,
     * and a nonzero premiumuser stops interstitial loading.
     */
    val termsaccept = prefs.getInt("termsaccept", 0)
    val premiumuser = prefs.getInt("premiumuser", 0)
    class ItemGridHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val griditemcard: CardView =itemView.findViewById(R.id.griditemcard)
        val image:ImageView =itemView.findViewById(R.id.image)
        val recipename: TextView =itemView.findViewById(R.id.recipename)
        val gridcalorie: TextView =itemView.findViewById(R.id.gridcalorie)
        val gridduration: TextView =itemView.findViewById(R.id.gridduration)
        val gridfavorites: TextView =itemView.findViewById(R.id.gridfavorites)
    }
    class ItemGridAdHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nativeadview: NativeAdView =itemView.findViewById(R.id.nativeadview)
    }
    class ItemVideoRecommendHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val headingsLinearlayout:LinearLayout=itemView.findViewById(R.id.headingsLinearlayout)
        val videorecommendRecyclerview:RecyclerView=itemView.findViewById(R.id.videorecommendRecyclerview)
        val recommendheadingTextview: TextView =itemView.findViewById(R.id.recommendheadingTextview)
        val recommendmoreTextview:TextView=itemView.findViewById(R.id.recommendmoreTextview)
        val bottomtitleTextview:TextView=itemView.findViewById(R.id.bottomtitleTextview)
        val videorecommendCardview:CardView=itemView.findViewById(R.id.videorecommendCardview)
    }
    init{
        // Read before loadAd so the language is set before any click can build a detail URL.
        lang = prefs.getString("lang", "")
        loadAd()
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // VIEW_TOP_ITEM has no branch of its own and falls through to else, which inflates the
        // video recommendation layout.
        return when (viewType) {
            VIEW_TYPE_ITEM -> {
                val view: View = LayoutInflater.from(parent.context).inflate(R.layout.item_grid, parent, false)
                ItemGridHolder(view)
            }
            VIEW_AD_ITEM -> {
                val view: View = LayoutInflater.from(parent.context).inflate(R.layout.item_grid_ad, parent, false)
                ItemGridAdHolder(view)
            }
            else -> {
                val view: View = LayoutInflater.from(parent.context).inflate(R.layout.item_video_recommend, parent, false)
                ItemVideoRecommendHolder(view)
            }
        }
    }
    /**
     * The count covers recipeslist only. Header and ad rows are marker entries inside that list,
     * and videoslist is shown only within the header's carousel.
     */
    override fun getItemCount(): Int {
        return recipeslist.size
    }
    override fun getItemViewType(position:Int):Int{
        // An id of "top" marks the header row and an id of "-" marks an ad slot. Any other id is
        // treated as a real recipe.
        return if(recipeslist[position].id.equals("top")){
            VIEW_TOP_ITEM
        } else if(recipeslist[position].id.equals("-")){
            VIEW_AD_ITEM
        } else{
            VIEW_TYPE_ITEM
        }
    }
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            VIEW_TYPE_ITEM -> {
                //items
                val itemGridHolder = holder as ItemGridHolder
                // Recipe names can hold HTML markup, so it is stripped before display. itemclick
                // does the same for the page title.
                val strippedContentRecipe= HtmlContentCleaner().htmlcontentclearer(recipeslist[position].recipename.toString())
                itemGridHolder.recipename.text = strippedContentRecipe
                // The raw calories value is joined to the localized label with a space.
                val cal=recipeslist[position].calories+" "+this.context.getString(R.string.calories)
                itemGridHolder.gridcalorie.text = cal
                itemGridHolder.gridduration.text = recipeslist[position].duration.trim()
                itemGridHolder.gridfavorites.text = recipeslist[position].favcount
                // Glide loads the remote image and center-crops it to fill the card's image view.
                Glide.with(this.activity).load(recipeslist[position].imgurl)
                    .centerCrop()
                    .into(itemGridHolder.image)
                // The listener captures the position at bind time, and that position is passed on
                // to itemclick.
                itemGridHolder.griditemcard.setOnClickListener {
                    if (mInterstitialAd != null) {
                        val intervaltracker=prefs.getLong("adintervaltracker",0)
                        val calendar= Calendar.getInstance()
                        val currenttime=calendar.timeInMillis
                        // The absolute difference is used, so a stored time that lies in the
                        // future also counts as elapsed distance. With a tracker of 0 (never set),
                        // the first click always qualifies. A second click 30 seconds later gives
                        // 30000, which is not above 50000, so the recipe opens with no ad.
                        val timespent=kotlin.math.abs(intervaltracker-currenttime)
                        if(timespent>50000){
                            val editor=prefs.edit()
                            editor.putLong("adintervaltracker",currenttime)
                            // The new timestamp is written synchronously before the ad is shown,
                            // so the 50-second window starts at this click.
                            editor.commit()
                            mInterstitialAd?.show(this.activity)
                            // Dismissal and show failure both end in itemclick, so the user
                            // reaches the recipe either way.
                            mInterstitialAd?.fullScreenContentCallback = object: FullScreenContentCallback(){
                                override fun onAdDismissedFullScreenContent() {
                                    // Called when ad is dismissed.
                                    itemclick(position)
                                }
                                override fun onAdFailedToShowFullScreenContent(adError: AdError?) {
                                    // Called when ad fails to show.
                                    itemclick(position)
                                }

                                override fun onAdShowedFullScreenContent() {
                                    // Called when ad is showed.
                                    mInterstitialAd = null
                                    // Clearing the reference and reloading right away lets a fresh
                                    // ad be ready for the next click that falls outside the
                                    // interval.
                                    loadAd()
                                }
                            }
                        }else{
                            itemclick(position)
                        }
                    }else{
                        itemclick(position)
                    }
                }
            }
            VIEW_AD_ITEM -> {
                //ads
                val adHolder=holder as ItemGridAdHolder
                // A new loader and request are made on every bind, so a recycled or rebound ad row
                // asks for a fresh native ad each time.
                val adLoader = AdLoader.Builder(activity, activity.getString(R.string.native_ad_unit_content))
                    .forNativeAd {
                        populateNativeAdView(it, adHolder.nativeadview)
                    }
                    .build()
                // This follows the same consent rule as loadAd: value 2 adds the "npa" extra,
                // which asks AdMob for non-personalized ads.
                if (termsaccept == 2) {
                    val extras = Bundle()
                    extras.putString("npa", "1")
                    adLoader.loadAd(AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter::class.java, extras).build())
                } else {
                    adLoader.loadAd(AdRequest.Builder().build())
                }
            }
            else -> {
                //recommended videos
                val recommendHolder=holder as ItemVideoRecommendHolder
                // When there are no videos, the whole carousel card is hidden, while the header
                // row itself stays in the list.
                if(this.videoslist.size==0){
                    recommendHolder.videorecommendCardview.visibility=View.GONE
                }else{
                    recommendHolder.videorecommendCardview.visibility=View.VISIBLE
                }
                // A list of one row means only this header is present and no recipe rows follow
                // it, so the recipes title below it is hidden.
                if(recipeslist.size==1){
                    recommendHolder.bottomtitleTextview.visibility=View.GONE
                }else{
                    recommendHolder.bottomtitleTextview.visibility=View.VISIBLE
                }
                // Resolve the secondary text color from the theme
                val typedValue = TypedValue()
                // The theme's secondary text color is resolved, and its value is inserted into the
                // font tag so that the subtitle's smaller second line is colored by the theme.
                this.context.theme.resolveAttribute(R.attr.secondarytext, typedValue, true)
                val textColorSecondary = typedValue.data
                val htmlString=context.getString(R.string.recommended_title2)+"<br><font color='"+textColorSecondary+"'><small>"+context.getString(R.string.popular_recipe_videos)+"</small></font>"
                recommendHolder.recommendheadingTextview.text = HtmlCompat.fromHtml(htmlString, HtmlCompat.FROM_HTML_MODE_LEGACY)
                // Underlining is done through HTML because a TextView has no plain underline
                // attribute.
                recommendHolder.bottomtitleTextview.text = HtmlCompat.fromHtml("<u>"+context.getString(R.string.recipes)+"</u>", HtmlCompat.FROM_HTML_MODE_LEGACY)
                // A new horizontal layout manager and adapter are attached on each bind, so the
                // carousel always reflects the current videoslist.
                val gCardViewLayoutManager =LinearLayoutManager(this.activity)
                gCardViewLayoutManager.orientation= LinearLayoutManager.HORIZONTAL
                recommendHolder.videorecommendRecyclerview.layoutManager = gCardViewLayoutManager
                val recyclerVideoHorizontalAdapter =RecyclerVideoHorizontalAdapter(this.activity, this.context,1, this.videoslist)
                recommendHolder.videorecommendRecyclerview.adapter=recyclerVideoHorizontalAdapter
                // The "more" link opens the video search screen with the same search term that
                // produced these results.
                recommendHolder.recommendmoreTextview.setOnClickListener{
                    val intent=Intent(this.activity,VideoSearchActivity::class.java)
                    intent.putExtra("search",search)
                    this.activity.startActivity(intent)
                }
            }
        }
    }
    /**
     * The headline, media and call-to-action views must be registered on the NativeAdView before
     * setNativeAd. Otherwise the SDK does not link those views to the ad for click handling.
     */
    private fun populateNativeAdView(nativeContentAd: NativeAd, adView: NativeAdView) {
        adView.headlineView = adView.findViewById(R.id.contentad_headline)
        adView.mediaView = adView.findViewById(R.id.contentad_image)
        adView.callToActionView = adView.findViewById(R.id.contentad_call_to_action)
        (adView.headlineView as TextView).text = nativeContentAd.headline
        adView.mediaView.setMediaContent(nativeContentAd.mediaContent)
        // INVISIBLE rather than GONE keeps the button's space, so the ad layout does not shift
        // when an ad has no call to action.
        if (nativeContentAd.callToAction == null) {
            adView.callToActionView.visibility = View.INVISIBLE
        } else {
            adView.callToActionView.visibility = View.VISIBLE
            (adView.callToActionView as Button).text = nativeContentAd.callToAction
        }
        adView.setNativeAd(nativeContentAd)
    }
    /**
     * Called directly from the card listener and from both interstitial callbacks. It builds the
     * detail URL from a string resource, the recipe id and the stored language, and it passes the
     * id, language and cleaned title as extras as well.
     */
    fun itemclick(position:Int){
        val strippedContentRecipe= HtmlContentCleaner().htmlcontentclearer(recipeslist[position].recipename.toString())
        val url ="http://203.0.113.10/~recipesite/" + activity.getString(R.string.hbrecipes2) + "/commoncodes/searchdetails4.php?id=" +recipeslist[position].id+"&lang="+lang
        val intent = Intent(activity, DetailActivity::class.java)
        intent.putExtra("url", url)
        intent.putExtra("id", recipeslist[position].id)
        intent.putExtra("lang", lang)
        intent.putExtra("pageTitle", strippedContentRecipe)
        activity.startActivity(intent)
    }
    /**
     * Nothing is requested for premium users, so mInterstitialAd stays null and their clicks
     * always skip the ad. A failed load also leaves it null, and no retry happens until another ad
     * has been shown.
     */
    fun loadAd(){
        if(premiumuser==0) {
            val adRequest = if (termsaccept == 2) {
                val extras = Bundle()
                extras.putString("npa", "1")
                AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter::class.java, extras).build()
            } else {
                AdRequest.Builder().build()
            }
            InterstitialAd.load(activity, activity.getString(R.string.full_ad_unit_id), adRequest, object :
                InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    mInterstitialAd = null
                }
                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    // The mInterstitialAd reference will be null until an ad is loaded.
                    mInterstitialAd = interstitialAd
                }
            })
        }
    }
}

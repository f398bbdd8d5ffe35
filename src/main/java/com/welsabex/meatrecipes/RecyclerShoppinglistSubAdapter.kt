/*
 * Shows a shopping list's ingredients as tappable rows whose strike-through reflects a crosstext
 * record in DatabaseHandler, and puts an interstitial ad in front of taps. A tap first goes
 * through the ad check in onBindViewHolder. It then reaches shoppinglistIngredientOptions, either
 * directly or through the ad callbacks. That method toggles the record: an unmarked ingredient
 * gets marked, and a marked one opens a delete-or-undo dialog. The ad slot mInterstitialAd is
 * filled asynchronously by loadAd and emptied once an ad is shown, which triggers the next load.
 */
package com.welsabex.meatrecipes

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Paint
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import java.util.Calendar

class RecyclerShoppinglistSubAdapter(val activity: Activity, val context: Context, val list: ArrayList<ItemShoppinglistIngredientData>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Both flags are read once, when the adapter is built, so later changes take effect only in a
     * new adapter. premiumuser 0 enables ad loading, and termsaccept decides the request type in
     * loadAd.
     */
    val prefs: SharedPreferences = activity.getSharedPreferences("pref", AppCompatActivity.MODE_PRIVATE)
    val termsaccept = prefs.getInt("termsaccept", 0)
    val premiumuser = prefs.getInt("premiumuser", 0)

    /**
     * Ad loading starts as soon as the adapter is constructed; the result arrives later through
     * the callbacks in loadAd.
     */
    init { loadAd() }
    var mInterstitialAd: InterstitialAd? = null

    /**
     * Shared by binding and the tap handler; a row's marked state comes from countCrosstext on the
     * ingredient name, not from the list items.
     */
    val db = DatabaseHandler(context)

    class ItemShoppinglistSubHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ingredientLinearlayout: LinearLayout = view.findViewById(R.id.ingredientLinearlayout)
        val ingredientTextview: TextView = view.findViewById(R.id.ingredientTextview)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ItemShoppinglistSubHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_shoppinglist_sub, parent, false))
    }

    override fun getItemCount(): Int = list.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val holder = holder as ItemShoppinglistSubHolder
        val ingrename = list[position].ingredient.toString()
        holder.ingredientTextview.text = ingrename
        // A nonzero crosstext count for the name means struck through. The else branch clears the
        // flag with a mask because holders are recycled, so a row reused from a struck item would
        // otherwise keep the line.
        if (db.countCrosstext(ingrename) != 0) { holder.ingredientTextview.paintFlags = holder.ingredientTextview.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG }
        else { holder.ingredientTextview.paintFlags = holder.ingredientTextview.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv() }
        holder.ingredientLinearlayout.setOnClickListener {
            if(mInterstitialAd!=null){ // an ad is ready: show it at most once every 50 seconds
                // The last show time persists in prefs, so the interval spans all rows. It
                // defaults to 0, so the first tap with a loaded ad shows it. Example: stored
                // 10,000 ms and now 70,000 ms gives a difference of 60,000, which is over 50,000,
                // so the ad shows; at 40,000 ms the tap would open the options directly. Math.abs
                // also lets a clock set backwards count.
                val lastTimeAdWasShown: Long = prefs.getLong("adintervaltracker", 0)
                val timeRightNow = Calendar.getInstance().timeInMillis
                if (Math.abs(lastTimeAdWasShown - timeRightNow) > 50000) { //IF LAST AD IS MORE THAN 50 SECONDS BACK
                    val editor = prefs.edit()
                    editor.putLong("adintervaltracker", timeRightNow).commit()  // set current time as the latest ad show time
                    mInterstitialAd?.show(activity)  // show an ad
                    mInterstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                        override fun onAdDismissedFullScreenContent() { // called when the ad is dismissed
                            shoppinglistIngredientOptions(position)
                        }

                        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                            shoppinglistIngredientOptions(position)
                        }

                        override fun onAdShowedFullScreenContent() {
                            // Clearing the slot keeps a shown ad from being shown again; later
                            // taps skip the ad until the fresh load completes.
                            mInterstitialAd = null
                            loadAd()
                        }

                    }
                }
                else{ shoppinglistIngredientOptions(position) }
            }
            else{ shoppinglistIngredientOptions(position) }
        }
    }

    /**
     * Toggles the purchase mark for the ingredient at position. An unmarked name gets a crosstext
     * record, and all rows are rebound so binding strikes it through; a marked name opens the
     * dialog instead.
     */
    fun shoppinglistIngredientOptions(position: Int){
        val ingrename = list[position].ingredient.toString()
        if(db.countCrosstext(ingrename)!=0){ //already crossed out: ask to delete or undo
            // The dark dialog style is chosen only when the stored theme equals R.style.DarkTheme;
            // a missing value defaults to AppTheme, giving the white dialog style.
            val isdark = context.getSharedPreferences("pref", AppCompatActivity.MODE_PRIVATE).getInt("theme", R.style.AppTheme) == R.style.DarkTheme
            val dialogtheme = if(isdark) R.style.MyAlertDialogThemeblack else R.style.MyAlertDialogThemewhite
            val expandedbuilder = AlertDialog.Builder(ContextThemeWrapper(context, dialogtheme))
            expandedbuilder.setTitle(context.getString(R.string.delete_ing_ques))
            expandedbuilder.setPositiveButton(R.string.delete) { _, _ ->
                db.deleteIngredientwithingname(ingrename)
                db.deleteCrosstext(ingrename)
                activity.finish()
                val refresh = Intent(activity, ShoppinglistActivity::class.java)
                activity.startActivity(refresh)
            }
            // Undo removes only the mark and rebinds, which clears the strike-through through the
            // mask branch of binding.
            expandedbuilder.setNegativeButton(R.string.undo_purchase) { _, _ -> db.deleteCrosstext(ingrename); notifyDataSetChanged() }
            expandedbuilder.show()
        } else{ db.addCrosstext(ingrename); notifyDataSetChanged() }
    }

    /**
     * Loads only for non-premium users. When termsaccept is 2, the request carries the AdMob npa=1
     * network extra, which asks for non-personalized ads; any other value sends a default request.
     * A failed load leaves the slot null, so taps skip the ad.
     */
    fun loadAd(){
        if(premiumuser==0) {
            val adRequest = if(termsaccept==2){ val extras = Bundle(); extras.putString("npa", "1"); AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter::class.java, extras).build() } else AdRequest.Builder().build()
            InterstitialAd.load(activity, activity.getString(R.string.full_ad_unit_id_3), adRequest, object : InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) { mInterstitialAd = null }
                override fun onAdLoaded(interstitialAd: InterstitialAd) { mInterstitialAd = interstitialAd }
            })
        }
    }
}

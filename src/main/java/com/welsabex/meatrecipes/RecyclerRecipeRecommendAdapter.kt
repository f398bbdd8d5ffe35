/*
 * Shows a list of recommended recipes as cards with a cleaned title, a trimmed and cleaned
 * duration and a center-cropped thumbnail, and opens DetailActivity when a card is tapped. The
 * language is read from the "pref" preferences once, when the adapter is built, and the same value
 * is used for every tap. Each holder looks up its views once, so binding only sets text, the image
 * and the click listener.
 */
package com.welsabex.meatrecipes

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

class RecyclerRecipeRecommendAdapter(val activity: Activity, val context: Context, val list: ArrayList<ItemHomePersonal>) : RecyclerView.Adapter<RecyclerView.ViewHolder?>() {
    val prefs: SharedPreferences = activity.getSharedPreferences("pref", Context.MODE_PRIVATE)
    /**
     * This falls back to an empty string when no language is saved, and a later change is not seen
     * by this adapter instance.
     */
    val lang = prefs.getString("lang","")

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.item_recipe_recommend, parent, false)
        return ItemRecipeRecommendHolder(view)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, i: Int) {
        // The cast holds because onCreateViewHolder only ever creates ItemRecipeRecommendHolder.
        val itemRecipeRecommendHolder = viewHolder as ItemRecipeRecommendHolder
        val htmlCC = HtmlContentCleaner()
        val tittle = list[i].ptitle.toString()
        val title = htmlCC.htmlcontentclearer(tittle)
        val duration = list[i].pduration.toString()
        // Surrounding whitespace is removed before the cleaner runs.
        val trimmedDuration = duration.trim()
        val cleanDuration = htmlCC.htmlcontentclearer(trimmedDuration)
        itemRecipeRecommendHolder.recipetitle.text = title
        itemRecipeRecommendHolder.recipeduration.text = cleanDuration
        Glide.with(activity).load( list[i].pimgurl).centerCrop().into(itemRecipeRecommendHolder.thumbnailImageview)

        // Each bind replaces the listener, so a recycled row opens the item it is showing now.
        itemRecipeRecommendHolder.reciperecommendLinearlayout.setOnClickListener(View.OnClickListener {
            // The id and lang are put in the query string and are also passed as separate extras.
            val url = "http://203.0.113.10/~appuser/" + context.getString(R.string.hbrecipes2) + "/commoncodes/searchdetails4.php?id=" + list[i].pid + "&lang=" + lang
            val intent = Intent(activity, DetailActivity::class.java)
            intent.putExtra("url", url)
            intent.putExtra("id", list[i].pid)
            intent.putExtra("lang", lang)
            intent.putExtra("pageTitle", "")
            context.startActivity(intent)

        })


    }

    /**
     * The four views are looked up once per holder and reused on every rebind.
     */
    class ItemRecipeRecommendHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val reciperecommendLinearlayout: LinearLayout
        val thumbnailImageview: ImageView
        val recipetitle: TextView
        val recipeduration: TextView

        init {
            reciperecommendLinearlayout = itemView.findViewById<LinearLayout>(R.id.reciperecommendLinearlayout)
            thumbnailImageview = itemView.findViewById<ImageView>(R.id.thumbnailImageview)
            recipetitle = itemView.findViewById<TextView>(R.id.recipetitle)
            recipeduration = itemView.findViewById<TextView>(R.id.recipeduration)
        }
    }
}

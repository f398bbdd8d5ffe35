/*
 * Binds a list of video items to horizontal cards. Each card shows a cleaned title and author, and
 * loads its thumbnail and author image with Glide. Tapping a card opens VideoPreviewActivity with
 * the item's fields as extras. When fromSearchPage is 1, the channel image card is hidden instead
 * of loaded.
 */
package com.welsabex.meatrecipes

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide

/**
 * fromSearchPage is fixed for the adapter's whole life, so every row takes the same branch. Rows
 * are read from list by index at each bind.
 */
class RecyclerVideoHorizontalAdapter (val activity: Activity, val context: Context, val fromSearchPage: Int, val list: ArrayList<ItemVideoData>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.item_video_horizontal,
            parent, false)
        return ItemVideoHolder(view)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder returns only ItemVideoHolder, whatever the
        // viewType.
        val holder: ItemVideoHolder = holder as ItemVideoHolder
        // Cleaning applies only to the displayed text; the click extras below carry the raw
        // storytitle and auther values.
        val htmlContentCleaner = HtmlContentCleaner()
        val storytitle = htmlContentCleaner.htmlcontentclearer(list[position].storytitle)
        val auther = htmlContentCleaner.htmlcontentclearer(list[position].auther)

        holder.storytitleTextview.text = storytitle
        holder.channelnameTextview.text = auther

        // Glide.with(activity) ties the image load to the activity's lifecycle.
        Glide.with(activity).load(list[position].storyimgurl).centerCrop()
            .into(holder.videothumbnailImageview)

        if(fromSearchPage==1)
            holder.channelimageCardview.visibility=View.GONE
        else
            Glide.with(activity).load(list[position].autherimg).centerCrop().into(holder.channelImageview)

        // The listener captures the bind-time position and reads list at that index when tapped.
        holder.videocard.setOnClickListener {
            val intent = Intent(activity, VideoPreviewActivity::class.java)
            intent.putExtra("storyurl", list[position].storyurl)
            intent.putExtra("storyimgurl", list[position].storyimgurl)
            intent.putExtra("auther", list[position].auther)
            intent.putExtra("autherimg", list[position].autherimg)
            intent.putExtra("storytitle", list[position].storytitle)
            activity.startActivity(intent)

        }
    }

    /**
     * All six views are looked up once, when the holder is created, and reused on every bind.
     */
    class ItemVideoHolder(view: View) : RecyclerView.ViewHolder(view){
        val videocard: RelativeLayout = view.findViewById(R.id.videocard)
        val videothumbnailImageview: ImageView = view.findViewById(R.id.videothumbnailImageview)
        val channelImageview: ImageView = view.findViewById(R.id.channelImageview)
        val channelnameTextview: TextView = view.findViewById(R.id.channelnameTextview)
        val storytitleTextview: TextView = view.findViewById(R.id.storytitleTextview)
        val channelimageCardview: CardView = view.findViewById(R.id.channelimageCardview)

    }

}

/*
 * Lists video entries in a vertical feed in which a marker entry is replaced by a horizontal strip
 * of recommended videos. getItemViewType picks the row kind from each entry's storyurl,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder fills it. Ordinary rows
 * show cleaned title and author text with images loaded by Glide, and open VideoPreviewActivity on
 * tap. The marker row builds a themed heading, a nested RecyclerVideoHorizontalAdapter over
 * recommendlist, and a link to VideoGridActivity. list drives the outer positions and count, while
 * recommendlist feeds only the nested strip.
 */
package com.welsabex.meatrecipes

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide

class RecyclerVideoAdapter(val activity: Activity, val context: Context, val list: ArrayList<ItemVideoData>, val recommendlist: ArrayList<ItemVideoData>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Row kinds returned by getItemViewType; onCreateViewHolder inflates the recommendation layout
     * for any value other than VIEW_TYPE_ITEM.
     */
    companion object {
        const val VIEW_TYPE_ITEM = 0
        const val VIEW_TOP_ITEM = 1
    }


    class ItemVideoHolder(view: View) : RecyclerView.ViewHolder(view) {
        val videocard: CardView = view.findViewById(R.id.videocard)
        val videothumbnailImageview: ImageView = view.findViewById(R.id.videothumbnailImageview)
        val channelImageview: ImageView = view.findViewById(R.id.channelImageview)
        val channelnameTextview: TextView = view.findViewById(R.id.channelnameTextview)
        val storytitleTextview: TextView = view.findViewById(R.id.storytitleTextview)
        val channelimageCardview : CardView = view.findViewById(R.id.channelimageCardview)
    }

    /**
     * Holder for the recommendation row, which carries its own nested RecyclerView.
     */
    class ItemVideoRecommendHolder(view: View) : RecyclerView.ViewHolder(view) {
        val headingsLinearlayout: LinearLayout = view.findViewById(R.id.headingsLinearlayout)
        val videorecommendRecyclerview: RecyclerView = view.findViewById(R.id.videorecommendRecyclerview)
        val recommendheadingTextview: TextView = view.findViewById(R.id.recommendheadingTextview)
        val recommendmoreTextview: TextView = view.findViewById(R.id.recommendmoreTextview) //tap to see more
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if(viewType == VIEW_TYPE_ITEM) ItemVideoHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_video, parent, false))
             else ItemVideoRecommendHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_video_recommend, parent, false))
    }
    /**
     * The marker entry takes a position of its own, so it is included in this count.
     */
    override fun getItemCount(): Int = list.size
    /**
     * Case-sensitive exact match: a storyurl of "-" marks the recommendation slot, while "-x" or
     * an empty url is treated as an ordinary video.
     */
    override fun getItemViewType(position: Int): Int { return if(list[position].storyurl.equals("-",false)) VIEW_TOP_ITEM else VIEW_TYPE_ITEM }


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            VIEW_TYPE_ITEM -> {
                val holder = holder as ItemVideoHolder
                val htmlclearer = HtmlContentCleaner()
                // Title and author go through HtmlContentCleaner only for display; the tap handler
                // below sends the raw fields.
                val storytitle = htmlclearer.htmlcontentclearer(list[position].storytitle)
                val auther = htmlclearer.htmlcontentclearer(list[position].auther)
                holder.storytitleTextview.text = storytitle
                holder.channelnameTextview.text = auther
                Glide.with(activity).load(list[position].storyimgurl).centerCrop().into(holder.videothumbnailImageview)
                // An empty author image hides its card. The else branch must set VISIBLE again
                // because a recycled holder may come from a row where the card was hidden.
                if(list[position].autherimg == ""){ holder.channelimageCardview.visibility = View.GONE }
                else { holder.channelimageCardview.visibility = View.VISIBLE; Glide.with(activity).load(list[position].autherimg).centerCrop().into(holder.channelImageview) }
                holder.videocard.setOnClickListener {
                    // Forwards five fields of the tapped entry as extras, read from list at the
                    // bound position.
                    val intent = Intent(activity, VideoPreviewActivity::class.java)
                    intent.putExtra("storyurl", list[position].storyurl)
                    intent.putExtra("storyimgurl", list[position].storyimgurl)
                    intent.putExtra("auther", list[position].auther)
                    intent.putExtra("autherimg", list[position].autherimg)
                    intent.putExtra("storytitle", list[position].storytitle)
                    activity.startActivity(intent)
                }
            }
            VIEW_TOP_ITEM -> {
                val holder = holder as ItemVideoRecommendHolder
                val typedValue = TypedValue()
                // With resolveRefs true, data holds the resolved value of the secondarytext
                // attribute. That value is written as an integer into the font tag that styles the
                // subtitle under the title.
                context.theme.resolveAttribute(R.attr.secondarytext, typedValue, true)
                val percolor = typedValue.data
                holder.recommendheadingTextview.text = HtmlCompat.fromHtml(context.getString(R.string.recommended_title2) + "<br><font color='$percolor'><small>" + context.getString(R.string.recommended_subtitle2) + "</small></font>", HtmlCompat.FROM_HTML_MODE_LEGACY)
                // Each bind of this row creates a new horizontal layout manager and a new
                // RecyclerVideoHorizontalAdapter over recommendlist, so the strip shows that
                // list's contents as they are at bind time.
                val layoutManager = LinearLayoutManager(activity)
                layoutManager.orientation = RecyclerView.HORIZONTAL
                holder.videorecommendRecyclerview.layoutManager = layoutManager
                val adapter = RecyclerVideoHorizontalAdapter(activity, context, 0, recommendlist)
                holder.videorecommendRecyclerview.adapter = adapter
                // The more link opens VideoGridActivity with no extras.
                holder.recommendmoreTextview.setOnClickListener {
                    val intent = Intent(activity, VideoGridActivity::class.java)
                    activity.startActivity(intent)
                }
            }
            else -> {}
        }

    }




}

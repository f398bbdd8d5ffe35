package com.welsabex.meatrecipes

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

/**
 * Shows a flat list of chosen items with a single row type. The activity must be a
 * RecipeStoreActivity, because the cast runs at construction.
 */
class RecyclerKitchenStoreChoosenAdapter(val activity: Activity, val context: Context, val list: ArrayList<ItemKitchenStoreData>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    val recipestoreActivity = activity as RecipeStoreActivity

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_kitchenstore_choosen, parent, false)
        return ItemKitchenstoreHolder(v)
    }
    override fun getItemCount(): Int {
        return list.size
    }
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, @SuppressLint("RecyclerView") position: Int) {
        val itemHolder=holder as ItemKitchenstoreHolder
        val htmlcontentclearer=HtmlContentCleaner()
        val lan=htmlcontentclearer.htmlcontentclearer(list[position].langing.toString())
        itemHolder.itemTextview.text=lan
        Glide.with(activity).load(list[position].imgurl).centerInside()
            .into(itemHolder.itemImageview)

        // The activity handles the removal itself. It receives the position captured when this row
        // was bound.
        itemHolder.itemcard.setOnClickListener {
            recipestoreActivity.itemremoveClicklistener(position)
        }
    }

    class ItemKitchenstoreHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val itemcard: CardView=itemView.findViewById(R.id.itemcard)
        val itemImageview: ImageView =itemView.findViewById(R.id.itemImageview)
        val itemTextview: TextView = itemView.findViewById(R.id.itemTextview)
    }

}

/*
 * Shows search suggestions as clickable text rows and hands the clicked text back to the hosting
 * search screen. Suggestions arrive through the constructor list. Each bound row shows the
 * suggestion after passing it through HtmlContentCleaner, and the click sends that same cleaned
 * text to SearchActivity.searchSuggestionClick.
 */
package com.welsabex.meatrecipes

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.util.ArrayList

class RecyclerSearchSuggestionsAdapter(activity: Activity, context: Context, list: ArrayList<ItemSearchSuggestionData>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    val list: ArrayList<ItemSearchSuggestionData>
    val context: Context
    val activity: Activity
    val searchActivity: SearchActivity
    //constructor
    init {
        this.activity = activity
        // The cast means this adapter can only be built from a SearchActivity; passing any other
        // Activity throws ClassCastException during construction, not later on click.
        searchActivity = activity as SearchActivity
        this.context = context
        this.list = list
    }

    class ItemSearchSuggestionsHolder(ItemView: View) :
        RecyclerView.ViewHolder(ItemView) {
        val searchSuggestionTextview: TextView = ItemView.findViewById(R.id.searchSuggestionTextview)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.item_search_suggestions, parent, false)
        return ItemSearchSuggestionsHolder(view)
    }
    override fun getItemCount(): Int {
        return list.size
    }
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemSearchSuggestionsHolder = holder as ItemSearchSuggestionsHolder
        // The text is cleaned once and reused, so the visible label and the value passed on click
        // are always identical.
        val recipename = HtmlContentCleaner().htmlcontentclearer(list[position].search.toString())
        itemSearchSuggestionsHolder.searchSuggestionTextview.text = recipename
        itemSearchSuggestionsHolder.searchSuggestionTextview.setOnClickListener{
            //call a function in searchActivity
            searchActivity.searchSuggestionClick(recipename)
        }


    }
}

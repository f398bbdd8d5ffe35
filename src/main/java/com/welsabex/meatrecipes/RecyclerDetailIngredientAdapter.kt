/*
 * Lists one recipe's ingredient strings and lets each row toggle that ingredient in the shopping
 * list, which DatabaseHandler keeps under the recipe id. The icon shows tick when the database
 * already counts the pair of id and ingredient text, and add otherwise. A tap checks the database
 * again, flips the icon, and then either removes the entry or stores it with the recipe name. A
 * snackbar confirms the change, and after an add its action opens ShoppinglistActivity.
 */
package com.welsabex.meatrecipes

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar

class RecyclerDetailIngredientAdapter(val activity: Activity,
                                      val context: Context,
                                      val id: String,
                                      val recipename: String,
                                      val list:ArrayList<String>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    val db= DatabaseHandler(context)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ItemDetailIngredientHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_detail_ingrediant, parent, false))
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder as ItemDetailIngredientHolder
        val ing:String= list[position]
        holder.ingredientTextview.text=ing
        // Ingredients are matched by their exact text within the recipe id, so two identical lines
        // in the list share one state.
        if(db.ingredientCount(id,ing)>0){
            holder.ingredientImageview.setImageResource(R.drawable.tick)
        }
        else {
            holder.ingredientImageview.setImageResource(R.drawable.add)
        }

        holder.ingredientLinearlayout.setOnClickListener {
            // The count is queried again on each tap rather than taken from the bound state, so
            // the toggle follows what is stored now.
            if(db.ingredientCount(id,ing)>0){
                holder.ingredientImageview.setImageResource(R.drawable.add)
                db.deleteIngredientwithidandingname(id,ing)

                Snackbar.make(activity.findViewById(android.R.id.content), activity.getString(R.string.itemremoved), Snackbar.LENGTH_SHORT).show()
            }
            else {
                holder.ingredientImageview.setImageResource(R.drawable.tick)
                db.addIngredient(id,recipename,ing)

                val snackleft=ing+" "+context.getString(R.string.itemadded)
                val snackright=context.getString(R.string.itemview)
                val snackbar: Snackbar = Snackbar.make(activity.findViewById(android.R.id.content), snackleft, Snackbar.LENGTH_SHORT)
                    .setAction(snackright){
                        val shopIntent=Intent(activity,ShoppinglistActivity::class.java)
                        activity.startActivity(shopIntent)
                    }
                snackbar.show()
            }
        }
    }

    /**
     * Holds the row container that takes taps, the ingredient label and the status icon.
     */
    class ItemDetailIngredientHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ingredientLinearlayout:LinearLayout=view.findViewById(R.id.ingredientLinearlayout)
        val ingredientTextview:TextView=view.findViewById(R.id.ingredientTextview)
        val ingredientImageview:ImageView=view.findViewById(R.id.ingredientImageview)
    }
}

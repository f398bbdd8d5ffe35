/*
 * Lists saved shopping lists. Each row shows a title, a nested list of that list's ingredients and
 * an options menu. Binding a row queries DatabaseHandler.getIngredients with the row's id and
 * fills the inner RecyclerView through RecyclerShoppinglistSubAdapter. The options menu is themed
 * from the "theme" preference. It can open the recipe in a detail screen, share the ingredients as
 * plain text, or delete them and restart ShoppinglistActivity. The "lang" preference is read once
 * when the adapter is built and is passed on to DetailActivity.
 */
package com.welsabex.meatrecipes

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.util.ArrayList

class RecyclerShoppinglistAdapter(activity: Activity, context: Context, list: ArrayList<ItemShoppinglistTitleData>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    val list: ArrayList<ItemShoppinglistTitleData>
    val context: Context
    val activity: Activity
    /**
     * One field, reassigned on every bind; each bind creates a fresh manager, because a
     * LayoutManager may be attached to only one RecyclerView at a time.
     */
    private lateinit var linearLayoutManager: LinearLayoutManager
    /**
     * Built from the constructor's context parameter during property initialisation and shared by
     * row binding and by every menu action.
     */
    val db = DatabaseHandler(context)//fetch data using sqlite helper
    var prefs: SharedPreferences = activity.getSharedPreferences("pref", Context.MODE_PRIVATE)
    /**
     * Read once at construction, so a language change is only picked up when a new adapter is
     * created; when unset it is the empty string.
     */
    var lang: String? = prefs.getString("lang", "")
    //constructor
    init {
        this.activity = activity
        this.context = context
        this.list = list
    }


    class ItemShoppinglistHolder(ItemView: View) :
        RecyclerView.ViewHolder(ItemView) {
        val recipetitle: TextView
        val popupmenu: ImageView
        val ingredientlist: RecyclerView
        init {
            recipetitle = ItemView.findViewById(R.id.recipetitle)
            popupmenu = ItemView.findViewById(R.id.popupmenu)
            ingredientlist = ItemView.findViewById(R.id.ingredientlist)
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.item_shoppinglist, parent, false)
        return ItemShoppinglistHolder(view)
    }
    override fun getItemCount(): Int {
        return list.size
    }
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemShoppinglistHolder = holder as ItemShoppinglistHolder
        val recipename = list[position].recipename
        val recipeid = list[position].id.toString()
        itemShoppinglistHolder.recipetitle.text = recipename
        // The position is captured when the row is bound, and every menu action indexes list with
        // that value.
        itemShoppinglistHolder.popupmenu.setOnClickListener{view->
            showOptionsPopup(view,position)
        }
        linearLayoutManager = LinearLayoutManager(this.context)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        itemShoppinglistHolder.ingredientlist.layoutManager = linearLayoutManager
        //fetch ingredients of this list
        val mypoularrecipes: ArrayList<ItemShoppinglistIngredientData> = db.getIngredients(recipeid)
        val recyclershoppinglistsubadapter = RecyclerShoppinglistSubAdapter(activity, context, mypoularrecipes)
        itemShoppinglistHolder.ingredientlist.adapter = recyclershoppinglistsubadapter
    }


    fun showOptionsPopup(view: View, position: Int) {
        var popup: PopupMenu? = null
        var ctw: ContextThemeWrapper? = null
        val setting = context.getSharedPreferences("pref", Context.MODE_PRIVATE)
        // When no theme was ever stored, this falls back to AppTheme and takes the first branch.
        val selectedTheme: Int = setting.getInt("theme", R.style.AppTheme)
        popup = if(selectedTheme==R.style.AppTheme ){
            //theme has not been changed manually
            // so use default theme while inflating
            PopupMenu(this.context, view.findViewById(R.id.popupmenu), Gravity.END)
        } else {
            //theme has been changed manually
            //so use custom theme while inflating
            val popupTheme = if (selectedTheme==R.style.DarkTheme) {
                    // Only DarkTheme gets the black popup style; any other stored theme gets the
                    // white one.
                    R.style.CustomPopupThemeBlack
                } else {
                    R.style.CustomPopupThemeWhite
                }
            ctw = ContextThemeWrapper(context, popupTheme)
            PopupMenu(ctw,view.findViewById(R.id.popupmenu),Gravity.END)
        }

        // popup is always assigned by the if/else above, so these safe calls always go through.
        val inflater: MenuInflater? = popup?.menuInflater
        inflater?.inflate(R.menu.shoppinglist_options_menu, popup?.menu)
        //menu item click listener
        popup?.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.view -> {
                    // The id is held as a String and is compared as text to "1" before being
                    // parsed as a number.
                    val id = list[position].id
                    val parseId = id.toInt()
                    // The entry with id "1" opens no detail screen. For example, id "250000" opens
                    // DetailActivity with lang, while id "42" opens MyRecipeDetailActivity with
                    // frompage "home" and no lang.
                    if(list[position].id!="1"){
                        if (parseId >100000){
                            val url =  "http://203.0.113.10/~appuser/"+activity.getString(R.string.hbrecipes2)+"/commoncodes/searchdetails4.php?id="+list[position].id + "&lang="+lang
                            val intent = Intent(activity, DetailActivity::class.java)
                            intent.putExtra("url", url)
                            intent.putExtra("id", list[position].id)
                            intent.putExtra("lang",lang)
                            intent.putExtra("pageTitle", list[position].recipename)//recipe name to be send to other activity
                            activity.startActivity(intent)
                        }

                    }
                    if(list[position].id!="1"){
                        if (parseId <100000){
                            val url =  "http://203.0.113.10/~appuser/"+context.getString(R.string.hbrecipes2)+"/commoncodes/myrecipedetail2.php?id="+list[position].id
                            val intent = Intent(activity, MyRecipeDetailActivity::class.java)
                            intent.putExtra("url", url)
                            intent.putExtra("id", list[position].id)
                            intent.putExtra("pageTitle", list[position].recipename)//recipe name to be send to other activity
                            intent.putExtra("frompage", "home")
                            activity.startActivity(intent)
                        }

                    }


                }
                R.id.share -> {
                    // The id "1" list has no recipe of its own, so the shared heading uses the
                    // personal shopping list string instead.
                    val recipename = if(list[position].id=="1"){
                        context.getString(R.string.personal_shopping_list)
                    }else{
                        list[position].recipename
                    }
                    //Generate shopping list from sqlhelper
                    var evenshoppinglist = ""
                    // For a list named "Stew" holding salt and pepper, the text becomes
                    // "Stew\n_________\n\nsalt\n\npepper\n\n". Two newlines, the share message and
                    // the store link built from the packagename string follow.
                    evenshoppinglist += "${recipename}\n_________\n\n"
                    //fetch ingredients of this list
                    val ingredientsshoppinglist: List<ItemShoppinglistIngredientData> = db.getIngredients(list[position].id.toString())
                    var i = 0
                    val l = ingredientsshoppinglist.size
                    while (i < l) {
                        val ingredient = ingredientsshoppinglist[i].ingredient
                        evenshoppinglist += "${ingredient}\n\n"
                        i++
                    }
                    // The store link is appended to every shared list, whatever its id.
                    val STR = evenshoppinglist + "\n\n" + context.getString(R.string.sharemsg)+ "\nhttps://play.google.com/store/apps/details?id="+context.getString(R.string.packagename)
                    val shareIntent = Intent(Intent.ACTION_SEND)
                    shareIntent.type = "text/plain"
                    shareIntent.putExtra(Intent.EXTRA_TEXT, STR)
                    // Shows a chooser so the user picks the receiving app; the text goes out as
                    // EXTRA_TEXT of a plain-text ACTION_SEND.
                    context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.share_via)))
                }
                R.id.delete ->{
                    // Only the rows in the database are removed, and list is left unchanged.
                    // Finishing and restarting ShoppinglistActivity rebuilds the screen from the
                    // database instead of notifying this adapter.
                    db.deleteRecipeIngredients(list[position].id.toString())
                    activity.finish()
                    val intent = Intent(activity, ShoppinglistActivity::class.java)
                    activity.startActivity(intent)
                }

            }
            // Every item returns false, so the click is reported as not consumed.
            false
        }
        // display our popup menu
        popup?.show()
    }
}

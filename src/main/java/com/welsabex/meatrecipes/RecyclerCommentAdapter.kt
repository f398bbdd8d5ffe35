/*
 * Binds each ItemCommentData to an item_comment row, showing the name, a round profile photo and
 * the HTML message. Rows are hidden when the author email or the "recipeid|id" key appears in the
 * saved comma-separated block list. Pending ("0") and rejected ("2") comments get an icon that
 * explains itself in a toast. The signed-in email and the block list are read from the "pref"
 * preferences once, when the adapter is built. Rows by that email get a delete icon and all others
 * a flag icon; both hand off to the hosting CommentsActivity, and the flag dialog produces a key
 * in one of the two formats the block list check matches.
 */
package com.welsabex.meatrecipes

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

class RecyclerCommentAdapter(val activity: Activity, val context: Context, val list:ArrayList<ItemCommentData>): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The cast runs at construction, so building this adapter from any activity other than
     * CommentsActivity throws ClassCastException.
     */
    val commentsActivity=activity as CommentsActivity
    var prefs: SharedPreferences = activity.getSharedPreferences("pref", Context.MODE_PRIVATE)
    /**
     * These values are read only here, so later changes to these preferences show up only after
     * the vars are reassigned or a new adapter is built.
     */
    var email:String?=prefs.getString("email", "")
    var blockedList:String?=prefs.getString("blockedList","")

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ItemCommentHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_comment, parent, false))
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder as ItemCommentHolder

        val blocked = blockedList!!.split(",").filter { it != "" } // whole entries: an empty email or a part of an entry blocks nothing
        if(blocked.contains(list[position].email)||blocked.contains(list[position].recipeid+"|"+list[position].id)){
            holder.itemrelativelayout.visibility=View.GONE
            // Rows are recycled, so both branches set visibility and size. A zero-size layout
            // keeps the hidden row from taking space, and the else branch restores full width and
            // wrapped height for a row reused from a hidden one.
            holder.itemrelativelayout.layoutParams = RecyclerView.LayoutParams(0,0)
        }
        else{
            holder.itemrelativelayout.visibility=View.VISIBLE
            holder.itemrelativelayout.layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }

        holder.nameTextview.text=list[position].name

        Glide.with(activity).load(list[position].photourl).circleCrop().into(holder.profileImageview)

        holder.msgTextview.text= HtmlCompat.fromHtml(list[position].msg,HtmlCompat.FROM_HTML_MODE_LEGACY)

        if(list[position].approvestatus=="0"){
            holder.approvestatusImageview.visibility=View.VISIBLE
            // Clears any red tint left over from a recycled rejected row.
            holder.approvestatusImageview.clearColorFilter()
        }
        else if(list[position].approvestatus=="2"){
            holder.approvestatusImageview.visibility=View.VISIBLE
            holder.approvestatusImageview.setColorFilter(ContextCompat.getColor(activity,R.color.reddark0), PorterDuff.Mode.SRC_IN)
        }
        else{
            holder.approvestatusImageview.visibility=View.GONE
        }
        holder.approvestatusImageview.setOnClickListener {
            if(list[position].approvestatus=="0"){
                Toast.makeText(activity,activity.getString(R.string.comment_pending), Toast.LENGTH_SHORT).show()
            }
            else if(list[position].approvestatus=="2"){
                Toast.makeText(activity,activity.getString(R.string.comment_rejected), Toast.LENGTH_SHORT).show()
            }
        }

        // Comparing with the saved email decides ownership: own comments may be deleted, others
        // may be reported.
        if(list[position].email==email){
            holder.deleteImageview.visibility=View.VISIBLE
            holder.flagImageview.visibility=View.GONE

        }
        else{
            holder.deleteImageview.visibility=View.GONE
            holder.flagImageview.visibility=View.VISIBLE
        }

        holder.deleteImageview.setOnClickListener {
            commentsActivity.deleteClickListener(list[position].id,list[position].recipeid)
        }

        holder.flagImageview.setOnClickListener {
            val builder = AlertDialog.Builder((activity))
            val inflater = LayoutInflater.from(activity)
            val view = inflater.inflate(R.layout.dialogbox_report_comment, null)
            val radiogroup = view.findViewById<View>(R.id.radioGroup1) as RadioGroup
            builder.setView(view)
            builder.setTitle(activity.getString(R.string.report))
            builder.setPositiveButton(context.getString(R.string.report)){ dialog, which ->
                val selectedId: Int = radiogroup.checkedRadioButtonId
                val radioButton = view.findViewById<View>(selectedId) as RadioButton
                var reason = 0
                // Any checked button other than radio1 and radio2 leaves reason at 0, which is
                // handled like reason 1 below.
                when (selectedId) {
                    R.id.radio1 -> {
                        reason = 1
                    }
                    R.id.radio2 -> {
                        reason = 2
                    }
                }
                var emailRecipeIdCommentid:String
                if (reason == 0 || reason == 1 ){
                    //report comment
                    emailRecipeIdCommentid = list[position].recipeid + "|" + list[position].id
                }
                else{
                    //report commenter
                    emailRecipeIdCommentid = list.get(position).email
                }
                // The last argument uses the block list formats: "recipeid|id" for reasons 0 and
                // 1, and the author email for reason 2.
                commentsActivity.reportClickListener(list[position].id,list[position].recipeid,reason,emailRecipeIdCommentid)
            }
            builder.show()
        }
    }

    /**
     * Looks up the row's views once per inflated layout, so binding does not repeat findViewById.
     */
    class ItemCommentHolder(view: View) : RecyclerView.ViewHolder(view) {
        val itemrelativelayout:RelativeLayout=view.findViewById(R.id.itemrelativelayout)
        val nameTextview:TextView=view.findViewById(R.id.nameTextview)
        val profileImageview:ImageView=view.findViewById(R.id.profileImageview)
        val approvestatusImageview:ImageView=view.findViewById(R.id.approvestatusImageview)
        val deleteImageview:ImageView=view.findViewById(R.id.deleteImageview)
        val flagImageview:ImageView=view.findViewById(R.id.flagImageview)
        val msgTextview:TextView=view.findViewById(R.id.msgTextview)
    }
}

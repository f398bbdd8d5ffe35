/*
 * Shows a list of photos, each loaded by Glide into a cropped card with a "photo by" caption and
 * the uploader's name, and opens one of two dialogs from each row. Tapping the card opens a
 * borderless preview that loads the same URL again, scaled to fit instead of cropped. Tapping the
 * report icon opens a radio-choice dialog whose Report button shows a success toast.
 */
package com.welsabex.meatrecipes

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

/**
 * The activity scopes Glide requests. The context inflates the dialogs and reads strings. The list
 * is only read by position, never changed here.
 */
class RecyclerDetailPhotosAdapter(val activity: Activity, val context: Context, val list:ArrayList<ItemPhotoData> )

    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_detail_photo, parent, false)

        return ItemDetailPhotoHolder(view) }

    override fun getItemCount(): Int {
        return list.size
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        // The cast holds because onCreateViewHolder returns only ItemDetailPhotoHolder, whatever
        // the view type.
        val holderitem = holder as ItemDetailPhotoHolder
        // The same URL string is captured by the card's click listener below and reused for the
        // preview.
        val photourl = list.get(position).imgurl.toString()

        Glide.with(activity).load(photourl).centerCrop().into(holderitem.photoImageview)
        // The caption is two lines: the photo_by string, a line break, then the user name.
        holderitem.nameTextview.text = context.getString(R.string.photo_by) + "\n" + list.get(position).username

        // Listeners are set again on every bind, so a recycled holder always acts for the row it
        // now shows.
        holderitem.reportImageview.setOnClickListener {
            reportPhotoDialog()}

        holderitem.photocard.setOnClickListener {
            photoPreviewDialog(photourl)}
    }

    /**
     * Looks up the four views once, when the holder is created, so binding needs no further
     * findViewById calls.
     */
    class ItemDetailPhotoHolder(view: View) : RecyclerView.ViewHolder(view) {
        val photocard:CardView = itemView.findViewById(R.id.photocard)
        val photoImageview: ImageView = itemView.findViewById(R.id.photoImageview)
        val nameTextview: TextView = itemView.findViewById(R.id.nameTextview)
        val reportImageview: ImageView = itemView.findViewById(R.id.reportImageview)
    }

    fun reportPhotoDialog() {

        val builder: AlertDialog.Builder = AlertDialog.Builder(context)

        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialogbox_report_photo, null)

        val radioGroup: RadioGroup = dialogView.findViewById(R.id.radioGroup1)

        builder.setView(dialogView)
        builder.setTitle(context.getString(R.string.report))

        // On Report, looks up the checked button through the group's checked id, then shows the
        // success toast.
        builder.setPositiveButton(context.getString(R.string.report)) { dialog, which ->
            val radioButton: RadioButton = dialogView.findViewById(radioGroup.checkedRadioButtonId)
            val radioButtonText = radioButton.text.toString()

            Toast.makeText(context, context.getString(R.string.report_success), Toast.LENGTH_SHORT).show()}

        builder.show()
    }

    fun photoPreviewDialog(photourl:String) {

        val dialog = Dialog(context)
        // Must come before setContentView, because Android rejects window features requested after
        // content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialogbox_photo_preview)

        val previewImageview: ImageView = dialog.findViewById(R.id.previewImageview)
        Glide.with(activity).load(photourl).centerInside().into(previewImageview)

        val window = dialog.getWindow()
        // A transparent background leaves only the image visible, without the default dialog
        // frame.
        window?.setBackgroundDrawableResource(android.R.color.transparent)

        dialog.show()
    }


}

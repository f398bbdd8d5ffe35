/*
 * Lets a user create a new recipe or edit one of their own, then sends it to the recipe server as
 * query parameters. onCreate applies the theme, binds the views and builds the nutrition dialog;
 * when an "id" extra is present it runs loadFromServer, jsonProcess and showResult to prefill the
 * form. The image comes from a typed URL or from a gallery pick, which onActivityResult uploads to
 * Firebase Storage before storing its download URL in imageurl. Multi-line text and the nutrition
 * list travel with "<br>" as separator. uploadRecipeToServer returns to the recipe grid when the
 * server replies with the text "null".
 */
package com.welsabex.meatrecipes

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.storage.FirebaseStorage

import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

class AddMyRecipeActivity : AppCompatActivity() {

    /**
     * Id of the recipe being edited. Empty means the screen is creating a new recipe, and this
     * choice decides both the button label and which server script the save goes to.
     */
    var rqstid = ""

    /**
     * Image address sent with the recipe. It is the Firebase download URL after a gallery upload,
     * the stored URL after loading an existing recipe, or empty when neither happened, in which
     * case the typed URL is used on save.
     */
    var imageurl = ""
    /**
     * These hold the values read from the server's recipe detail by jsonProcess until showResult
     * copies them into the form.
     */
    var ids: String= ""
    var nameString = ""
    var description = ""
    var ingradiants = ""
    var durationString = ""
    var servings=""
    var caloriesstring=""
    var categories=""
    var ln=""

    /**
     * Eight nutrition values joined by "<br>" in the dialog's order: total fat, saturated fat,
     * cholesterol, sodium, carbohydrate, fiber, sugars and protein. A blank value is written as
     * "-", so this all-dash default means nothing was entered. Example: entering only protein as
     * "20g" gives seven "-" parts followed by "20g".
     */
    var nutritionalfacts = "-"+"<br>"+"-"+"<br>"+"-"+"<br>"+"-"+"<br>"+"-"+"<br>"+"-"+"<br>"+"-"+"<br>"+"-"

    lateinit var erecipename: EditText
    lateinit var eservings: EditText
    lateinit var eduration: EditText
    lateinit var eingredients: EditText
    lateinit var edirections: EditText
    lateinit var eurl: EditText
    lateinit var englishtags: EditText
    lateinit var calories: EditText

    lateinit var trecipename: TextView
    lateinit var tservings: TextView
    lateinit var tduration: TextView
    lateinit var tingredients: TextView
    lateinit var tdirections: TextView
    lateinit var nametext: TextView
    lateinit var or: TextView

    lateinit var userimage: ImageView
    lateinit var recipeimg: ImageView

    lateinit var create: Button
    lateinit var btnimg: Button
    lateinit var nutrifacts: Button

    /**
     * The eight inputs live inside the nutrition dialog, not the activity layout. They are bound
     * only in nutritionalInfoDialogbox, so that method must run before anything reads them.
     */
    lateinit var titem1: EditText
    lateinit var titem2: EditText
    lateinit var titem3: EditText
    lateinit var titem4: EditText
    lateinit var titem5: EditText
    lateinit var titem6: EditText
    lateinit var titem7: EditText
    lateinit var titem8: EditText

    lateinit var appBar: AppBarLayout
    lateinit var toolbar: Toolbar
    lateinit var progressBar: LinearProgressIndicator

    /**
     * Holds 1 when the dark style is applied and 0 for the light one. It is set in onCreate before
     * setTheme.
     */
    var themeflag = 0

    /**
     * Request code that onActivityResult matches to recognise the gallery pick.
     */
    private val GALLERY_IMAGE_REQUEST = 1

    val FILE_NAME = "temp.jpg"
    val CAMERA_PERMISSIONS_REQUEST = 2
    val CAMERA_IMAGE_REQUEST = 3

    /**
     * Set only after a successful gallery pick; reading it earlier throws because it is lateinit.
     */
    lateinit var selectedFileUri: Uri


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The stored theme_selection picks the style: 0 follows the system night mode, 1 forces
        // the light style and 2 the dark one. The chosen style is also written back under the key
        // "theme".
        val pref = getSharedPreferences("pref", MODE_PRIVATE)
        val theme_selection = pref.getInt("theme_selection", 0)
        val premiumuser = pref.getInt("premiumuser", 0)
        val lang = pref.getString("lang", "").toString()
        val email = pref.getString("email", "").toString()
        val displayname = pref.getString("displayname", "").toString()
        val photourl = pref.getString("photourl", "").toString()


        val prefe = getSharedPreferences("pref", MODE_PRIVATE)
        val editor = prefe.edit()
        when (theme_selection) {
            0 -> {
                val nightModeFlags = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
                when (nightModeFlags) {
                    Configuration.UI_MODE_NIGHT_YES -> {
                        editor.putInt("theme", R.style.DarkTheme)
                        editor.commit()
                        themeflag = 1
                    }
                    Configuration.UI_MODE_NIGHT_NO -> {
                        editor.putInt("theme", R.style.AppTheme)
                        editor.commit()
                        themeflag = 0
                    }
                    Configuration.UI_MODE_NIGHT_UNDEFINED -> {
                        editor.putInt("theme", R.style.AppTheme)
                        editor.commit()
                        themeflag = 0
                    }
                }
            }
            1 -> {
                editor.putInt("theme", R.style.AppTheme)
                editor.commit()
                themeflag = 0
            }
            2 -> {
                editor.putInt("theme", R.style.DarkTheme)
                editor.commit()
                themeflag = 1
            }
        }

        // setTheme has to run before setContentView, or the inflated views would not get the
        // chosen style.
        if (themeflag == 1) {
            setTheme(R.style.DarkTheme)
        } else {
            setTheme(R.style.AppTheme)
        }

        setContentView(R.layout.activity_add_my_recipe)

        appBar = findViewById(R.id.appBar)
        toolbar = findViewById(R.id.toolbar)
        progressBar = findViewById(R.id.progressBar)

        setSupportActionBar(toolbar)

        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }



        erecipename = findViewById(R.id.erecipename)
        eservings = findViewById(R.id.eservings)
        eduration = findViewById(R.id.eduration)
        eingredients = findViewById(R.id.eingredients)
        edirections = findViewById(R.id.edirections)
        eurl = findViewById(R.id.eurl)
        englishtags = findViewById(R.id.englishtags)
        calories = findViewById(R.id.calories)

        trecipename = findViewById(R.id.trecipename)
        tservings = findViewById(R.id.tservings)
        tduration = findViewById(R.id.tduration)
        tingredients = findViewById(R.id.tingredients)
        tdirections = findViewById(R.id.tdirections)
        nametext = findViewById(R.id.nametext)
        or = findViewById(R.id.or)

        userimage = findViewById(R.id.userimage)
        recipeimg = findViewById(R.id.recipeimg)

        create = findViewById(R.id.create)
        btnimg = findViewById(R.id.btnimg)
        nutrifacts = findViewById(R.id.nutrifacts)

        toolbar.title = getString(R.string.recipe_create)

        progressBar.visibility = View.GONE


        // Builds the nutrition dialog and binds the titem inputs. It must come before
        // loadFromServer's callback calls showResult, which writes to those inputs.
        nutritionalInfoDialogbox() //dialogbox for nutritional information


        // The user's photo from preferences is shown as a circle next to their display name.
        Glide.with(getApplicationContext())
            .load(photourl)
            .circleCrop()
            .into(userimage)

        nametext.text = getString(R.string.recipe_by) + displayname


        // Picking an image replaces the URL option, so the URL field and the "or" label are hidden
        // before the picker opens.
        btnimg.setOnClickListener {
            or.visibility = View.GONE
            eurl.visibility = View.GONE
            imageuploadAlertdialog()
        }

        //Edit option
        rqstid = (intent.getStringExtra("id") as String?).toString()
        // getStringExtra gives null when no id was passed, and toString turns that into the text
        // "null". It is mapped back to empty so the screen runs in create mode.
        if (rqstid == "null") {
            rqstid = ""
        }

        // In edit mode the button reads as update and the stored recipe is fetched to prefill the
        // form. The progress bar stays visible until loadFromServer's callback hides it.
        if (rqstid != "" && rqstid != "null") {
            create.setText(getString(R.string.recipe_update))
            var rqsturlstring = "http://203.0.113.10/~appuser/" + getString(R.string.hbrecipes2) + "/commoncodes/myrecipedetail2.php?id=" + rqstid
            loadFromServer(rqsturlstring)
            progressBar.visibility = View.VISIBLE
        }

        create.setOnClickListener {
            val directions = edirections.text.toString()
            val edirectionstring = directions.replace("\n".toRegex(), "<br>") //replace new line chars(\n) with "<br>"

            val ingredients = eingredients.text.toString()
            val eingredientstring = ingredients.replace("\n".toRegex(), "<br>") //replace new line chars(\n) with "<br>"

            // Name, servings, duration, ingredients and directions are required. Tags, calories,
            // image and nutrition values may be left empty.
            if (edirectionstring.isNotEmpty() && eingredientstring.isNotEmpty() && erecipename.text.isNotEmpty() && eservings.text.isNotEmpty() && eduration.text.isNotEmpty() && eingredients.text.isNotEmpty() && edirections.text.isNotEmpty()) {


                // Only the failure branch of uploadRecipeToServer makes the button clickable
                // again.
                create.isClickable = false //when click, do not click any more ,prevent single click twice

                if (rqstid == "") {
                    // Empty imageurl means no gallery upload finished, so whatever was typed in
                    // the URL field is sent instead, which may also be empty.
                    if (imageurl == "") {
                        imageurl = eurl.text.toString()

                    }
                    // Each value goes through appendQueryParameter, which percent-encodes it, so
                    // the "<br>" markers and spaces arrive intact as part of the query string.
                    var rqsturlstring = Uri.parse("https://203.0.113.10/~appuser/" + getString(R.string.hbrecipes2) + "/commoncodes/addrecipe.php").buildUpon()
                            .appendQueryParameter("email", email)
                            .appendQueryParameter("displayname", displayname)
                            .appendQueryParameter("photourl", photourl)
                            .appendQueryParameter("recipename", erecipename.text.toString())
                            .appendQueryParameter("imageurl", imageurl)
                            .appendQueryParameter("servings", eservings.text.toString())
                            .appendQueryParameter("duration", eduration.text.toString())
                            .appendQueryParameter("ingredients", eingredientstring)
                            .appendQueryParameter("directions", edirectionstring)
                            .appendQueryParameter("lang", lang)
                            .appendQueryParameter("categories", englishtags.text.toString())
                            .appendQueryParameter("calories", calories.text.toString())
                            .appendQueryParameter("nutritionalfacts", nutritionalfacts)
                            .build().toString()
                            uploadRecipeToServer(rqsturlstring)

                } else {
                    // When the recipe being edited had only the placeholder no-image address, a
                    // typed URL replaces it. A real stored or uploaded image address is kept.
                    if(imageurl=="http://images.example/recipes/noimage.jpg"){
                        imageurl=eurl.text.toString()
                    }

                    // The update request sends the recipe id in place of the author's display
                    // name, photo and language.
                    var rqsturlstring = Uri.parse("https://203.0.113.10/~appuser/" + getString(R.string.hbrecipes2) + "/commoncodes/updaterecipe.php").buildUpon()
                            .appendQueryParameter("email", email)
                            .appendQueryParameter("id", rqstid)
                            .appendQueryParameter("recipename", erecipename.text.toString())
                            .appendQueryParameter("imageurl", imageurl)
                            .appendQueryParameter("servings", eservings.text.toString())
                            .appendQueryParameter("duration", eduration.text.toString())
                            .appendQueryParameter("ingredients", eingredientstring)
                            .appendQueryParameter("directions", edirectionstring)
                            .appendQueryParameter("categories", englishtags.text.toString())
                            .appendQueryParameter("calories", calories.text.toString())
                            .appendQueryParameter("nutritionalfacts", nutritionalfacts)
                            .build().toString()
                     uploadRecipeToServer(rqsturlstring)
                }
            } else {
                Toast.makeText(this, getString(R.string.fill_fields), Toast.LENGTH_SHORT).show()
            }
        }

        // Analytics logging is wrapped so that any failure there is ignored and the screen still
        // opens.
        try {
            val firebaseAnalytics = FirebaseAnalytics.getInstance(this)
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "AddMyRecipeActivity")
            firebaseAnalytics.logEvent(getString(R.string.appname) + "_Add_Recipes", bundle)
        }
        catch (e:Exception){

        }

    }

    /**
     * Sends a create or update request as a GET and judges the outcome by the body text. Exactly
     * "null" counts as saved. Anything else, including the empty string left by a failed request,
     * shows an error and makes the save button clickable again.
     */
    fun uploadRecipeToServer(urlarg:String) {
        // A malformed address leaves url null. The url!! below then throws inside the try, so the
        // result is just the empty string.
        var url: URL? = try {
            URL(urlarg)
        }catch (e: MalformedURLException) {
            null
        }

        // The network read runs on the IO dispatcher inside lifecycleScope, so it is cancelled if
        // the activity is destroyed. The Main launch below waits for it before touching any views.
        val asyncdata =lifecycleScope.async(Dispatchers.IO){
            var data = ""

            var jsonurlConnection: HttpURLConnection? = null
            val reader: BufferedReader

            try {

                jsonurlConnection = url!!.openConnection() as HttpURLConnection
                val stream = jsonurlConnection.inputStream


                reader = BufferedReader(InputStreamReader(stream))
                val buffer = StringBuffer()
                var line: String?

                while (reader.readLine().also { line = it } != null) {
                    // trimIndent strips the blank first and last lines of this literal, leaving
                    // only the line's text. The response lines are therefore joined with no
                    // separator.
                    buffer.append("""
     $line
     """.trimIndent())
                }

                data = buffer.toString()

            } catch (e: Exception) {


            } finally {
                // Disconnecting in finally releases the connection on both success and error.
                jsonurlConnection?.disconnect()
            }

            data
        }

        lifecycleScope.launch(Dispatchers.Main){
            val result = asyncdata.await()

            if (result == "null") {
                progressBar.visibility = View.GONE
                Toast.makeText(this@AddMyRecipeActivity, getString(R.string.recipe_updated), Toast.LENGTH_SHORT).show()
                // This finishes the screen and opens the recipe grid.
                onBackPressed()
            } else {
                progressBar.visibility = View.GONE
                Toast.makeText(this@AddMyRecipeActivity, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show()
                create.isClickable = true
            }
        }


    }

    /**
     * Fetches the stored recipe as JSON for edit mode. Back on the main thread, jsonProcess parses
     * it into the fields, and only then does showResult copy those fields into the form.
     */
    fun loadFromServer(urlarg:String) {
        var url: URL? = try {
            URL(urlarg)
        }catch (e: MalformedURLException) {
            null
        }

        val asyncdata =lifecycleScope.async(Dispatchers.IO){
            // Stays empty when the request fails. That makes the JSONObject constructor in
            // jsonProcess throw and show the error toast; showResult then fills the form with the
            // current defaults.
            var data: String? = ""

            var jsonurlConnection: HttpURLConnection? = null
            val reader: BufferedReader

            try {

                jsonurlConnection = url!!.openConnection() as HttpURLConnection
                val stream = jsonurlConnection.inputStream


                reader = BufferedReader(InputStreamReader(stream))
                val buffer = StringBuffer()
                var line: String?

                while (reader.readLine().also { line = it } != null) {
                    buffer.append("""
     $line
     """.trimIndent())
                }

                data = buffer.toString()

            } catch (e: Exception) {


            } finally {
                jsonurlConnection?.disconnect()
            }


            data
        }

        lifecycleScope.launch(Dispatchers.Main){
            val result = asyncdata.await()
            jsonProcess(result)
            progressBar.visibility = View.GONE
            showResult()
        }


    }

    /**
     * Expects an object whose "data" array holds recipe entries with string fields. Each field is
     * read with get and cast to String, so a missing key or a non-string value throws. The catch
     * shows the error toast and leaves any fields already read in place.
     */
    fun jsonProcess(data: String?) {
        try {
            val objec = JSONObject(data)
            val dataarray = objec.get("data") as JSONArray

            val last = dataarray.length() - 1
            if (last > 0) {
                for (i in 0 until last) {
                    val obj = dataarray[i] as JSONObject
                    ids = obj["id"] as String
                    nameString = obj["name"] as String
                    imageurl = obj["imageurl"] as String
                    description = obj["description"] as String
                    ingradiants = obj["ingradiants"] as String
                    durationString = obj["tduration"] as String
                    servings = obj["servings"] as String
                    caloriesstring = obj["calories"] as String
                    categories = obj["categories"] as String
                    nutritionalfacts =  obj["nutritionalfacts"] as String
                    ln=obj["ln"] as String
                }
            }


            // The server stores line breaks as "<br>", matching what the save click sends, so they
            // are turned back into newlines for the edit fields.
            ingradiants = ingradiants.replace("<br>".toRegex(), "\n")
            description = description.replace("<br>".toRegex(), "\n")

        }
        catch (_:java.lang.Exception){
            Toast.makeText(this, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Copies the fields filled by jsonProcess into the form and the nutrition dialog inputs. It
     * relies on nutritionalInfoDialogbox having bound the titem inputs already.
     */
    fun showResult() {


        erecipename.setText(nameString)

        // The placeholder address means the recipe has no image, so the URL field stays available.
        // Any other address is loaded into the image view, and the URL field and its "or" label
        // are hidden.
        if (imageurl == "http://images.example/recipes/noimage.jpg") {
            recipeimg.visibility = View.GONE
        } else {
            eurl.visibility = View.GONE
            or.visibility = View.GONE
            recipeimg.visibility = View.VISIBLE
            Glide.with(this)
                .load(imageurl)
                .transition(withCrossFade())
                .apply(RequestOptions().centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL))
                .into(recipeimg)
        }

        eservings.setText(servings)
        eduration.setText(durationString)
        eingredients.setText(ingradiants)
        // description holds the directions text, which is why it goes into edirections.
        edirections.setText(description)
        englishtags.setText(categories)


        // "-" is the stored marker for no calories, shown as an empty field.
        if(caloriesstring=="-"){
            calories.setText("")
        }
        else{
            calories.setText(caloriesstring)
        }

        // The all-dash string is the default meaning no nutrition values were entered, so all
        // eight inputs are cleared.
        if(nutritionalfacts== "-"+"<br>"+"-"+"<br>"+"-"+"<br>"+"-"+"<br>"+"-"+"<br>"+"-"+"<br>"+"-"+"<br>"+"-") {
            titem1.setText("")
            titem2.setText("")
            titem3.setText("")
            titem4.setText("")
            titem5.setText("")
            titem6.setText("")
            titem7.setText("")
            titem8.setText("")
        }
        else{
            if(nutritionalfacts.contains("<br>")){
                // Splitting on "<br>" gives one part per nutrient in dialog order, and a "-" part
                // becomes an empty input. For example, "-<br>3g<br>..." leaves the first input
                // blank and puts 3g in the second. Indices 0 to 7 are read, so the string needs
                // eight parts.
                var arnutripfacts = nutritionalfacts.split("<br>".toRegex()).toTypedArray()
                if( arnutripfacts[0]=="-"){
                    titem1.setText("")
                }
                else{
                    titem1.setText(arnutripfacts[0])
                }
                if( arnutripfacts[1]=="-"){
                    titem2.setText("")
                }
                else{
                    titem2.setText(arnutripfacts[1])
                }
                if( arnutripfacts[2]=="-"){
                    titem3.setText("")
                }
                else{
                    titem3.setText(arnutripfacts[2])
                }
                if( arnutripfacts[3]=="-"){
                    titem4.setText("")
                }
                else{
                    titem4.setText(arnutripfacts[3])
                }
                if( arnutripfacts[4]=="-"){
                    titem5.setText("")
                }
                else{
                    titem5.setText(arnutripfacts[4])
                }
                if( arnutripfacts[5]=="-"){
                    titem6.setText("")
                }
                else{
                    titem6.setText(arnutripfacts[5])
                }
                if( arnutripfacts[6]=="-"){
                    titem7.setText("")
                }
                else{
                    titem7.setText(arnutripfacts[6])
                }
                if( arnutripfacts[7]=="-"){
                    titem8.setText("")
                }
                else{
                    titem8.setText(arnutripfacts[7])
                }
            }
        }

    }

    /**
     * Handles only the gallery pick. The image is compressed to JPEG at quality 70 and uploaded to
     * Firebase Storage. Its download URL then becomes imageurl and is shown in the recipe image
     * view.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == GALLERY_IMAGE_REQUEST && resultCode == RESULT_OK && data != null) {
            selectedFileUri = data.data!!
            progressBar.visibility = View.VISIBLE
            val firebaseStorage = FirebaseStorage.getInstance()
            val storageRef = firebaseStorage.reference
            val mAuth = FirebaseAuth.getInstance()
            val user = mAuth.currentUser
            // A signed-in Firebase user is required here. The object name joins the uid with a
            // random UUID, so repeated uploads by one user get distinct names.
            val currentuserid = user!!.uid
            val rand = UUID.randomUUID()

            val imageRef = storageRef.child("recipeimages/$currentuserid$rand.jpg")

            try {
                // A failure while decoding or compressing lands in the catch below, which hides
                // the progress bar and shows the error toast.
                val selectedImage = MediaStore.Images.Media.getBitmap(this.contentResolver, selectedFileUri)

                val baos = ByteArrayOutputStream()
                selectedImage.compress(Bitmap.CompressFormat.JPEG, 70, baos)
                val bytes = baos.toByteArray()
                val uploadTask = imageRef.putBytes(bytes)

                // continueWithTask rethrows an upload failure so the completion listener sees an
                // unsuccessful task. On success it chains on to the request for the download URL.
                val urlTask = uploadTask.continueWithTask { task ->
                    if (!task.isSuccessful) {
                        task.exception?.let {
                            throw it
                        }
                    }
                    imageRef.downloadUrl
                }.addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        // This download address is what later goes to the server as imageurl.
                        val downloadUri = task.result.toString()
                        imageurl = downloadUri
                        recipeimg.visibility = View.VISIBLE
                        Glide.with(this@AddMyRecipeActivity)
                            .load(imageurl)
                            .transition(withCrossFade())
                            .apply(RequestOptions().centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL))
                            .into(recipeimg)
                        progressBar.visibility = View.GONE

                    } else {
                        progressBar.visibility = View.GONE
                        Toast.makeText(this, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show()

                    }
                }
            } catch (ex: Exception) {
                progressBar.visibility = View.GONE
                Toast.makeText(this, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show()
            }
        }

    }
    /**
     * Forwards to showFileChooser; the image button's listener calls it.
     */
    fun imageuploadAlertdialog(){
        showFileChooser()
    }

    /**
     * Called from onCreate. It builds the nutrition dialog, fills in its eight labels and binds
     * the eight inputs to the titem fields. It also sets the nutrifacts button to refill the
     * dialog and open it.
     */
    fun nutritionalInfoDialogbox(){
        val dialog = Dialog(this)
        // Hide the title
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        // Setting the dialog layout
        dialog.setContentView(R.layout.dialogbox_nutri_info2)
        dialog.findViewById<TextView>(R.id.nutdialoghead).setText(getString(R.string.nutrifacts))

        // Set dialog background to transparent
        dialog.getWindow()!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT));

        dialog.findViewById<TextView>(R.id.item1).setText(getString(R.string.totalfat))
        dialog.findViewById<TextView>(R.id.item2).setText(getString(R.string.saturatedfat))
        dialog.findViewById<TextView>(R.id.item3).setText(getString(R.string.cholesterol))
        dialog.findViewById<TextView>(R.id.item4).setText(getString(R.string.sodium))
        dialog.findViewById<TextView>(R.id.item5).setText(getString(R.string.totalcarbo))
        dialog.findViewById<TextView>(R.id.item6).setText(getString(R.string.dietaryfiber))
        dialog.findViewById<TextView>(R.id.item7).setText(getString(R.string.sugars))
        dialog.findViewById<TextView>(R.id.item8).setText(getString(R.string.protein))

        titem1 = dialog.findViewById(R.id.titem1)
        titem2 = dialog.findViewById(R.id.titem2)
        titem3 = dialog.findViewById(R.id.titem3)
        titem4 = dialog.findViewById(R.id.titem4)
        titem5 = dialog.findViewById(R.id.titem5)
        titem6 = dialog.findViewById(R.id.titem6)
        titem7 = dialog.findViewById(R.id.titem7)
        titem8 = dialog.findViewById(R.id.titem8)

        // Each click first refills the inputs from nutritionalfacts so they show its current
        // value, then shows the dialog.
        nutrifacts.setOnClickListener {

            try {

                if(nutritionalfacts== "-"+"<br>"+"-"+"<br>"+"-"+"<br>"+"-"+"<br>"+"-"+"<br>"+"-"+"<br>"+"-"+"<br>"+"-") {
                    titem1.setText("")
                    titem2.setText("")
                    titem3.setText("")
                    titem4.setText("")
                    titem5.setText("")
                    titem6.setText("")
                    titem7.setText("")
                    titem8.setText("")
                }
                else{
                    if(nutritionalfacts.contains("<br>")){
                        var arnutripfacts = nutritionalfacts.split("<br>".toRegex()).toTypedArray()
                        if( arnutripfacts[0]=="-"){
                            titem1.setText("")
                        }
                        else{
                            titem1.setText(arnutripfacts[0])
                        }
                        if( arnutripfacts[1]=="-"){
                            titem2.setText("")
                        }
                        else{
                            titem2.setText(arnutripfacts[1])
                        }
                        if( arnutripfacts[2]=="-"){
                            titem3.setText("")
                        }
                        else{
                            titem3.setText(arnutripfacts[2])
                        }
                        if( arnutripfacts[3]=="-"){
                            titem4.setText("")
                        }
                        else{
                            titem4.setText(arnutripfacts[3])
                        }
                        if( arnutripfacts[4]=="-"){
                            titem5.setText("")
                        }
                        else{
                            titem5.setText(arnutripfacts[4])
                        }
                        if( arnutripfacts[5]=="-"){
                            titem6.setText("")
                        }
                        else{
                            titem6.setText(arnutripfacts[5])
                        }
                        if( arnutripfacts[6]=="-"){
                            titem7.setText("")
                        }
                        else{
                            titem7.setText(arnutripfacts[6])
                        }
                        if( arnutripfacts[7]=="-"){
                            titem8.setText("")
                        }
                        else{
                            titem8.setText(arnutripfacts[7])
                        }
                    }
                }

                dialog.show()

                // Each click installs a new dismiss listener, replacing the previous one. On
                // dismiss the eight inputs are joined back into nutritionalfacts in order, with
                // "<br>" between them and "-" for any blank input. This is the format that
                // showResult reads and the save request sends.
                dialog.setOnDismissListener(){

                    // Rebuilt from empty on each dismiss. For example, filling only sodium with
                    // 200mg gives "-<br>-<br>-<br>200mg<br>-<br>-<br>-<br>-".
                    nutritionalfacts=""
                    var item1=titem1.text.toString()
                    if(titem1.text.isNotEmpty()){ nutritionalfacts += item1}else{nutritionalfacts += "-"}
                    nutritionalfacts += "<br>"
                    var item2=titem2.text.toString()
                    if(titem2.text.isNotEmpty()){ nutritionalfacts += item2}else{nutritionalfacts += "-"}
                    nutritionalfacts += "<br>"
                    var item3=titem3.text.toString()
                    if(titem3.text.isNotEmpty()){ nutritionalfacts += item3}else{nutritionalfacts += "-"}
                    nutritionalfacts += "<br>"
                    var item4=titem4.text.toString()
                    if(titem4.text.isNotEmpty()){ nutritionalfacts += item4}else{nutritionalfacts += "-"}
                    nutritionalfacts += "<br>"
                    var item5=titem5.text.toString()
                    if(titem5.text.isNotEmpty()){ nutritionalfacts += item5}else{nutritionalfacts += "-"}
                    nutritionalfacts += "<br>"
                    var item6=titem6.text.toString()
                    if(titem6.text.isNotEmpty()){ nutritionalfacts += item6}else{nutritionalfacts += "-"}
                    nutritionalfacts += "<br>"
                    var item7=titem7.text.toString()
                    if(titem7.text.isNotEmpty()){ nutritionalfacts += item7}else{nutritionalfacts += "-"}
                    nutritionalfacts += "<br>"
                    var item8=titem8.text.toString()
                    if(titem8.text.isNotEmpty()){ nutritionalfacts += item8}else{nutritionalfacts += "-"}



                }


            }
            catch (_:java.lang.Exception){}

        }
    }

    /**
     * The picker opens only when PermissionUtils.requestPermission returns true for the storage
     * and camera permissions. CAMERA_PERMISSIONS_REQUEST is passed to it as the request code.
     */
    private fun showFileChooser() {
        if (PermissionUtils.requestPermission(
                this,
                CAMERA_PERMISSIONS_REQUEST,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA)) {

            val intent = Intent()
            intent.type = "image/*"
            intent.action = Intent.ACTION_PICK

            startActivityForResult(Intent.createChooser(intent, getString(R.string.select_photo)), GALLERY_IMAGE_REQUEST)
        }
    }


    /**
     * The toolbar's up arrow closes this screen and opens the recipe grid, the same as back.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            finish()
            startActivity(Intent(this, MyRecipesGridActivity::class.java))

        }
        return super.onOptionsItemSelected(item)

    }

    /**
     * Back closes this screen and starts the recipe grid. uploadRecipeToServer also calls this
     * after a successful save.
     */
    override fun onBackPressed() {
        finish()
        startActivity(Intent(this, MyRecipesGridActivity::class.java))
    }
}

/*
 * Runs the account screen. It applies the stored theme choice, then shows either a sign-in form or
 * a profile panel depending on whether FirebaseAuth has a current user. Signing in writes email,
 * display name and photo URL into the "pref" preferences; showProfile reads them back and signOut
 * removes them, so which panel shows follows the auth state while the panel's text comes from
 * preferences. Deleting the account signs out and drops the local tables before the server request
 * is sent.
 */
package com.welsabex.meatrecipes

import android.app.AlertDialog
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import java.net.MalformedURLException
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class UserProfileActivity : AppCompatActivity() {

    lateinit var toolbar: Toolbar
    var themeflag = 0
    lateinit var signinLinearlayout: LinearLayout
    lateinit var nameEdittext: EditText
    lateinit var emailEdittext: EditText
    lateinit var signinButton: Button
    lateinit var profileLinearlayout: LinearLayout
    lateinit var profileImageview: ImageView
    lateinit var nameTextview: TextView
    lateinit var emailTextview: TextView
    lateinit var myrecipesButton: Button
    lateinit var myphotosButton: Button
    lateinit var communityButton: Button
    lateinit var signoutButton: Button
    lateinit var deleteaccountButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val sharedPref = getSharedPreferences("pref", MODE_PRIVATE)
        val theme_selection = sharedPref.getInt("theme_selection", 0)
        val editor = sharedPref.edit()

        // The mapping matches DetailActivity: 0 follows the system night mode, 1 gives AppTheme
        // and 2 gives DarkTheme, and any other value ends in AppTheme without writing "theme".
        when (theme_selection) {
            0 -> {
                when (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                    Configuration.UI_MODE_NIGHT_YES -> {
                        editor.putInt("theme", R.style.DarkTheme)
                        editor.commit()
                        themeflag = 1
                    }
                    Configuration.UI_MODE_NIGHT_NO, Configuration.UI_MODE_NIGHT_UNDEFINED -> {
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

        // setTheme has to come before setContentView for the layout to use the theme.
        if (themeflag == 1) {
            setTheme(R.style.DarkTheme)
        } else {
            setTheme(R.style.AppTheme)
        }

        setContentView(R.layout.activity_user_profile)

        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.title = getString(R.string.profile)

        signinLinearlayout = findViewById(R.id.signinLinearlayout)
        nameEdittext = findViewById(R.id.nameEdittext)
        emailEdittext = findViewById(R.id.emailEdittext)
        signinButton = findViewById(R.id.signinButton)
        profileLinearlayout = findViewById(R.id.profileLinearlayout)
        profileImageview = findViewById(R.id.profileImageview)
        nameTextview = findViewById(R.id.nameTextview)
        emailTextview = findViewById(R.id.emailTextview)
        myrecipesButton = findViewById(R.id.myrecipesButton)
        myphotosButton = findViewById(R.id.myphotosButton)
        communityButton = findViewById(R.id.communityButton)
        signoutButton = findViewById(R.id.signoutButton)
        deleteaccountButton = findViewById(R.id.deleteaccountButton)

        showProfile()

        signinButton.setOnClickListener {
            val name = nameEdittext.text.toString()
            val mail = emailEdittext.text.toString()
            // Both fields must be non-empty; otherwise only a fill_fields toast appears and
            // nothing is stored.
            if (name.isNotEmpty() && mail.isNotEmpty()) {
                FirebaseAuth.getInstance().signIn(name, mail).addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        // A successful task means there is a current user here. A null photoUrl is
                        // stored as the fixed default address, which showProfile treats as no
                        // photo.
                        val user = FirebaseAuth.getInstance().currentUser!!
                        editor.putString("email", user.email)
                        editor.putString("displayname", user.displayName)
                        editor.putString("photourl", user.photoUrl?.toString() ?: "http://203.0.113.10/~appdata/images/default.jpg")
                        // commit writes synchronously, so the showProfile call right after reads
                        // the new values.
                        editor.commit()
                        showProfile()
                    } else {
                        Toast.makeText(this, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show()
                    }
                }
            } else {
                Toast.makeText(this, getString(R.string.fill_fields), Toast.LENGTH_SHORT).show()
            }
        }

        myrecipesButton.setOnClickListener {
            startActivity(Intent(this, MyRecipesGridActivity::class.java))
        }
        myphotosButton.setOnClickListener {
            startActivity(Intent(this, MyRecipeImagesActivity::class.java))
        }
        communityButton.setOnClickListener {
            val communityintent = Intent(this, CommentsActivity::class.java)
            communityintent.putExtra("frompage", "community")
            startActivity(communityintent)
        }

        signoutButton.setOnClickListener {
            // showProfile runs after signOut so the form comes back at once.
            signOut()
            showProfile()
        }

        deleteaccountButton.setOnClickListener {
            val builder = AlertDialog.Builder(this)
            builder.setTitle(getString(R.string.delete_account_ques))
            // Only the positive button deletes; Cancel just closes the dialog.
            builder.setPositiveButton(R.string.delete) { _, _ -> deleteAccount() }
            builder.setNegativeButton(android.R.string.cancel, null)
            builder.show()
        }

        try {
            val analytics = FirebaseAnalytics.getInstance(this)
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "UserProfileActivity")
            analytics.logEvent(getString(R.string.appname) + "_User_Profile_Activity", bundle)
        } catch (e: Exception) {
        }
    }

    /**
     * With no user, only the form is visible. Otherwise the panel shows the stored name and email.
     * The photo loads from the stored address unless that address is empty or the default one, in
     * which case the local ic_profile drawable is used.
     */
    fun showProfile() {
        val user = FirebaseAuth.getInstance().currentUser
        if (user == null) {
            signinLinearlayout.visibility = View.VISIBLE
            profileLinearlayout.visibility = View.GONE
        } else {
            signinLinearlayout.visibility = View.GONE
            profileLinearlayout.visibility = View.VISIBLE
            val sharedPref = getSharedPreferences("pref", MODE_PRIVATE)
            val photourl = sharedPref.getString("photourl", "")
            nameTextview.text = sharedPref.getString("displayname", "")
            emailTextview.text = sharedPref.getString("email", "")
            if (photourl != "http://203.0.113.10/~appdata/images/default.jpg" && photourl != "") {
                Glide.with(this).load(photourl).circleCrop().into(profileImageview)
            } else {
                Glide.with(this).load(R.drawable.ic_profile).circleCrop().into(profileImageview)
            }
        }
    }

    /**
     * Removes exactly the three keys that sign-in writes, so "email" is absent afterwards and
     * DetailActivity's upload check treats the user as signed out.
     */
    fun signOut() {
        FirebaseAuth.getInstance().signOut()
        val editor = getSharedPreferences("pref", MODE_PRIVATE).edit()
        editor.remove("email")
        editor.remove("displayname")
        editor.remove("photourl")
        editor.commit()
    }

    /**
     * The email is read and encoded before signOut removes it from preferences; in the reverse
     * order usermail would be empty. The local sign-out and droptables run before the request, so
     * local data is already gone if the server call fails. The request and its handling run as the
     * two closure objects passed to lifecycleScope.
     */
    fun deleteAccount() {
        val email = getSharedPreferences("pref", MODE_PRIVATE).getString("email", "").toString()
        val url: URL? = try {
            URL("https://203.0.113.10/~appuser/recipesvideos/deleteaccount.php?usermail=" + URLEncoder.encode(email, "UTF-8"))
        } catch (e: MalformedURLException) {
            null
        }
        signOut()
        DatabaseHandler(this).droptables()
        val result = lifecycleScope.async(Dispatchers.IO, block = UserProfileActivityRequestServerResultClosure(url))
        lifecycleScope.launch(Dispatchers.Main, block = UserProfileActivityRequestServerClosure(result, this))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Up behaves like the back button.
            android.R.id.home -> onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }
}

/*
 * Lets the user pick an app language from a radio group and saves it under "lang" in the "pref"
 * shared preferences. onCreate first works out the theme from the stored theme_selection,
 * following the system night mode when it is 0. It writes the chosen style back under "theme" and
 * applies it before inflating the layout. It then starts requestServer, which fetches a region
 * code in the background and saves it under "region", and uses the stored "lang" to preselect a
 * button. The confirm button saves the chosen code and opens IntroductionActivity on first run or
 * HomeActivity otherwise.
 */
package com.welsabex.meatrecipes

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.MenuItem
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import com.google.android.material.appbar.AppBarLayout
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class LanguageActivity : AppCompatActivity() {

    lateinit var appBar: AppBarLayout
    lateinit var toolbar: Toolbar
    /**
     * 1 means the dark style was chosen and 0 the light one; onCreate sets it in the theme
     * branches and reads it once right after them.
     */
    var themeflag = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val secret_shared = getSharedPreferences(
                "pref",
                Context.MODE_PRIVATE
        )
        val theme_selection: Int = secret_shared.getInt("theme_selection", 0)
        var premiumuser: Int =  secret_shared.getInt("premiumuser", 0)

        val editor = getSharedPreferences("pref", Context.MODE_PRIVATE).edit()

        // Values other than 0, 1 or 2 match no branch, so themeflag stays 0, the light style is
        // applied and "theme" is left unchanged.
        when (theme_selection) {
            0 -> { // Auto

                // Masking uiMode keeps only the night bits; for example, a device in dark mode
                // gives UI_MODE_NIGHT_YES, which stores DarkTheme and sets themeflag to 1.
                val currentNightMode = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
                when (currentNightMode) {
                    Configuration.UI_MODE_NIGHT_NO -> { // if night mode is not active, we'll use the light theme and put a flag

                        editor.putInt("theme", R.style.AppTheme)
                        editor.commit()
                        themeflag = 0


                    }
                    Configuration.UI_MODE_NIGHT_YES -> {
                        // if night mode is active, we'll switch to dark theme and put a flag

                        editor.putInt("theme", R.style.DarkTheme)
                        editor.commit()
                        themeflag = 1

                    }
                    Configuration.UI_MODE_NIGHT_UNDEFINED -> {

                        editor.putInt("theme", R.style.AppTheme)
                        editor.commit()
                        themeflag = 0


                    }
                }
            }
            1 -> { // Light
                editor.putInt("theme", R.style.AppTheme)
                editor.commit()
                themeflag = 0

            }

            2 -> { // Dark
                editor.putInt("theme", R.style.DarkTheme)
                editor.commit()
                themeflag = 1
            }

        }

        // setTheme runs before setContentView so the inflated views use the chosen style.
        if (themeflag == 1) setTheme(R.style.DarkTheme)
        else  setTheme(R.style.AppTheme)

        setContentView(R.layout.activity_language)

        appBar = findViewById(R.id.appBar)
        toolbar = findViewById(R.id.toolbar)

        // The extra is turned into a string, so a missing extra becomes "null" and fails the
        // check; only "yes" installs the toolbar as the action bar with an up arrow, which
        // onOptionsItemSelected handles.
        if((intent.getStringExtra("enableBackpress") as String?).toString()=="yes")
        {
            setSupportActionBar(toolbar)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            toolbar.setTitle(getString(R.string.languages))
        }


        var urlopen = "http://203.0.113.10/~appserver/recipes/ipcountry.php"
        // The request runs on coroutines and does not block the rest of onCreate; the region is
        // written to preferences later.
        requestServer(urlopen)

        var lang: String? = "";
        val secret_shared1 = getSharedPreferences(
            "pref",
            Context.MODE_PRIVATE
        )
        lang = secret_shared1.getString("lang", "")

        // An empty "lang", meaning nothing has been saved yet, checks the first button; a saved
        // code outside this list checks nothing.
        if(lang=="en"){findViewById<RadioButton>(R.id.radio0).isChecked=true}
        else if(lang=="it"){findViewById<RadioButton>(R.id.radio3).isChecked=true}
        else if(lang=="es"){findViewById<RadioButton>(R.id.radio4).isChecked=true}
        else if(lang=="nl"){findViewById<RadioButton>(R.id.radio7).isChecked=true}
        else if(lang=="fr"){findViewById<RadioButton>(R.id.radio8).isChecked=true}
        else if(lang=="ru"){findViewById<RadioButton>(R.id.radio18).isChecked=true}
        else if(lang=="de"){findViewById<RadioButton>(R.id.radio20).isChecked=true}
        else if(lang=="pl"){findViewById<RadioButton>(R.id.radio21).isChecked=true}
        else if(lang=="pt-BR"){findViewById<RadioButton>(R.id.radio22).isChecked=true}
        else if(lang=="hi"){findViewById<RadioButton>(R.id.radio23).isChecked=true}
        else if(lang=="zh-CN"){findViewById<RadioButton>(R.id.radio24).isChecked=true}
        else if(lang=="ar"){findViewById<RadioButton>(R.id.radio25).isChecked=true}
        else if(lang==""){findViewById<RadioButton>(R.id.radio0).isChecked=true}

        findViewById<Button>(R.id.button1).setOnClickListener({
            // If no button is checked this returns -1, so no branch matches and lang keeps the
            // value loaded from preferences, which is then written back unchanged.
            val id: Int = findViewById<RadioGroup>(R.id.radioGroup1).getCheckedRadioButtonId()
            when (id) {
                R.id.radio0 -> lang = "en"
                R.id.radio3 -> lang = "it"
                R.id.radio4 -> lang = "es"
                R.id.radio7 -> lang = "nl"
                R.id.radio8 -> lang = "fr"
                R.id.radio18 -> lang = "ru"
                R.id.radio20 -> lang = "de"
                R.id.radio21 -> lang = "pl"
                R.id.radio22 -> lang = "pt-BR"
                R.id.radio23 -> lang = "hi"
                R.id.radio24 -> lang = "zh-CN"
                R.id.radio25 -> lang = "ar"
            }
            val editor = getSharedPreferences("pref", Context.MODE_PRIVATE).edit()
            editor.putString("lang", lang)
            // commit writes synchronously, so the new value is stored before the next activity
            // starts and reads it.
            editor.commit()

            val secret_shared = getSharedPreferences(
                "pref",
                Context.MODE_PRIVATE
            )
            var prevWelcomeCount = secret_shared.getInt("welcome_done",0);
            // A zero "welcome_done" count opens the introduction and finishes this screen.
            // Otherwise finishAffinity finishes this activity and the ones below it in the task
            // with the same affinity before HomeActivity starts.
            if ( prevWelcomeCount ==0) {
                var openpage = Intent(
                    this,
                    IntroductionActivity::class.java
                )
                startActivity(openpage)
                finish()
            }
            else {
                finishAffinity()
                var Main = Intent(
                    this,
                    HomeActivity::class.java
                )
                startActivity(Main)
            }
        })
    }

    /**
     * Reads the text at urlarg on the IO dispatcher and, back on the main thread, stores a region
     * code under "region". A malformed URL gives null, and an IOException makes the try block
     * yield Unit. Either way toString gives "null" or "kotlin.Unit", which matches no listed code,
     * so the else branch stores "NA". An exact match among the eight codes is stored as it is.
     * Both coroutines run in lifecycleScope, so they are cancelled when the activity is destroyed.
     */
    fun requestServer(urlarg: String) {

        var geturl = try {
            URL(urlarg)
        } catch (e: MalformedURLException) {
            null
        }

        val getTask = lifecycleScope.async(Dispatchers.IO) {
            try {
                geturl?.readText()
            } catch (e: IOException) {
            }
        }
        lifecycleScope.launch(Dispatchers.Main) {
            var result = getTask.await().toString()

            //setting dynamic region from IP
            when(result)
            {
                "NA"->  getSharedPreferences("pref", Context.MODE_PRIVATE).edit().apply {putString("region", "NA")}.apply{commit()}
                "SA"->  getSharedPreferences("pref", Context.MODE_PRIVATE).edit().apply {putString("region", "SA")}.apply{commit()}
                "AS"->  getSharedPreferences("pref", Context.MODE_PRIVATE).edit().apply {putString("region", "AS")}.apply{commit()}
                "IN"->  getSharedPreferences("pref", Context.MODE_PRIVATE).edit().apply {putString("region", "IN")}.apply{commit()}
                "EU"->  getSharedPreferences("pref", Context.MODE_PRIVATE).edit().apply {putString("region", "EU")}.apply{commit()}
                "AN"->  getSharedPreferences("pref", Context.MODE_PRIVATE).edit().apply {putString("region", "AN")}.apply{commit()}
                "OC"->  getSharedPreferences("pref", Context.MODE_PRIVATE).edit().apply {putString("region", "OC")}.apply{commit()}
                "AF"->  getSharedPreferences("pref", Context.MODE_PRIVATE).edit().apply {putString("region", "AF")}.apply{commit()}
                else -> getSharedPreferences("pref", Context.MODE_PRIVATE).edit().apply {putString("region", "NA")}.apply{commit()}

            }

        }
    }
    /**
     * Only the toolbar's up button is handled, and it acts as a back press; the result still comes
     * from the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> onBackPressed() //calls when click on back navigation button of app toolbar
        }
        return super.onOptionsItemSelected(item)
    }

}

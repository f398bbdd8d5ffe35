/*
 * Records which theme style to use under the "theme" preference, by the same rule
 * ShoppinglistActivity applies. It then forwards to LanguageActivity when no language is stored,
 * or to HomeActivity otherwise. It finishes itself right after starting the next activity, so it
 * does not stay in the back stack.
 */
package com.welsabex.meatrecipes

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class SplashActivity : AppCompatActivity() {

    var themeflag=0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        var langsharedPreferences: SharedPreferences =getSharedPreferences("pref", Context.MODE_PRIVATE)
        // A missing lang key yields the default given here, which the check below treats as no
        // language chosen.
        var lang=langsharedPreferences.getString("lang", "")
        //sharedpreferences to decide which theme to be applied
        var themesharedPreferences: SharedPreferences =getSharedPreferences("pref", Context.MODE_PRIVATE)
        val theme = themesharedPreferences.getInt("theme_selection", 0)
        var editor = getSharedPreferences("pref", Context.MODE_PRIVATE).edit()
        // 0 follows the system night mode, 1 saves AppTheme and 2 saves DarkTheme; any other value
        // saves nothing.
        when (theme) {
            0 -> {
                val currentNightMode = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
                when (currentNightMode) {
                    Configuration.UI_MODE_NIGHT_NO, Configuration.UI_MODE_NIGHT_UNDEFINED -> {
                        editor.putInt("theme", R.style.AppTheme)
                        editor.commit()
                        themeflag = 0
                    }
                    Configuration.UI_MODE_NIGHT_YES -> {
                        editor.putInt("theme", R.style.DarkTheme)
                        editor.commit()
                        themeflag = 1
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
        // Calling finish in both branches removes this screen, so pressing back does not return to
        // it.
        if(lang==""){
            val intent= Intent(this, LanguageActivity::class.java)
            startActivity(intent)
            finish()
        }else{
            val intent= Intent(this, HomeActivity::class.java)
            startActivity(intent)
            finish()
        }
    }
}

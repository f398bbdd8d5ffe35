/*
 * Shows a five-slide onboarding screen built on AppIntro in a light or dark palette, and moves to
 * HomeActivity when the user skips or finishes. onCreate first resolves the theme choice stored in
 * the private 'pref' preferences, stores the matching style under 'theme' and sets themeflag. It
 * then builds the slides from that flag, so the flag must be settled before any slide is added.
 * Skip and done both store welcome_done = 1 in the same preferences before starting HomeActivity
 * and closing this screen.
 */
package com.welsabex.meatrecipes

import android.graphics.Color
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.github.appintro.AppIntro
import com.github.appintro.AppIntroFragment

class IntroductionActivity : AppIntro() {

    /**
     * 0 selects the light palette and 1 the dark one; it is only read in onCreate, after the when
     * block below sets it.
     */
    var themeflag = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val sharedPreferences = getSharedPreferences("pref", Context.MODE_PRIVATE)
        sharedPreferences.getString("lang", "")
        // 0 follows the system night mode, 1 forces light and 2 forces dark. Any other value
        // matches no branch: nothing is written under 'theme' and themeflag stays 0, so the light
        // slides are shown.
        val theme_selection = sharedPreferences.getInt("theme_selection", 0)

        // One editor is reused for every write in onCreate; commit() writes synchronously, so each
        // value is stored before the slides are built.
        val editor = getSharedPreferences("pref", Context.MODE_PRIVATE).edit()

        when (theme_selection) {
            0 -> {
                // Masking uiMode keeps only the night bits; UNDEFINED is treated like NO, so only
                // a definite night mode gives the dark theme.
                when (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                    Configuration.UI_MODE_NIGHT_NO -> {
                        editor.putInt("theme", R.style.AppTheme)
                        editor.commit()
                        themeflag = 0
                    }
                    Configuration.UI_MODE_NIGHT_YES -> {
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

        // Color.parseColor throws on a malformed color string; if it or any other setup call
        // throws, the catch still marks the intro as done.
        try {
            if (themeflag == 1) {
                // The five slides differ only in their strings and drawable; the colors are the
                // background, title and description colors, followed by the title and description
                // fonts.
                addSlide(AppIntroFragment.newInstance(getString(R.string.onboard0), getString(R.string.onboard0des), R.drawable.welcome, Color.parseColor("#1C1C1E"), Color.parseColor("#EDEDED"), Color.parseColor("#c7c7c7"), R.font.roboto_medium, R.font.roboto))
                addSlide(AppIntroFragment.newInstance(getString(R.string.onboard1), getString(R.string.onboard1des), R.drawable.search, Color.parseColor("#1C1C1E"), Color.parseColor("#EDEDED"), Color.parseColor("#c7c7c7"), R.font.roboto_medium, R.font.roboto))
                addSlide(AppIntroFragment.newInstance(getString(R.string.onboard2), getString(R.string.onboard2des), R.drawable.cart, Color.parseColor("#1C1C1E"), Color.parseColor("#EDEDED"), Color.parseColor("#c7c7c7"), R.font.roboto_medium, R.font.roboto))
                addSlide(AppIntroFragment.newInstance(getString(R.string.onboard3), getString(R.string.onboard3des), R.drawable.heart, Color.parseColor("#1C1C1E"), Color.parseColor("#EDEDED"), Color.parseColor("#c7c7c7"), R.font.roboto_medium, R.font.roboto))
                addSlide(AppIntroFragment.newInstance(getString(R.string.onboard4), getString(R.string.onboard4des), R.drawable.store, Color.parseColor("#1C1C1E"), Color.parseColor("#EDEDED"), Color.parseColor("#c7c7c7"), R.font.roboto_medium, R.font.roboto))
                setBarColor(Color.parseColor("#1C1C1E"))
                setSeparatorColor(Color.parseColor("#EDEDED"))
                setColorSkipButton(Color.parseColor("#EDEDED"))
                setColorDoneText(Color.parseColor("#EDEDED"))
                // The first color marks the current page's dot and the second marks the other
                // dots.
                setIndicatorColor(Color.parseColor("#EDEDED"), Color.parseColor("#909090"))
                setNextArrowColor(Color.parseColor("#EDEDED"))
            } else {
                addSlide(AppIntroFragment.newInstance(getString(R.string.onboard0), getString(R.string.onboard0des), R.drawable.welcome, Color.parseColor("#ffffff"), Color.parseColor("#000000"), Color.parseColor("#000000"), R.font.roboto_medium, R.font.roboto))
                addSlide(AppIntroFragment.newInstance(getString(R.string.onboard1), getString(R.string.onboard1des), R.drawable.search, Color.parseColor("#ffffff"), Color.parseColor("#000000"), Color.parseColor("#000000"), R.font.roboto_medium, R.font.roboto))
                addSlide(AppIntroFragment.newInstance(getString(R.string.onboard2), getString(R.string.onboard2des), R.drawable.cart, Color.parseColor("#ffffff"), Color.parseColor("#000000"), Color.parseColor("#000000"), R.font.roboto_medium, R.font.roboto))
                addSlide(AppIntroFragment.newInstance(getString(R.string.onboard3), getString(R.string.onboard3des), R.drawable.heart, Color.parseColor("#ffffff"), Color.parseColor("#000000"), Color.parseColor("#000000"), R.font.roboto_medium, R.font.roboto))
                addSlide(AppIntroFragment.newInstance(getString(R.string.onboard4), getString(R.string.onboard4des), R.drawable.store, Color.parseColor("#ffffff"), Color.parseColor("#000000"), Color.parseColor("#000000"), R.font.roboto_medium, R.font.roboto))
                setBarColor(Color.parseColor("#ffffff"))
                // Light-mode accents come from color resources instead of hex literals, resolved
                // through ContextCompat against this activity.
                setSeparatorColor(ContextCompat.getColor(this, R.color.material_drawer_primary_dark))
                setColorSkipButton(ContextCompat.getColor(this, R.color.material_drawer_primary_dark))
                setColorDoneText(ContextCompat.getColor(this, R.color.material_drawer_primary_dark))
                setIndicatorColor(ContextCompat.getColor(this, R.color.material_drawer_primary_dark), ContextCompat.getColor(this, R.color.material_drawer_primary))
                setNextArrowColor(ContextCompat.getColor(this, R.color.material_drawer_primary_dark))
            }
            setSkipText(getString(R.string.skip))
            setDoneText(getString(R.string.done))
        } catch (e: Exception) {
            // Records the intro as done even though building it failed; the activity itself is not
            // closed here.
            editor.putInt("welcome_done", 1)
            editor.commit()
        }
    }

    /**
     * Runs the library handler first, then commits welcome_done before starting HomeActivity;
     * finish() removes this screen so that Back from HomeActivity does not return to it.
     */
    override fun onSkipPressed(currentFragment: Fragment?) {
        super.onSkipPressed(currentFragment)
        val editor = getSharedPreferences("pref", Context.MODE_PRIVATE).edit()
        editor.putInt("welcome_done", 1)
        editor.commit()
        val intent = Intent(this@IntroductionActivity, HomeActivity::class.java)
        startActivity(intent)
        finish()
    }

    /**
     * Same steps as skipping, so either exit leaves welcome_done = 1 and lands on HomeActivity.
     */
    override fun onDonePressed(currentFragment: Fragment?) {
        super.onDonePressed(currentFragment)
        val editor = getSharedPreferences("pref", Context.MODE_PRIVATE).edit()
        editor.putInt("welcome_done", 1)
        editor.commit()
        val intent = Intent(this@IntroductionActivity, HomeActivity::class.java)
        startActivity(intent)
        finish()
    }
}

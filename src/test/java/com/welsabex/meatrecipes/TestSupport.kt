@file:JvmName("TestHelpers")

package com.welsabex.meatrecipes

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URL
import java.time.Duration
import kotlin.concurrent.thread
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

// Helpers for the Robolectric tests. The replacement server (stubs/server) is started by ServerRunListener;
// the app reaches it through the JVM's proxy settings.

/** Runs the main looper and sleeps briefly (IO coroutines and image loads run on other threads) until [cond] holds
 *  or [timeoutMs] passes; returns whether it held. */
fun waitUntil(timeoutMs: Long = 10_000, cond: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        // Idling first lets cond see work already posted. cond is always checked at least once,
        // even with a zero timeout.
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return true
        if (System.currentTimeMillis() > end) return false
        // The sleep lets IO and image threads progress. idleFor then advances the paused looper
        // clock so delayed posts run.
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }
}

/** Lets the app run for [ms] (for loads there is nothing to wait on). */
fun settle(ms: Long = 500) {
    val end = System.currentTimeMillis() + ms
    // Time is the only condition: the looper keeps running until [ms] have passed, and the result
    // is ignored.
    waitUntil(ms) { System.currentTimeMillis() >= end }
}

fun context(): Context = RuntimeEnvironment.getApplication()

/** The app's preferences file "pref". */
fun prefs(): SharedPreferences = context().getSharedPreferences("pref", Context.MODE_PRIVATE)

/** Writes preferences: String, Int, Long or Boolean values; null removes the key. */
fun setPrefs(vararg values: Pair<String, Any?>) {
    val editor = prefs().edit()
    for ((key, value) in values) when (value) {
        null -> editor.remove(key)
        is String -> editor.putString(key, value)
        is Int -> editor.putInt(key, value)
        is Long -> editor.putLong(key, value)
        is Boolean -> editor.putBoolean(key, value)
        else -> error("pref $key: unsupported value $value")
    }
    // commit writes before returning, so an activity started next reads these values.
    editor.commit()
}

/** A user past the first run: language and region chosen, introduction seen, terms accepted. */
fun pastFirstRun(lang: String = "en", region: String = "EU") =
    setPrefs("lang" to lang, "region" to region, "welcome_done" to 1, "termsaccept" to 1)

/** The sign-in preferences (a seed user by default). */
fun signIn(email: String = "ann@example.org", name: String = "Ann Baker", photo: String = "http://images.example/users/ann.jpg") =
    setPrefs("email" to email, "displayname" to name, "photourl" to photo)

/** A device has an ANDROID_ID (HomeActivity sends it as userid); Robolectric's has none until set. */
fun deviceId(): String {
    val resolver = context().contentResolver
    if (Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID) == null)
        // Any fixed value serves. It only has to stay the same within a run, so request URLs can
        // be compared with it.
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "3f2a9c71b0d4e865")
    return Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID)
}

/** Starts [cls] (created, resumed, visible) with string extras. */
fun <T : Activity> start(cls: Class<T>, vararg extras: Pair<String, String>): T {
    // The id must exist before onCreate reads it.
    deviceId()
    val intent = Intent(context(), cls)
    for ((key, value) in extras) intent.putExtra(key, value)
    return Robolectric.buildActivity(cls, intent).setup().get()
}

/** Starts the activity the app started most recently (and not yet taken), or returns null if there is none. */
@Suppress("UNCHECKED_CAST")
fun nextActivity(): Activity? {
    val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: return null
    // Needs an explicit component: an implicit intent here throws.
    val cls = Class.forName(intent.component!!.className) as Class<Activity>
    deviceId()
    return Robolectric.buildActivity(cls, intent).setup().get()
}

/** The texts of the visible TextViews (buttons, toolbar title, list items) under [root], in tree order. */
fun visibleTexts(root: View): List<String> {
    val out = mutableListOf<String>()
    fun walk(v: View) {
        // A hidden or gone view hides its whole subtree.
        if (v.visibility != View.VISIBLE) return
        if (v is TextView && v.text.isNotBlank()) out += v.text.toString().trim()
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    walk(root)
    return out
}

fun visibleTexts(activity: Activity): List<String> = visibleTexts(activity.window.decorView)

/** The texts of the latest dialog, if it is showing. */
fun dialogTexts(): List<String> {
    val dialog = ShadowDialog.getLatestDialog() ?: return emptyList()
    return if (dialog.isShowing) visibleTexts(dialog.window!!.decorView) else emptyList()
}

/** Clicks the visible view showing exactly [text] (or its nearest clickable parent); false if there is none. */
fun clickText(root: View, text: String): Boolean {
    val found = ArrayList<View>()
    fun find(v: View) {
        if (v.visibility != View.VISIBLE) return
        if (v is TextView && v.text.toString().trim() == text) found.add(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i))
    }
    find(root)
    // A toolbar title can repeat a button's text ("Create recipe"): click the first match that handles clicks.
    for (f in found) {
        var v: View? = f
        // Climbs to the nearest clickable ancestor, such as a row or button holding the label.
        while (v != null && !v.isClickable) v = v.parent as? View
        if (v != null) return v.performClick()
    }
    // No match has a clickable ancestor: performClick on the view itself, which is false without a
    // listener.
    return found.firstOrNull()?.performClick() ?: false
}

fun clickText(activity: Activity, text: String): Boolean = clickText(activity.window.decorView, text)

/** Reads a URL from the replacement server: an app address (through the proxy) or a path ("/..." on the server). */
fun serverText(url: String): String =
    URL(if (url.startsWith("/")) "http://127.0.0.1:" + System.getProperty("replacement.port") + url else url).readText()

/** Puts the server back to its seed data (its state is shared by all tests of a run). */
fun resetServer() {
    serverText("/__reset")
}

/** Runs [block] while the app's requests through the proxies named by [ports] (by default HTTP and HTTPS) reach a
 *  local socket that closes every connection (no backend).
 *  A port where nothing listens would not do: Java then connects directly to the address in the app. */
fun <T> withoutServer(ports: List<String> = listOf("http.proxyPort", "https.proxyPort"), block: () -> T): T {
    // Port 0 picks a free port on the loopback address.
    val dead = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    // Accepts and closes each connection at once. Closing the socket makes accept throw, which
    // ends the thread.
    thread(isDaemon = true) { while (true) try { dead.accept().close() } catch (e: IOException) { break } }
    val saved = ports.associateWith { System.getProperty(it) }
    for (key in ports) System.setProperty(key, dead.localPort.toString())
    // The saved ports are put back and the socket closed even when [block] throws.
    try { return block() } finally { saved.forEach { (key, port) -> System.setProperty(key, port) }; dead.close() }
}

/** Runs [block] while only the app's cleartext (http) requests fail; https requests still reach the server. */
fun <T> cleartextBlocked(block: () -> T): T = withoutServer(listOf("http.proxyPort"), block)

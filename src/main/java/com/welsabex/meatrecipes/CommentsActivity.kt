/*
 * Shows and posts comments for either the community feed or one recipe's reviews, chosen by the
 * "frompage" extra. onCreate picks the theme, builds the request URL and starts loadFromServer.
 * loadFromServer fetches text on an IO coroutine, then on the main thread passes it to jsonProcess
 * and showResult. jsonProcess refills itemCommentDataList, the same list the adapter displays.
 * Posting, deleting and reporting build their own URLs, and every reply except a report's is
 * parsed as a comment list.
 */
package com.welsabex.meatrecipes

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.firebase.analytics.FirebaseAnalytics

import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

class CommentsActivity : AppCompatActivity() {
	
	lateinit var lang: String
	lateinit var progressBar: LinearProgressIndicator
	lateinit var appBar: AppBarLayout
	lateinit var toolbar: Toolbar
	lateinit var frompage: String
	lateinit var tv1: TextView
	lateinit var tv2: TextView
	private lateinit var gridLayoutManager: GridLayoutManager
	lateinit var adapter: RecyclerCommentAdapter
	lateinit var commentslist: RecyclerView
	/**
	 * The adapter is given this same instance, so jsonProcess's clear and add calls change what
	 * the RecyclerView shows once showResult notifies it.
	 */
	var itemCommentDataList: ArrayList<ItemCommentData> = ArrayList()
	lateinit var email: String
	lateinit var photourl: String
	lateinit var displayname: String
	lateinit var messageEdittext: EditText
	lateinit var sendButton: Button
	lateinit var recipeid: String
	/**
	 * 1 means the dark style was chosen and 0 the light one; it is set in onCreate before
	 * setTheme.
	 */
	var themeflag = 0


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val appPref = getSharedPreferences("pref", Context.MODE_PRIVATE)

        val themeprefint = appPref.getInt("theme_selection", 0)

        val premiumuserint = appPref.getInt("premiumuser", 0)

        // getString returns a nullable String, and toString on null yields the text "null" rather
        // than throwing.
        lang = appPref.getString("lang", "").toString()

        email = appPref.getString("email", "").toString()
        photourl = appPref.getString("photourl", "").toString()
        displayname = appPref.getString("displayname", "").toString()

        val sharedPref = getSharedPreferences("pref", Context.MODE_PRIVATE)
        val sharedPrefEditor = sharedPref.edit()

        // theme_selection 0 follows the system night mode, 1 forces AppTheme and 2 forces
        // DarkTheme; the chosen style id is also saved under "theme".
        when(themeprefint){
            0->{
                when(this.getResources().getConfiguration().uiMode and Configuration.UI_MODE_NIGHT_MASK){
                    Configuration.UI_MODE_NIGHT_YES->{
                        sharedPrefEditor.putInt("theme", R.style.DarkTheme)
                        sharedPrefEditor.commit()
                        themeflag = 1
                    }
                    Configuration.UI_MODE_NIGHT_NO->{
                        sharedPrefEditor.putInt("theme", R.style.AppTheme)
                        sharedPrefEditor.commit()
                        themeflag = 0
                    }

                    Configuration.UI_MODE_NIGHT_UNDEFINED->{
                        sharedPrefEditor.putInt("theme", R.style.AppTheme)
                        sharedPrefEditor.commit()
                        themeflag = 0
                    }
                }

            }
            1->{
                sharedPrefEditor.putInt("theme", R.style.AppTheme)
                sharedPrefEditor.commit()
                themeflag = 0
            }
            2->{
                sharedPrefEditor.putInt("theme", R.style.DarkTheme)
                sharedPrefEditor.commit()
                themeflag = 1
            }
        }

        // setTheme must run before setContentView, or the inflated views would keep the manifest
        // theme.
        if (themeflag == 1) {
            setTheme(R.style.DarkTheme)
        }
        else {
            setTheme(R.style.AppTheme)
        }

        setContentView(R.layout.activity_comments)

        appBar = findViewById(R.id.appBar)
        toolbar = findViewById(R.id.toolbar)
        progressBar = findViewById(R.id.progressBar)

        setSupportActionBar(toolbar)

        var actionBar: ActionBar? = supportActionBar
        if (actionBar != null) {
            // Enable the Up button
            actionBar.setDisplayHomeAsUpEnabled(true)

        }

        tv1 = findViewById(R.id.tv1)
        tv2 = findViewById(R.id.tv2)

        commentslist = findViewById(R.id.commentslist)
        messageEdittext = findViewById(R.id.msg)
        sendButton = findViewById(R.id.send)

        // A missing extra becomes the string "null" here, so frompage matches neither branch below
        // and urlArg stays empty.
        frompage = intent.getStringExtra("frompage").toString()
        recipeid = (intent.getStringExtra("recipeid") as String?).toString()

        var urlArg: String = ""

        if(frompage == "community"){
            toolbar.setTitle(getString(R.string.chef_community))

            tv1.text = getString(R.string.chef_community)
            tv2.text = getString(R.string.chef_community_desc)

            // Community posts carry an empty recipeid, so posting from this page sends no recipe.
            recipeid = ""

            urlArg =
                "https://203.0.113.10/~appserver/" + getString(R.string.hbrecipes2) + "/commoncodes/community2.php?lang=" + lang + "&email=" + URLEncoder.encode(email, "UTF-8")

        } else if(frompage == "reviews"){
            toolbar.setTitle(getString(R.string.reviews))

            tv1.text = getString(R.string.write_a_review)
            tv2.text = getString(R.string.be_first_review)

            urlArg ="https://203.0.113.10/~appserver/" +
                    getString(R.string.hbrecipes2) + "/commoncodes/community2.php?recipeid=" + recipeid + "&lang=" + lang + "&email=" + URLEncoder.encode(email, "UTF-8")
        }


        // With span count 1 this is a single column, and reverseLayout places item 0 at the bottom
        // of the list.
        gridLayoutManager = GridLayoutManager(this,1).apply { reverseLayout = true }

        commentslist.layoutManager = gridLayoutManager

        adapter = RecyclerCommentAdapter(this, this, itemCommentDataList)

        commentslist.adapter = adapter

        // With an empty urlArg, URL("") throws, url stays null, the fetch returns "" and
        // jsonProcess shows the error toast.
        loadFromServer(urlArg)


        sendButton.setOnClickListener(View.OnClickListener {

            var message = messageEdittext.text.toString()

            // Both an empty box and the literal text "null" count as no message.
            if((message == "") || (message == "null")){
                Toast.makeText(this, getString(R.string.type_something), Toast.LENGTH_SHORT).show()
            } else {

                // Each replacement is a plain regex on one character, for example "salt & pepper @
                // 5\n" becomes "salt and pepper at 5<br>".
                message = message.replace("&".toRegex(), "and")

                message = message.replace("\"".toRegex(), "'")

                message = message.replace("@".toRegex(), "at")

                message = message.replace("\n".toRegex(), "<br>")


                var urlArg: String = ""

                // appendQueryParameter encodes each value, unlike the hand-joined URLs elsewhere,
                // which encode only the email.
                var uri = Uri.parse("https://203.0.113.10/~appserver/" + getString(R.string.hbrecipes2) + "/commoncodes/communitypost2.php")
                    .buildUpon()
                    .appendQueryParameter("name", displayname)
                    .appendQueryParameter("photourl",photourl)
                    .appendQueryParameter("email",email)
                    .appendQueryParameter("appname", getString(R.string.appname))
                    .appendQueryParameter("recipeid",recipeid)
                    .appendQueryParameter("msg",message)
                    .appendQueryParameter("lang", lang)
                    .build()

                urlArg = uri.toString()

                progressBar.visibility = View.VISIBLE

                // The reply to the post request is parsed by jsonProcess as a comment list, so the
                // shown comments are replaced by whatever data array it returns.
                loadFromServer(urlArg)

                // The box is cleared right after the request starts, not after it succeeds.
                messageEdittext.setText("")
            }

        })

        // Any exception from analytics setup or logging is swallowed, so it never stops the screen
        // from opening.
        try {
            val analytics = FirebaseAnalytics.getInstance(this)
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "CommentsActivity")
            analytics.logEvent(getString(R.string.appname) + "_Comments_Activity", bundle)
        } catch (e: Exception) {

        }

    }

    /**
     * Both coroutines are tied to lifecycleScope, so they are cancelled when the activity is
     * destroyed; the main-thread one suspends on await until the IO result is ready.
     */
    fun loadFromServer(urlarg:String) {

        var url:URL? =null
        try {
            url= URL(urlarg)
        } catch (e:MalformedURLException) {

        }

        val resultK = lifecycleScope.async(Dispatchers.IO) {



            var resultk:String=""
            var urlConnection: HttpURLConnection?=null

            try {

                // A null url from a malformed string throws here, and the catch turns that, or any
                // network error, into an empty result.
                urlConnection = url!!.openConnection() as HttpURLConnection
                // Redirect replies are not followed, so their body or error goes to the catch
                // instead of the target page.
                urlConnection.instanceFollowRedirects = false

                var inn = InputStreamReader(urlConnection.inputStream, "UTF-8")
                val sb = StringBuilder()
                // The reply is read one character at a time until read returns -1 at end of
                // stream.
                var ch = inn.read()
                while (ch != -1) {
                    sb.append(ch.toChar())
                    ch = inn.read()
                }
                resultk= sb.toString()
            } catch (e: Exception) {
                resultk = ""
            } finally {
                urlConnection?.disconnect()
            }


            return@async resultk
        }

        lifecycleScope.launch(Dispatchers.Main){

            val result:String= resultK.await()

            // The list is parsed, then placeholders and the adapter are updated, then the progress
            // bar is hidden, all on the main thread.
            jsonProcess(result)
            showResult()
            progressBar.visibility = View.GONE

        }
    }

    fun jsonProcess(data:String) {


        try{
            // The list is cleared before parsing, so a failed parse leaves it empty or holding
            // only the items read before the error.
            itemCommentDataList.clear()

            val root = JSONObject(data)

            // Expects an object with a "data" array; a missing key or a non-array value throws and
            // falls to the toast.
            val dataarray = root.get("data") as JSONArray

            for (i in 0 until dataarray.length() - 1) {

                val jnobj = dataarray.get(i) as JSONObject

                // Each field is cast to String, so a number or null value in the JSON throws
                // ClassCastException and ends the loop.
                val id = jnobj.get("id") as String

                val recipeid = jnobj.get("recipeid") as String

                val msg = jnobj.get("msg") as String

                val source = jnobj.get("source") as String

                val qsource = jnobj.get("qsource") as String

                val email = jnobj.get("email") as String

                val approvestatus = jnobj.get("approvestatus") as String

                var ico = ItemCommentData(
                    id,
                    recipeid,
                    msg,
                    source,
                    qsource,
                    email,
                    approvestatus
                )
                itemCommentDataList.add(ico)

            }
        } catch (e: Exception){
            Toast.makeText(this, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show()
        }

    }

    fun showResult(){
        // The two placeholder texts are shown only when no comments were parsed.
        if(itemCommentDataList.size > 0) {
            tv1.visibility = View.GONE
            tv2.visibility = View.GONE
        }
        else {
            tv1.visibility = View.VISIBLE
            tv2.visibility = View.VISIBLE
        }

        // A full refresh is needed because the list was cleared and refilled in place.
        adapter.notifyDataSetChanged()
    }

    /**
     * Sends the delete request through loadFromServer, so the reply is parsed as the new comment
     * list; "-" is compared as the recipeid value.
     */
    fun deleteClickListener(id: String, recipeid: String) {
        progressBar.visibility = View.VISIBLE

        var urlArg: String = ""

        if(recipeid == "-"){

            urlArg = "https://203.0.113.10/~appserver/" + getString(R.string.hbrecipes2) +
                    "/commoncodes/communitydelete2.php?email=" + URLEncoder.encode(email, "UTF-8") + "&recipeid=" + recipeid + "&id=" + id + "&lang=" + lang

        } else {

            urlArg = "https://203.0.113.10/~appserver/" +
                    getString(R.string.hbrecipes2) + "/commoncodes/communitydelete2.php?email=" + URLEncoder.encode(email, "UTF-8") + "&recipeid=" + recipeid + "&id=" + id + "&lang=" + lang

        }
        loadFromServer(urlArg)


    }
    fun reportClickListener(id: String, recipeid: String, chosenoption: Int, blockcontent: String) {

        progressBar.visibility = View.VISIBLE

        val appPref = getSharedPreferences("pref", Context.MODE_PRIVATE)

        // blockedList is a comma-joined string; starting from "" and adding "x" gives ",x", so a
        // leading comma is always present.
        var blockedList = appPref.getString("blockedList", "").toString()
        blockedList = blockedList + "," + blockcontent
        var appPrefEditor = appPref.edit()
        appPrefEditor.putString("blockedList", blockedList)
        // commit writes synchronously, so the list is stored before this activity is restarted
        // below.
        appPrefEditor.commit()

        var i = Intent(this, CommentsActivity::class.java)
        i.putExtra("frompage", frompage)
        i.putExtra("recipeid", recipeid)
        // finish and startActivity reopen this screen with the same extras, so it reloads from
        // onCreate; this method keeps running and still sends the report.
        finish()
        startActivity(i)

        var urlArg: String = ""

        if(recipeid == "-"){

            urlArg = "https://203.0.113.10/~appserver/" + getString(R.string.hbrecipes2) +
                    "/commoncodes/communityreport2.php?email=" + URLEncoder.encode(email, "UTF-8") + "&recipeid=" + recipeid + "&id=" + id

        } else {

            urlArg = "https://203.0.113.10/~appserver/" +
                    getString(R.string.hbrecipes2) + "/commoncodes/communityreport2.php?email=" + URLEncoder.encode(email, "UTF-8") + "&recipeid=" + recipeid + "&id=" + id

        }
        reportToServer(urlArg)


    }

    fun reportToServer(urlarg:String) {

        var url:URL? =null
        try {
            url= URL(urlarg)
        } catch (e:MalformedURLException) {

        }

        // The deferred result is never awaited, so the reply text is discarded.
        lifecycleScope.async(Dispatchers.IO) {



            var resultk:String=""
            var urlConnection: HttpURLConnection?=null

            try {

                urlConnection = url!!.openConnection() as HttpURLConnection
                urlConnection.instanceFollowRedirects = false
                resultk = urlConnection.inputStream.reader().readText()

            } catch (e: Exception) {
                resultk = ""
            } finally {
                urlConnection?.disconnect()
            }


            return@async resultk
        }

        // This coroutine does not wait for the report request and runs right away on the main
        // thread.
        lifecycleScope.launch(Dispatchers.Main){

            progressBar.visibility = View.GONE
            Toast.makeText(this@CommentsActivity, getString(R.string.report_success), Toast.LENGTH_SHORT).show()

        }
    }

 	override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.getItemId()) {
            // The Up button goes back like the system Back key, and the call then still falls
            // through to super.
            android.R.id.home ->
                {
                    onBackPressed()

                }
        }
        return super.onOptionsItemSelected(item)
    }
}

/*
 * Plays one YouTube video passed in by intent extras, showing its author, title, bookmark, share
 * and subscribe controls and, for most authors, a grid of other videos. onCreate picks the theme
 * from saved preferences and the system night mode, binds the views, reads the extras and starts
 * the player. onResume then clears the video list and calls contentLoader, which syncs the
 * bookmark icon with the database and wires the buttons. contentLoader then either shows the
 * subscribe button or fills the grid, first from the cached response and then from the server.
 * loadFromServer fetches on a background thread and posts back to the main thread. From there
 * jsonProcess appends to itemVideoDataList and showResult binds that list to the grid.
 */
package com.welsabex.meatrecipes

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.snackbar.Snackbar
import com.google.android.youtube.player.YouTubeBaseActivity
import com.google.android.youtube.player.YouTubeInitializationResult
import com.google.android.youtube.player.YouTubePlayer
import com.google.android.youtube.player.YouTubePlayerView
import com.google.firebase.analytics.FirebaseAnalytics
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class VideoPreviewActivity : YouTubeBaseActivity(), YouTubePlayer.OnInitializedListener {

    /**
     * Set to 1 when the dark theme is chosen and 0 otherwise; it is only read in onCreate to pick
     * the style.
     */
    var themeflag =0
    private lateinit var gridLayoutManager: GridLayoutManager
    lateinit var appBar: AppBarLayout
    lateinit var toolbar: Toolbar
    lateinit var backbtn: ImageView
    lateinit var channelimg: ImageView
    lateinit var channelname: TextView
    lateinit var storytitleTextView: TextView
    lateinit var storybookmark: ImageView
    lateinit var storyshare: ImageView
    lateinit var subscribe: ImageView
    lateinit var recyclervideos: RecyclerView
    lateinit var foodbookoriginalsheading: TextView
    lateinit var db: DatabaseHandler
    lateinit var youtubeurl:String
    lateinit var storyurl:String
    lateinit var argStoryimgurl:String
    lateinit var argAuther: String
    lateinit var argAutherimg: String
    lateinit var argStorytitle: String
    lateinit var parentLayout:View


    /**
     * Items are only appended by jsonProcess, so onResume clears this list before reloading to
     * avoid showing entries twice.
     */
    var itemVideoDataList = ArrayList<ItemVideoData>()
    var itemRecommendVideoDataList = ArrayList<ItemVideoData>()

    private var adapter: RecyclerVideoAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val spthemesetter = getSharedPreferences("pref", Context.MODE_PRIVATE)
        val themeselection: Int = spthemesetter.getInt("theme_selection", 0)
        val premiumuser: Int = spthemesetter.getInt("premiumuser", 0)
        val e = getSharedPreferences("pref",
            Context.MODE_PRIVATE
        ).edit()
        // Selection 0 follows the system night mode, 1 forces the light theme and 2 forces the
        // dark theme. Any other stored value matches no branch, leaving themeflag at 0 and the
        // light theme. Each branch also saves the chosen style under "theme" in the same
        // preferences.
        when (themeselection) {
            0 -> when (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_NO -> {
                    e.putInt("theme", R.style.AppTheme)
                    e.commit()
                    themeflag = 0
                }
                Configuration.UI_MODE_NIGHT_YES -> {
                    e.putInt("theme", R.style.DarkTheme)
                    e.commit()
                    themeflag = 1
                }
                Configuration.UI_MODE_NIGHT_UNDEFINED -> {
                    e.putInt("theme", R.style.AppTheme)
                    e.commit()
                    themeflag = 0
                }
            }
            1 -> {
                e.putInt("theme", R.style.AppTheme)
                e.commit()
                themeflag = 0
            }
            2 -> {
                e.putInt("theme", R.style.DarkTheme)
                e.commit()
                themeflag = 1
            }
        }
        // setTheme has to run before setContentView, or the inflated views would not pick up the
        // chosen style.
        if (themeflag == 1) {
            setTheme(R.style.DarkTheme)
        } else {
            setTheme(R.style.AppTheme)
        }
        setContentView(R.layout.activity_video_preview)


        parentLayout = findViewById(android.R.id.content)
        db = DatabaseHandler(this)

        appBar = findViewById(R.id.appBar)
        toolbar = findViewById(R.id.toolbar)
        backbtn = findViewById(R.id.backbtn)
        channelimg = findViewById(R.id.channelimg)
        channelname = findViewById(R.id.channelname)
        storybookmark = findViewById(R.id.storybookmark)
        storyshare = findViewById(R.id.storyshare)
        storytitleTextView = findViewById(R.id.storytitle)
        recyclervideos = findViewById(R.id.recyclervideos)
        foodbookoriginalsheading = findViewById(R.id.foodbookoriginalsheading)
        subscribe = findViewById(R.id.subscribe)


        // A string template turns a missing extra into the text "null", so these fields are never
        // null. If no extras are passed, each field holds "null".
        youtubeurl = "${intent.getStringExtra("storyurl")}"
        storyurl = youtubeurl.substring(youtubeurl.lastIndexOf("=")+1)
        argStoryimgurl = "${intent.getStringExtra("storyimgurl")}"
        argAuther = "${intent.getStringExtra("auther")}"
        argAutherimg = "${intent.getStringExtra("autherimg")}"
        argStorytitle = "${intent.getStringExtra("storytitle")}"

        toolbar.setTitle(argStorytitle)
        val youTubePlayerView =
            findViewById<YouTubePlayerView>(R.id.playerview)
        // Initialization is asynchronous; the result arrives in onInitializationSuccess or
        // onInitializationFailure.
        youTubePlayerView.initialize(getString(R.string.youtube_key), this)

        backbtn.setOnClickListener{
            onBackPressed()
        }

        if (argAutherimg == ""){
            channelimg.visibility = View.GONE
        }

        Glide.with(applicationContext).load(argAutherimg).centerCrop().into(channelimg)

        val cleaner = HtmlContentCleaner()
        channelname.setText(cleaner.htmlcontentclearer(argAuther))
        storytitleTextView.setText(cleaner.htmlcontentclearer(argStorytitle))

        // Analytics errors are swallowed so that logging can never stop the screen from opening.
        try {
            val firebaseAnalytics = FirebaseAnalytics.getInstance(this)
            val params = Bundle()
            params.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "VideoPreviewActivity")
            firebaseAnalytics.logEvent(getString(R.string.appname) + "_Video_Preview_Activity", params)
        }catch (e:Exception){

        }
    }

    fun contentLoader(){
        // Captured by the click listener below and flipped between 0 and 1 on each tap, so the
        // icon and database stay in step without querying again.
        var tapCount = db.getVideoBookmarksCount(storyurl)
        if (tapCount > 0){
            storybookmark.setImageResource(R.drawable.faverg)
        }else{
            storybookmark.setImageResource(R.drawable.ic_bookmark_border_black_24dp)
        }
        storybookmark.setOnClickListener {
            if (tapCount > 0){
                db.deleteVideoBookmark(storyurl)
                storybookmark.setImageResource(R.drawable.ic_bookmark_border_black_24dp)
                tapCount = 0
                Snackbar.make(parentLayout, getString(R.string.removed_bookmark), Snackbar.LENGTH_SHORT).show()
            }else{
                db.addVideoBookmark(storyurl ,argStoryimgurl ,argAuther ,argAutherimg ,argStorytitle ,"")
            storybookmark.setImageResource(R.drawable.faverg)
                tapCount = 1
                val snackbar: Snackbar =
                    Snackbar.make(parentLayout,  getString(R.string.video_bookmarked), Snackbar.LENGTH_SHORT)
                        .setAction(getString(R.string.favviewall), View.OnClickListener {
                            // Here this refers to the activity, because the lambda is not a
                            // View.OnClickListener receiver.
                            startActivity(Intent(this, VideosBookmarkedActivity::class.java))
                        })
                snackbar.show()
            }
        }

        storyshare.setOnClickListener {
            // The prefix is written back into the field. A second tap therefore finds
            // "youtube.com" and does not add it again.
            if (!youtubeurl.contains("youtube.com")){
                youtubeurl = "https://www.youtube.com/watch?v=" + youtubeurl
            }
            val i = Intent(Intent.ACTION_SEND)
            i.type = "text/plain"
            i.putExtra(Intent.EXTRA_TEXT, getString(R.string.video_share) + youtubeurl)
            startActivity(Intent.createChooser(i, getString(R.string.share_via)))
        }

        subscribe.setOnClickListener {
           // Targets the YouTube app first. If starting it throws, for example when that app is
           // absent, the same link is opened by any app that handles it.
           try {
               val intent =
                   Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/channel/UCexampleChannelId0000000"))
               intent.setPackage("com.google.android.youtube")
               startActivity(intent)
           }catch (e:Exception){
               startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/channel/UCexampleChannelId0000000")))
           }
        }

        // For this one fixed author name, the grid is hidden and the subscribe button is shown;
        // every other author gets the list of videos.
        if (argAuther == "Food Book Originals"){
            subscribe.visibility = View.VISIBLE
            recyclervideos.visibility = View.GONE
            foodbookoriginalsheading.visibility = View.GONE
        }else{
            subscribe.visibility = View.GONE
            recyclervideos.visibility = View.VISIBLE
            foodbookoriginalsheading.visibility = View.VISIBLE
            var ress = ""
            val prurl = "http://203.0.113.10/~appuser/recipesvideos/foodbookoriginals.php"
            // A cached response is shown at once. loadFromServer then still runs, and when a cache
            // exists it only refreshes the stored copy, so new data appears on a later load.
            if (db.responseCountOfflinestore(prurl) > 0) {
                ress = db.getResponseOfflinestore(prurl)
                jsonProcess(ress)
                showResult()
            }
            loadFromServer(prurl)
        }
    }
    private fun loadFromServer(urlarg: String) {
        // A malformed address leaves url null. url?.readText() then yields null, and toString()
        // turns it into "null". Since that lacks "data", the posted block does nothing.
        var url: URL?
        try {
            url = URL(urlarg)
        } catch (e: MalformedURLException) {
            url = null
        }
        var result = ""
        // A fresh single-thread executor is made per call; shutdown lets the queued task finish
        // and then ends the thread.
        val service = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())
        service.execute {
            try {
                result = url?.readText().toString()
            } catch (e: IOException) {
            }
            // Database writes and view updates are posted to the main looper, and result is read
            // there only after the background read has finished.
            handler.post {
                if (result.contains("\"data\"")) {
                    val offlinestoredlt = db.responseCountOfflinestore(urlarg)
                    if (offlinestoredlt > 0) {
                        // a cached list is already shown; only the stored copy is refreshed
                        val response = db.getResponseOfflinestore(urlarg)
                        if (result != response) {
                            db.updateResponseOfflinestore(urlarg, result)
                        }
                    } else if (offlinestoredlt == 0) {
                        jsonProcess(result)
                        showResult()
                        db.addOfflinestore(urlarg, result)
                    }
                }
            }

        }
        service.shutdown()
    }

    /**
     * Any parse or cast error ends the loop silently. Items added before the error stay in the
     * list.
     */
    fun jsonProcess(data:String){
        try {
            val ja_data = JSONObject(data).get("data") as JSONArray
            for (i in 0..ja_data.length()-2){
                val jo_inside = ja_data.get(i) as JSONObject
                val storyurl = jo_inside.get("storyurl") as String
                val storyimgurl = jo_inside.get("storyimgurl") as String
                val storytitle = jo_inside.get("storytitle") as String
                val storydesc = jo_inside.get("storydesc") as String
                val auther = jo_inside.get("auther") as String
                val autherimg = jo_inside.get("autherimg") as String

                itemVideoDataList.add(ItemVideoData(storyurl ,storyimgurl ,storytitle ,storydesc ,auther ,autherimg))

            }

        }catch (e:java.lang.Exception){
        }
    }

    fun showResult(){
        // The column count comes from an integer resource, so it can vary with screen size. A new
        // layout manager and adapter are created on each call.
        gridLayoutManager = GridLayoutManager(this,resources.getInteger(R.integer.grid_screen_size_finder))
        recyclervideos.setLayoutManager(gridLayoutManager)
        adapter = RecyclerVideoAdapter(
            this,
            this,
            itemVideoDataList,
            itemRecommendVideoDataList
        )
        recyclervideos.setAdapter(adapter)
    }

    override fun onInitializationSuccess(
        provider: YouTubePlayer.Provider?,
        youTubePlayer: YouTubePlayer?,
        wasRestored: Boolean
    ) {
        // A restored player keeps its own state, so the video is only cued on a fresh start;
        // cueVideo loads it without starting playback.
        if(!wasRestored){
            youTubePlayer?.cueVideo(storyurl)
        }
    }

    override fun onInitializationFailure(
        provider: YouTubePlayer.Provider?,
        errorReason: YouTubeInitializationResult?
    ) {
        Toast.makeText(this, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show()
    }

    override fun onResume() {
        super.onResume()
        // contentLoader runs on every resume, so returning from the bookmarks screen re-reads the
        // bookmark state and rebuilds the list from scratch.
        itemVideoDataList.clear()
        contentLoader()
    }
}

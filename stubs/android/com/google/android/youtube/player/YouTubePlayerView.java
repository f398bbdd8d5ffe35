// Stand-in for the YouTube Android Player API's YouTubePlayerView: a FrameLayout renderer. initialize()
// answers onInitializationSuccess at once with a player whose cueVideo(id) shows the cued id in a TextView child.
package com.google.android.youtube.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {

    private final TextView cuedVideo;

    public YouTubePlayerView(Context context) {
        this(context, null);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        cuedVideo = new TextView(context);
        addView(cuedVideo);
    }

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        listener.onInitializationSuccess(this, videoId -> cuedVideo.setText(videoId), false);
    }
}

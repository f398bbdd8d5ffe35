// Stand-in for AppIntro 6's AppIntroFragment: a slide showing a title, an image and a description,
// with the given background and text colours and fonts (font res 0 = the default font).
package com.github.appintro;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

public class AppIntroFragment extends Fragment {

    public static AppIntroFragment newInstance(CharSequence title, CharSequence description, int imageDrawable,
            int backgroundColor, int titleColor, int descriptionColor, int titleTypefaceFontRes,
            int descriptionTypefaceFontRes) {
        Bundle args = new Bundle();
        args.putCharSequence("title", title);
        args.putCharSequence("description", description);
        args.putInt("imageDrawable", imageDrawable);
        args.putInt("backgroundColor", backgroundColor);
        args.putInt("titleColor", titleColor);
        args.putInt("descriptionColor", descriptionColor);
        args.putInt("titleTypefaceFontRes", titleTypefaceFontRes);
        args.putInt("descriptionTypefaceFontRes", descriptionTypefaceFontRes);
        AppIntroFragment fragment = new AppIntroFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = requireArguments();
        Context context = requireContext();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(args.getInt("backgroundColor"));
        ImageView image = new ImageView(context);
        image.setImageResource(args.getInt("imageDrawable"));
        layout.addView(text(context, args.getCharSequence("title"), args.getInt("titleColor"),
                args.getInt("titleTypefaceFontRes"), 24));
        layout.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        layout.addView(text(context, args.getCharSequence("description"), args.getInt("descriptionColor"),
                args.getInt("descriptionTypefaceFontRes"), 16));
        return layout;
    }

    private static TextView text(Context context, CharSequence text, int color, int fontRes, int sizeSp) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(color);
        view.setTextSize(sizeSp);
        view.setGravity(Gravity.CENTER);
        view.setPadding(32, 32, 32, 32);
        if (fontRes != 0) {
            view.setTypeface(ResourcesCompat.getFont(context, fontRes));
        }
        return view;
    }
}

/*
 * Builds a detail screen from the fragment's arguments: three strings fill text views, while
 * Picasso fetches the header image and each listed photo, adding one new ImageView per photo to
 * layout_photos. An empty or missing URL leaves its image view blank.
 */
package com.gardarix.municipality.base.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardarix.municipality.base.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

// A notification from the arguments "image_url", "title", "subtitle", "content" and "photos".
public class PostDetailFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_post_detail, container, false);
        // Arguments must be set before the view is created; a missing string key yields null,
        // which a TextView shows as empty text.
        Bundle args = getArguments();
        ((TextView) view.findViewById(R.id.textview_title)).setText(args.getString("title"));
        ((TextView) view.findViewById(R.id.textview_subtitle)).setText(args.getString("subtitle"));
        ((TextView) view.findViewById(R.id.textview_content)).setText(args.getString("content"));
        loadImage(args.getString("image_url"), (ImageView) view.findViewById(R.id.imageview_image));
        ArrayList<String> photos = args.getStringArrayList("photos");
        // Without a "photos" list the loop body never runs.
        for (int i = 0; photos != null && i < photos.size(); i++) {
            ImageView photo = new ImageView(getActivity());
            ((LinearLayout) view.findViewById(R.id.layout_photos)).addView(photo);
            // Picasso loads asynchronously, so each photo appears only after this method has
            // returned the view.
            loadImage(photos.get(i), photo);
        }
        return view;
    }

    private void loadImage(String url, ImageView imageView) {
        // Picasso refuses an empty path.
        if (!TextUtils.isEmpty(url)) {
            Picasso.with(getActivity()).load(url).into(imageView);
        }
    }
}

/*
 * Binds notifications to rows of a single layout: getView fills each row's title from the
 * notification's content and its date text through DateUtils.parseDate. A row the ListView hands
 * back for reuse is refilled in place instead of being inflated again.
 */
package com.gardarix.municipality.base.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.gardarix.municipality.base.R;
import com.gardarix.municipality.base.pojos.Notification;
import com.gardarix.municipality.base.utils.DateUtils;

import java.util.List;

// Rows of the given layout with each notification's title and date.
public class SimpleListAdapter<T extends Notification> extends ArrayAdapter<T> {

    /**
     * Row layout id kept for inflation; it must contain views with ids textview_title and
     * textview_date.
     */
    private final int mLayout;

    public SimpleListAdapter(Context context, int layout, List<T> items) {
        super(context, layout, items);
        mLayout = layout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated with attachToRoot false because the ListView attaches the returned
        // row itself.
        View view = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(mLayout, parent, false);
        ((TextView) view.findViewById(R.id.textview_title)).setText(getItem(position).getNotificationContent().getTitle());
        ((TextView) view.findViewById(R.id.textview_date)).setText(DateUtils.parseDate(getItem(position).getDate()));
        return view;
    }
}

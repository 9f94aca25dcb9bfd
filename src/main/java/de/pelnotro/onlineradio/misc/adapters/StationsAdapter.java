/*
 * Binds a list of station maps to rows of a given layout, copying the value under each key in from
 * into the TextView whose id is at the same index in to. The backing list is shared with the
 * caller by reference. addItems and removeItem change it and call notifyDataSetChanged, and
 * getCount reads its size instead of ArrayAdapter's own empty storage. Rows cache their TextViews
 * in a ViewHolder tag. After a removal, the deletion flag makes getView inflate new rows instead
 * of reusing convertView.
 */
package de.pelnotro.onlineradio.misc.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class StationsAdapter extends ArrayAdapter<String> {
    private boolean deletion = false;
    private final Context mContext;
    private final int mRowLayout;
    private final List<Map<String, String>> mArrayList;
    private final String[] from;
    private final int[] to;

    public StationsAdapter(Context context, int textViewResourceId,
                                List<Map<String, String>> arrayList, String[] from, int[] to) {
        super(context, textViewResourceId);

        mContext = context;
        mRowLayout = textViewResourceId;
        mArrayList = arrayList;
        this.from = from;
        this.to = to;
    }

    @Override
    public int getCount() {
        return mArrayList.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolder view;
        int textViewNum = to.length;

        if (rowView == null || deletion) {
            LayoutInflater inflater = (LayoutInflater)
                    mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(mRowLayout, parent, false);

            view = new ViewHolder();
            view.mTextViews = new TextView[textViewNum];

            for (int i = 0; i < textViewNum; i++) {
                view.mTextViews[i] = (TextView) rowView.findViewById(to[i]);
            }
            rowView.setTag(view);

            if (position == getCount()) {
                deletion = false;
            }
        } else {
            view = (ViewHolder) rowView.getTag();
        }


        // position indexes the shared list, so it must be below that list's current size.
        Map<String, String> content = mArrayList.get(position);
        TextView tv;

        for (int i = 0; i < textViewNum; i++) {
            tv = view.mTextViews[i];
            tv.setText(content.get(from[i]));
            if (TextUtils.equals(from[i], "name")) {
                tv.setSelected(true);
            }
        }

        return rowView;
    }

    /**
     * Maps are appended in order, with no check for duplicates.
     */
    public void addItems(List<Map<String, String>> list) {
        for (Map<String, String> ss : list) {
            mArrayList.add(ss);
        }
        notifyDataSetChanged();
    }

    /**
     * remove(int) shifts later items down by one. For example, removing position 1 of A, B, C
     * leaves A, C.
     */
    public void removeItem(int position) {
        deletion = true;
        mArrayList.remove(position);
        notifyDataSetChanged();
    }

    protected class ViewHolder {

        protected TextView[] mTextViews;
    }
}

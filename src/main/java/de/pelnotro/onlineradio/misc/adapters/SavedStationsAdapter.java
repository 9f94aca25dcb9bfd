/*
 * Binds a list of station maps to rows of a given layout, copying the value under each key in from
 * into the TextView whose id is at the same index in to. The backing list is held by reference.
 * addItems and removeItem change it and then call notifyDataSetChanged, and getCount reads its
 * size instead of ArrayAdapter's own storage, which this constructor leaves empty. Rows keep their
 * TextViews in a ViewHolder tag for reuse. A name-keyed id map lets getItemId return the same id
 * for a station after other rows change, matching hasStableIds.
 */
package de.pelnotro.onlineradio.misc.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SavedStationsAdapter extends ArrayAdapter<String> {

    /**
     * getItemId returns this for positions outside the id map's range.
     */
    final int INVALID_ID = -1;
    /**
     * Maps a station name to its index at construction time, and each new name added later to the
     * map's size at that time. This gives each station an id that survives later removals. With
     * duplicate names, the last index wins.
     */
    HashMap<String, Integer> mIdMap = new HashMap<>();
    private final Context mContext;
    private final int mRowLayout;
    private final List<Map<String, String>> mArrayList;
    /**
     * These are map keys paired by index with the view ids in to. getView loops to to.length, so
     * from needs at least that many entries.
     */
    private final String[] from;
    private final int[] to;

    public SavedStationsAdapter(Context context, int textViewResourceId,
                                List<Map<String, String>> arrayList, String[] from, int[] to) {
        super(context, textViewResourceId);

        mContext = context;
        mRowLayout = textViewResourceId;
        mArrayList = arrayList;
        this.from = from;
        this.to = to;

        // For example, names A, B, A give A=2 and B=1.
        for (int i = 0, max = arrayList.size(); i < max; i++) {
            mIdMap.put((arrayList.get(i)).get("name"), i);
        }
    }

    @Override
    public int getCount() {
        return mArrayList.size();
    }

    /**
     * removeItem sets this. While it is true, getView ignores convertView and inflates a fresh
     * row.
     */
    private boolean deletion = false;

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


        Map<String, String> content = mArrayList.get(position);
        TextView tv;

        for (int i = 0; i < textViewNum; i++) {
            tv = view.mTextViews[i];
            tv.setText(content.get(from[i]));
            if (TextUtils.equals(from[i], "name")) {
                // Selected state is what lets a TextView with marquee ellipsizing scroll; whether
                // it does depends on the row layout.
                tv.setSelected(true);
            }
        }

        return rowView;
    }

    /**
     * Every map is appended, even one whose name is already known. For example, with ids 0 to 4 in
     * use, a new name gets 5, while a repeated name keeps its old id.
     */
    public void addItems(List<Map<String, String>> list) {
        for (Map<String, String> ss : list) {
            if (!mIdMap.containsKey(ss.get("name"))) {
                mIdMap.put(ss.get("name"), mIdMap.size());
            }
            mArrayList.add(ss);
        }
        notifyDataSetChanged();
    }

    /**
     * The id map is left untouched, so the remaining stations keep their ids.
     */
    public void removeItem(int position) {
        deletion = true;
        mArrayList.remove(position);
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // Only positions below the map's size get an id. The constructor and addItems give every
        // name an entry.
        if (position >= 0 && position < mIdMap.size()) {
            String item = mArrayList.get(position).get("name");
            return mIdMap.get(item);
        } else {
            return INVALID_ID;
        }
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Holds a row's TextViews in the row's tag, so a reused row skips findViewById.
     */
    protected class ViewHolder {

        protected TextView[] mTextViews;
    }
}

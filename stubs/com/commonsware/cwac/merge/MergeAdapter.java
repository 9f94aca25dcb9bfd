/*
 * Unlike cwac-merge's MergeAdapter, only adapters can be added, not single views, and no part can
 * be hidden.
 */
package com.commonsware.cwac.merge;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Small working replacement for cwac-merge's MergeAdapter: one list adapter showing the rows of
 * the added adapters one after another. View types are numbered per part (part i's types follow
 * those of the parts before it), so getViewTypeCount is fixed once the adapter is set on a list:
 * add all parts before that. A change in a part is passed on to the merged list.
 */
public class MergeAdapter extends BaseAdapter {

    private final List<ListAdapter> mPieces = new ArrayList<ListAdapter>();

    private final DataSetObserver mPieceObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    };

    public MergeAdapter() {
    }

    public void addAdapter(ListAdapter adapter) {
        mPieces.add(adapter);
        adapter.registerDataSetObserver(mPieceObserver);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        int count = 0;
        for (ListAdapter piece : mPieces) {
            count += piece.getCount();
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        int index = pieceIndex(position);
        return mPieces.get(index).getItem(position - pieceStart(index));
    }

    @Override
    public long getItemId(int position) {
        int index = pieceIndex(position);
        return mPieces.get(index).getItemId(position - pieceStart(index));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int index = pieceIndex(position);
        return mPieces.get(index).getView(position - pieceStart(index), convertView, parent);
    }

    @Override
    public int getViewTypeCount() {
        int count = 0;
        for (ListAdapter piece : mPieces) {
            count += piece.getViewTypeCount();
        }
        return Math.max(count, 1);
    }

    @Override
    public int getItemViewType(int position) {
        int index = pieceIndex(position);
        int type = mPieces.get(index).getItemViewType(position - pieceStart(index));
        if (type == IGNORE_ITEM_VIEW_TYPE) {
            return type;
        }
        int typeOffset = 0;
        for (int i = 0; i < index; i++) {
            typeOffset += mPieces.get(i).getViewTypeCount();
        }
        return typeOffset + type;
    }

    @Override
    public boolean areAllItemsEnabled() {
        for (ListAdapter piece : mPieces) {
            if (!piece.areAllItemsEnabled()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        int index = pieceIndex(position);
        return mPieces.get(index).isEnabled(position - pieceStart(index));
    }

    /**
     * @return the index of the part that holds the merged position
     */
    private int pieceIndex(int position) {
        int start = 0;
        for (int i = 0; i < mPieces.size(); i++) {
            start += mPieces.get(i).getCount();
            if (position < start) {
                return i;
            }
        }
        // A position past the end throws here, where cwac-merge's lookups give null or -1 instead.
        throw new IndexOutOfBoundsException("Position " + position + " of " + start);
    }

    /**
     * @return the merged position of the part's first row
     */
    private int pieceStart(int index) {
        int start = 0;
        for (int i = 0; i < index; i++) {
            start += mPieces.get(i).getCount();
        }
        return start;
    }
}

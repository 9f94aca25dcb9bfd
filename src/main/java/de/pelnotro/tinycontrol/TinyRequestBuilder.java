/*
 * Holds the context, URL and name weakly and hands them to a typed TinyCallbackBuilder, which
 * decides how the member and its cached value are read.
 */
package de.pelnotro.tinycontrol;

import android.content.Context;

import java.lang.ref.WeakReference;

public class TinyRequestBuilder {
    private WeakReference<Context> mContext;
    private WeakReference<String> mUrl;
    private WeakReference<String> mName;
    /** Keeps the name reachable until a builder holds it; mName alone would let it be collected. */
    private final String mNameHold;

    protected TinyRequestBuilder(final Context context, final String url, final String name) {
        mContext = new WeakReference<Context>(context);
        mUrl = new WeakReference<String>(url);
        mName = new WeakReference<String>(name);
        mNameHold = name;
    }

    /**
     * Each getter makes a new builder that shares these same weak references; the class passed in
     * selects the Boolean, String or Integer handling.
     */
    public TinyCallbackBuilder<Boolean> getAsBoolean() {
        return new TinyCallbackBuilder<Boolean>(Boolean.class, mContext, mUrl, mName);
    }

    public TinyCallbackBuilder<String> getAsString() {
        return new TinyCallbackBuilder<String>(String.class, mContext, mUrl, mName);
    }

    public TinyCallbackBuilder<Integer> getAsInteger() {
        return new TinyCallbackBuilder<Integer>(Integer.class, mContext, mUrl, mName);
    }
}

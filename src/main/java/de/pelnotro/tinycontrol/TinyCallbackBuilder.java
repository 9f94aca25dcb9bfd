/*
 * Fetches a JSON object from the URL with Ion, reads the member named by the preference name, and
 * passes it to the callback as a Boolean, String or Integer, chosen by the type class. After a
 * good read it caches the value in the "tinycontrol" SharedPreferences. When the request fails or
 * the member is unusable, it reads that cache instead, falling back to the default set here or to
 * false, "" or 0. Call setDefault before setCallback, so the default is in place when the response
 * is handled.
 */
package de.pelnotro.tinycontrol;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.lang.ref.WeakReference;

public class TinyCallbackBuilder<T> {
    private static final String TINY_CONTROL = "tinycontrol";
    /**
     * Key used both for the JSON member and for the SharedPreferences entry.
     */
    private final WeakReference<String> mName;
    /** Keeps the name reachable while a request runs; mName alone would let it be collected. */
    private final String mNameHold;
    private final WeakReference<Context> mContext;
    private final WeakReference<String> mUrl;
    /**
     * Picks the branch below; only Boolean, String and Integer have one.
     */
    private final Class<T> mType;
    /**
     * Null means the fallback is false, "" or 0, depending on the type.
     */
    private T mDefault;

    protected TinyCallbackBuilder(final Class<T> type, final WeakReference<Context> context, final WeakReference<String> url, final WeakReference<String> name) {
        mType = type;
        mContext = context;
        mUrl = url;
        mName = name;
        mNameHold = name.get();
    }

    /**
     * Returns this for chaining, e.g. getAsBoolean().setDefault(true).setCallback(cb).
     */
    public TinyCallbackBuilder<T> setDefault(T defaultValue) {
        mDefault = defaultValue;
        return this;
    }

    /**
     * Starts the request; there is no separate start call.
     */
    public void setCallback(TinyCallback<T> callback) {
        query(callback);
    }

    /**
     * Raw TinyCallback lets the Boolean, String and Integer branches pass their values without
     * casting to T.
     */
    private void query(final TinyCallback callback) {
        Ion.with(mContext.get(), mUrl.get())
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // A missing member gives null, which then fails the instanceof check.
                        JsonElement member = e == null ? result.get(mName.get()) : null;
                        // A failed request, or a response without the member or with a value of
                        // another type, still reaches the callback, with a null error and the
                        // cached or default value.
                        if (e != null || !(member instanceof JsonPrimitive)
                                || mType.equals(Boolean.class) && !member.getAsJsonPrimitive().isBoolean()
                                || mType.equals(Integer.class) && !member.getAsJsonPrimitive().isNumber()) {
                            //request failed..
                            //load from preferences

                            SharedPreferences preferences = mContext.get().getSharedPreferences(TINY_CONTROL, Context.MODE_PRIVATE);
                            // Example: the request fails, nothing is cached and the default is
                            // true, so the callback gets true.
                            if (mType.equals(Boolean.class)) {
                                if (mDefault != null) {
                                    callback.onCompleted(null, preferences.getBoolean(mName.get(), (Boolean) mDefault));
                                } else {
                                    callback.onCompleted(null, preferences.getBoolean(mName.get(), false));
                                }
                            } else if (mType.equals(String.class)) {
                                if (mDefault != null) {
                                    callback.onCompleted(null, preferences.getString(mName.get(), (String) mDefault));
                                } else {
                                    callback.onCompleted(null, preferences.getString(mName.get(), ""));
                                }
                            } else if (mType.equals(Integer.class)) {
                                if (mDefault != null) {
                                    callback.onCompleted(null, preferences.getInt(mName.get(), (Integer) mDefault));
                                } else {
                                    callback.onCompleted(null, preferences.getInt(mName.get(), 0));
                                }
                            }

                        } else {
                            SharedPreferences preferences = mContext.get().getSharedPreferences(TINY_CONTROL, Context.MODE_PRIVATE);
                            // Reaching here means the member is a JsonPrimitive that matches the
                            // Boolean or Integer checks; a String builder accepts any primitive,
                            // so {"name": 5} yields "5".
                            if (mType.equals(Boolean.class)) {
                                Boolean bool = result.get(mName.get()).getAsBoolean();
                                callback.onCompleted(null, bool);
                                // The callback runs before the value is cached; apply() writes in
                                // the background, and a later failed request reads this value.
                                preferences.edit().putBoolean(mName.get(), bool).apply();
                            } else if (mType.equals(String.class)) {
                                String str = result.get(mName.get()).getAsString();
                                callback.onCompleted(null, str);
                                preferences.edit().putString(mName.get(), str).apply();
                            } else if (mType.equals(Integer.class)) {
                                // Numbers only, per the check above; the value is read with
                                // getAsInt.
                                int anInt = result.get(mName.get()).getAsInt();
                                callback.onCompleted(null, anInt);
                                preferences.edit().putInt(mName.get(), anInt).apply();
                            }
                        }
                    }
                });
    }
}

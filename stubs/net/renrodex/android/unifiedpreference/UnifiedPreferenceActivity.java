package net.renrodex.android.unifiedpreference;

import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Small working replacement for UnifiedPreference's UnifiedPreferenceActivity, on
 * android.preference. The header file (setHeaderRes) lists headers with the attributes of
 * R.styleable.PreferenceHeader (app namespace): title, summary, fragment, preferenceRes, ...
 * Single pane (smallest width below 600dp): no headers; every header's preferenceRes is added to
 * one screen in onCreate, so findPreference works from onPostCreate on. Multi pane: the headers
 * show, each opening its fragment (UnifiedPreferenceFragment when none is named), which loads its
 * header's preferenceRes. The shared preferences name and mode apply in both.
 */
public class UnifiedPreferenceActivity extends PreferenceActivity {

    static final String ARG_PREFERENCE_RES = "unifiedpreference.preferenceRes";
    static final String ARG_SHARED_PREFERENCES_NAME = "unifiedpreference.sharedPreferencesName";
    static final String ARG_SHARED_PREFERENCES_MODE = "unifiedpreference.sharedPreferencesMode";

    private int mHeaderRes = 0;
    private String mSharedPreferencesName;
    private int mSharedPreferencesMode = 0;

    /** Call before super.onCreate. */
    public void setHeaderRes(int headerRes) {
        mHeaderRes = headerRes;
    }

    /** Call before super.onCreate. */
    public void setSharedPreferencesName(String sharedPreferencesName) {
        mSharedPreferencesName = sharedPreferencesName;
    }

    /** Call before super.onCreate. */
    public void setSharedPreferencesMode(int sharedPreferencesMode) {
        mSharedPreferencesMode = sharedPreferencesMode;
    }

    public boolean isSinglePane() {
        return !onIsMultiPane();
    }

    @Override
    public boolean onIsMultiPane() {
        return getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isSinglePane()) {
            // Without headers PreferenceActivity shows one screen of its own preference manager.
            final PreferenceManager preferenceManager = getPreferenceManager();
            if (mSharedPreferencesName != null) {
                preferenceManager.setSharedPreferencesName(mSharedPreferencesName);
            }
            preferenceManager.setSharedPreferencesMode(mSharedPreferencesMode);
            for (Header header : loadHeaders()) {
                final int preferenceRes = header.fragmentArguments.getInt(ARG_PREFERENCE_RES);
                if (preferenceRes != 0) {
                    addPreferencesFromResource(preferenceRes);
                }
            }
        }
    }

    @Override
    public void onBuildHeaders(List<Header> target) {
        if (!isSinglePane()) {
            target.addAll(loadHeaders());
        }
    }

    /**
     * Only fragments of this library (and their subclasses) may be shown.
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        try {
            return UnifiedPreferenceFragment.class.isAssignableFrom(Class.forName(fragmentName, false, getClassLoader()));
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    private List<Header> loadHeaders() {
        final List<Header> headers = new ArrayList<Header>();
        if (mHeaderRes == 0) {
            return headers;
        }
        final XmlResourceParser parser = getResources().getXml(mHeaderRes);
        try {
            int type;
            while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (type == XmlPullParser.START_TAG && "header".equals(parser.getName())) {
                    headers.add(parseHeader(Xml.asAttributeSet(parser)));
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new RuntimeException("Error parsing headers", e);
        } finally {
            parser.close();
        }
        return headers;
    }

    private Header parseHeader(AttributeSet attrs) {
        final Header header = new Header();
        final TypedArray a = obtainStyledAttributes(attrs, R.styleable.PreferenceHeader);
        header.id = a.getResourceId(R.styleable.PreferenceHeader_id, (int) HEADER_ID_UNDEFINED);
        header.titleRes = a.getResourceId(R.styleable.PreferenceHeader_title, 0);
        if (header.titleRes == 0) {
            header.title = a.getText(R.styleable.PreferenceHeader_title);
        }
        header.fragment = a.getString(R.styleable.PreferenceHeader_fragment);
        if (header.fragment == null) {
            header.fragment = UnifiedPreferenceFragment.class.getName();
        }
        final Bundle args = new Bundle();
        args.putInt(ARG_PREFERENCE_RES, a.getResourceId(R.styleable.PreferenceHeader_preferenceRes, 0));
        args.putString(ARG_SHARED_PREFERENCES_NAME, mSharedPreferencesName);
        args.putInt(ARG_SHARED_PREFERENCES_MODE, mSharedPreferencesMode);
        header.fragmentArguments = args;
        a.recycle();
        return header;
    }
}

/*
 * Shows the app's changelog by turning an XML resource into an HTML page off the UI thread and
 * loading it into a WebView. onCreateView starts GetChangelog. Its onPreExecute fills the fragment
 * fields mNew, mChange and mFix with bold labels, and those must be set before doInBackground
 * calls getHTMLChangelog. That method walks the parser and hands each release element to
 * parseReleaseTag. onPostExecute then loads the finished page into the WebView.
 */
package de.pelnotro.onlineradio.fragments;

import alt.android.os.AsyncTask;
import alt.android.os.CustomErrorHandler;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import de.pelnotro.onlineradio.R;
import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Changelog extends Fragment {

    private static final String TAG = Changelog.class.getSimpleName();

    /**
     * Bold label prefixes, each ending in a space. GetChangelog.onPreExecute writes them on the UI
     * thread and parseReleaseTag reads them on the background thread; they stay null until that
     * task has started.
     */
    private String mNew;
    private String mChange;
    private String mFix;

    public static Changelog newInstance() {
        return new Changelog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_changelog, container, false);

        new GetChangelog(getActivity(), v).execute();

        return v;
    }

    /**
     * Expects the parser to be on a release start tag, and returns that release as a heading with
     * its version attribute followed by a list. The loop runs until it meets an end tag other than
     * new, change or fix, which is the release's own end tag, and it leaves the parser there for
     * the caller to step past. Example: a release with version 1.2 holding one new element with
     * text X gives <h1>Release: 1.2</h1><ul><li><b>label</b> X</li></ul>.
     */
    private String parseReleaseTag(XmlResourceParser aXml) throws XmlPullParserException, IOException {
        String retString = "<h1>Release: " + aXml.getAttributeValue(null, "version") + "</h1><ul>";
        int eventType = aXml.getEventType();

        StringBuilder buffer = new StringBuilder();

        while (eventType != XmlPullParser.END_TAG
                || "new".equals(aXml.getName()) || "change".equals(aXml.getName()) || "fix".equals(aXml.getName())) {
            // Steps from the start tag to its text event before getText. The next() at the end of
            // the loop then lands on the item's end tag, which the loop condition lets through.
            if (eventType == XmlPullParser.START_TAG && "new".equals(aXml.getName())) {
                aXml.next();
                buffer.append("<li>").append(mNew).append(aXml.getText()).append("</li>");
            } else if (eventType == XmlPullParser.START_TAG && "change".equals(aXml.getName())) {
                aXml.next();
                buffer.append("<li>").append(mChange).append(aXml.getText()).append("</li>");
            } else if (eventType == XmlPullParser.START_TAG && "fix".equals(aXml.getName())) {
                aXml.next();
                buffer.append("<li>").append(mFix).append(aXml.getText()).append("</li>");
            }
            eventType = aXml.next();
        }
        retString += buffer.toString();
        retString += "</ul>";
        return retString;
    }

    /**
     * CSS style element for the HTML page
     *
     * @return a valid style tag as String inclusive start and end tags.
     */
    private String getStyle() {
        String retVal = "<style type=\"text/css\">";
        retVal += "h1 { margin-left: 0px; font-size: 12pt; }";
        retVal += "li { margin-left: 0px; font-size: 9pt;}";
        retVal += "ul { padding-left: 30px;}";
        retVal += "</style>";
        return retVal;
    }

    /**
     * Meta info for encoding
     *
     * @return a meta tag declaring the UTF-8 content type.
     */
    private String getMeta() {
        String retVal = "<meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\">";
        return retVal;
    }

    /**
     * Converts the changelog XML resource to HTML.
     *
     * @param context    The caller context
     * @param changelogId The resource id of the XML file
     * @return An HTML formated String
     */
    private String getHTMLChangelog(Context context, int changelogId) {
        // Builds the head with style and meta, then appends one section per release in document
        // order. If the parser throws, the error is logged silently and the partly built buffer is
        // dropped, so the page keeps only its head and an empty body. The parser is closed in
        // every case.
        String retVal = "<html><head>";
        retVal += getStyle();
        retVal += getMeta();
        retVal += "</head><body>";
        XmlResourceParser xml = context.getResources().getXml(changelogId);
        try {
            int eventType = xml.getEventType();
            StringBuilder buffer = new StringBuilder();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG && "release".equals(xml.getName())) {
                    buffer.append(parseReleaseTag(xml));
                }
                eventType = xml.next();
            }

            retVal += buffer.toString();

        } catch (XmlPullParserException e) {
            CustomErrorHandler.silent(TAG, e, "GetHTMLChangelog");
        } catch (IOException e) {
            CustomErrorHandler.silent(TAG, e, "GetHTMLChangelog");
        } finally {
            xml.close();
        }
        retVal += "</body></html>";
        return retVal;
    }

    /**
     * Removes every queued or shown Crouton message when this fragment resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        Crouton.cancelAllCroutons();
    }

    private final class GetChangelog extends AsyncTask<String, Void, Boolean> {
        private String mHtml;
        private WebView mWebView;
        private final View mRootView;
        private final Activity mActivity;

        public GetChangelog(Activity context, View rootView) {
            mRootView = rootView;
            mActivity = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread, so the view lookup and the label strings are done here,
            // before the background step needs them.
            mWebView = (WebView) mRootView.findViewById(R.id.changelogWebview);
            mWebView.setBackgroundColor(getResources().getColor(R.color.background_holo_light));
            Resources res = mActivity.getResources();
            mNew = "<b>" + res.getString(R.string.changelog_new) + "</b> ";
            mChange = "<b>" + res.getString(R.string.changelog_change) + "</b> ";
            mFix = "<b>" + res.getString(R.string.changelog_fix) + "</b> ";
        }

        @Override
        protected Boolean doInBackground(String... params) {
            mHtml = getHTMLChangelog(mActivity, R.xml.changelog);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean bool) {
            super.onPostExecute(bool);
            // Loads the page as data with a base URL and UTF-8 encoding, which matches the meta
            // tag in the head; the null history URL records none.
            mWebView.loadDataWithBaseURL("fake://fake", mHtml, "text/html", "utf-8", null);
        }
    }
}

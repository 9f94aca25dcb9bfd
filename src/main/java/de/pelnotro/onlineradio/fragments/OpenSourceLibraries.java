/*
 * Builds the open source libraries screen. It sets the action bar title and fills a table with,
 * for each entry in the libraries array, a bold name row followed by a grey row that holds the
 * matching license header and the shared license text.
 */
package de.pelnotro.onlineradio.fragments;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import de.pelnotro.onlineradio.R;
import de.pelnotro.onlineradio.utils.Utils;

public class OpenSourceLibraries extends Fragment {

    public static OpenSourceLibraries newInstance() {
        return new OpenSourceLibraries();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getActivity().getActionBar().setTitle(R.string.libraries);

        View v = inflater.inflate(R.layout.fragment_libraries, container, false);

        Activity activity = getActivity();
        TableLayout tableLayout = (TableLayout) v.findViewById(R.id.lib_tableLayout);
        String[] libraries = activity.getResources().getStringArray(R.array.libraries);
        String[] licenseHeaders = activity.getResources().getStringArray(R.array.license_headers);
        String license = activity.getResources().getString(R.string.apache_license);

        // Both arrays are indexed together, so license_headers needs at least as many entries as
        // libraries or the loop throws. For example, three libraries add six rows to the table.
        final int size = libraries.length;
        for (int i = 0; i < size; i++) {
            TextView libraryTextView = new TextView(activity);
            TextView licenseTextView = new TextView(activity);

            TableLayout.LayoutParams lp = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT);
            // One LayoutParams object is shared by both rows: 8dp above and 4dp below each, with
            // dp converted to pixels for the current display.
            lp.setMargins(0, Utils.convertDpToPixel(8, activity), 0, Utils.convertDpToPixel(4, activity));
            libraryTextView.setText(libraries[i]);
            licenseTextView.setText(licenseHeaders[i] + license);
            libraryTextView.setTypeface(null, Typeface.BOLD);
            int padding = Utils.convertDpToPixel(4, activity);
            licenseTextView.setPadding(padding, padding, padding, padding);
            licenseTextView.setBackgroundColor(Color.parseColor("#ffe3e3e3"));

            tableLayout.addView(libraryTextView, lp);
            tableLayout.addView(licenseTextView, lp);

        }

        return v;
    }
}

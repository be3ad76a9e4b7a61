/*
 * Base of the old settings screen (PreferencesActivityL): an AppCompatActivity that offers
 * PreferenceActivity's headers. onBuildHeaders fills the header list, usually through
 * loadHeadersFromResource, and the list shows in android.R.id.list. A tap on a header shows its
 * framework PreferenceFragment, if isValidFragment allows it, beside the list on a multi-pane
 * screen and in its place otherwise, where Back returns to the list. Being a FragmentActivity,
 * it also hosts the AndroidX dialogs (licence, permissions, registration key) that the sections
 * open, which a framework PreferenceActivity cannot.
 */
package com.velsarel.kioskbrowser;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

public abstract class AppCompatPreferenceActivity extends AppCompatActivity {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private final List<Header> mHeaders = new ArrayList<>();
    private ArrayAdapter<Header> mAdapter;
    private View mHeadersFrame;
    private View mPrefsFrame;
    private CharSequence mTitle;

    /**
     * One entry of the header list: its title and the PreferenceFragment class it opens.
     */
    public static class Header {
        public int titleRes;
        public CharSequence title;
        public String fragment;

        public CharSequence getTitle(Resources res) {
            return titleRes != 0 ? res.getText(titleRes) : title;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preference_headers);
        mTitle = getTitle();
        mHeadersFrame = findViewById(R.id.headers_frame);
        mPrefsFrame = findViewById(R.id.prefs_frame);

        mAdapter = new ArrayAdapter<Header>(this, android.R.layout.simple_list_item_1, mHeaders) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setText(getItem(position).getTitle(getResources()));
                return view;
            }
        };
        ListView list = findViewById(android.R.id.list);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener((parent, view, position, id) -> switchToHeader(mHeaders.get(position)));

        getFragmentManager().addOnBackStackChangedListener(this::showPanes);
        invalidateHeaders();
        // A multi-pane screen opens on the first section; a recreated one keeps the section that
        // the fragment manager restores.
        if (savedInstanceState == null && onIsMultiPane() && !mHeaders.isEmpty()) {
            switchToHeader(mHeaders.get(0));
        }
        showPanes();
    }

    /**
     * Back closes an open section before it leaves the screen.
     */
    @Override
    public void onBackPressed() {
        if (!getFragmentManager().isStateSaved() && getFragmentManager().popBackStackImmediate()) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * Fills target with the headers to show; by default none.
     */
    public void onBuildHeaders(List<Header> target) {
    }

    /**
     * Adds the header elements of an XML resource (android:title, android:fragment) to target.
     */
    public void loadHeadersFromResource(int resid, List<Header> target) {
        try (XmlResourceParser parser = getResources().getXml(resid)) {
            int event;
            while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG && "header".equals(parser.getName())) {
                    Header header = new Header();
                    header.titleRes = parser.getAttributeResourceValue(ANDROID_NS, "title", 0);
                    if (header.titleRes == 0) {
                        header.title = parser.getAttributeValue(ANDROID_NS, "title");
                    }
                    header.fragment = parser.getAttributeValue(ANDROID_NS, "fragment");
                    target.add(header);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException("Error parsing headers", e);
        }
    }

    /**
     * Builds the header list again, for example after a change that hides or shows a header.
     */
    public void invalidateHeaders() {
        mHeaders.clear();
        onBuildHeaders(mHeaders);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * True to show a section beside the header list rather than in its place.
     */
    public boolean onIsMultiPane() {
        return false;
    }

    /**
     * Only fragment classes that pass this check are opened from a header.
     */
    protected boolean isValidFragment(String fragmentName) {
        return false;
    }

    private void switchToHeader(Header header) {
        if (header.fragment == null) {
            return;
        }
        if (!isValidFragment(header.fragment)) {
            throw new IllegalArgumentException("Invalid fragment for this activity: " + header.fragment);
        }
        FragmentTransaction transaction = getFragmentManager().beginTransaction()
                .replace(R.id.prefs_frame, Fragment.instantiate(this, header.fragment));
        if (!onIsMultiPane()) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
        setTitle(header.getTitle(getResources()));
    }

    /**
     * On a single pane the list shows while no section is open, and the open section otherwise.
     */
    private void showPanes() {
        boolean multiPane = onIsMultiPane();
        boolean inSection = getFragmentManager().getBackStackEntryCount() > 0;
        mHeadersFrame.setVisibility(multiPane || !inSection ? View.VISIBLE : View.GONE);
        mPrefsFrame.setVisibility(multiPane || inSection ? View.VISIBLE : View.GONE);
        if (!multiPane && !inSection) {
            setTitle(mTitle);
        }
    }
}

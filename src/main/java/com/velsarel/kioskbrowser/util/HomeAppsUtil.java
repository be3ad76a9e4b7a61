/*
 * Finds every installed activity that can act as a home screen, lists them in a picker dialog with
 * icon and label, and starts the one chosen. findHomeApps builds HomeApp entries from a
 * package-manager query, and showLauncherPickerDialog wraps that list in an adapter for an
 * AlertDialog. A selection then calls launchSpecificHome with the stored package and activity
 * names. The list is fixed when the dialog opens, so apps installed afterwards do not appear in
 * it.
 */
package com.velsarel.kioskbrowser.util;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.velsarel.kioskbrowser.util.model.HomeApp;

import java.util.ArrayList;
import java.util.List;

public final class HomeAppsUtil {

    private HomeAppsUtil() {}

    public static List<HomeApp> findHomeApps(Context context) {
        PackageManager pm = context.getPackageManager();

        // Querying with flags of 0 instead of MATCH_DEFAULT_ONLY also returns home activities that
        // lack CATEGORY_DEFAULT.
        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);

        // Query for all HOME activities (don’t use DEFAULT_ONLY)
        List<ResolveInfo> resolves =
                pm.queryIntentActivities(homeIntent, 0);

        List<HomeApp> result = new ArrayList<>();
        // Returns an empty list rather than null, so callers can iterate without a check.
        if (resolves == null) return result;

        for (ResolveInfo ri : resolves) {
            if (ri.activityInfo == null) continue;
            // Filtering matches on a substring of the class name, so any activity whose name
            // contains Resolver or Chooser is dropped, whatever package it comes from.
            String cls = ri.activityInfo.name;
            // Skip system pickers/resolvers to keep only real launchers
            if (cls != null && (cls.contains("Resolver") || cls.contains("Chooser"))) continue;

            // Labels and icons are loaded once per entry here, so the adapter does not query the
            // package manager when it builds rows.
            CharSequence label = ri.loadLabel(pm);
            Drawable icon = ri.loadIcon(pm);
            String pkg  = ri.activityInfo.packageName;
            String act  = ri.activityInfo.name;
            result.add(new HomeApp(label, icon, pkg, act));
        }
        return result;
    }

    /**
     * Targets the exact component, so no chooser appears; NEW_TASK is needed because the picker
     * passes the application context, which has no task of its own.
     */
    public static void launchSpecificHome(Context ctx, String pkg, String cls) {
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        i.setComponent(new ComponentName(pkg, cls));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            ctx.startActivity(i);
        } catch (ActivityNotFoundException e) {
            // A component that cannot be found produces a short toast naming the package instead
            // of a crash.
            Toast.makeText(ctx, "Unable to open " + pkg, Toast.LENGTH_SHORT).show();
        }
    }

    // Dialog listing the home apps with icons + labels
    public static void showLauncherPickerDialog(Context ctx) {
        final List<HomeApp> apps = findHomeApps(ctx);
        BaseAdapter adapter = new BaseAdapter() {
            @Override public int getCount() { return apps.size(); }
            @Override public Object getItem(int i) { return apps.get(i); }
            @Override public long getItemId(int i) { return i; }
            @Override public View getView(int i, View convertView, ViewGroup parent) {
                // A row view is inflated only when there is none to reuse, and every property is
                // set again on each call so reused rows show the right app.
                if (convertView == null) {
                    convertView = LayoutInflater.from(parent.getContext())
                            .inflate(android.R.layout.select_dialog_item, parent, false);
                }
                TextView tv = convertView.findViewById(android.R.id.text1);
                HomeApp ha = apps.get(i);
                tv.setText(ha.label);

                // Scale icon manually
                float density = parent.getResources().getDisplayMetrics().density;
                // Example: at density 2.0 the icon is 64 px square with 24 px padding; at density
                // 1.5 it is 48 px with 18 px padding.
                int px = (int)(32f * density); // e.g., 32dp
                Drawable d = ha.icon.mutate();
                // setCompoundDrawables draws at the drawable's current bounds, unlike the
                // WithIntrinsicBounds variant, so the bounds must be set before it is called.
                d.setBounds(0, 0, px, px);
                tv.setCompoundDrawablePadding((int)(12f * density));
                tv.setCompoundDrawables(d, null, null, null);
                tv.setSingleLine(true);
                tv.setEllipsize(TextUtils.TruncateAt.END);

                return convertView;
            }
        };

        new AlertDialog.Builder(ctx)
                .setTitle("Open a launcher")
                .setAdapter(adapter, (dialog, which) -> {
                    HomeApp ha = apps.get(which);
                    // The which index maps straight into apps because the adapter positions are
                    // the list indices.
                    launchSpecificHome(ctx.getApplicationContext(), ha.packageName, ha.activityName);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}

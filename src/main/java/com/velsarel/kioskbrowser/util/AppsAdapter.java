/*
 * Shows, in a RecyclerView, the installed applications whose package names appear in the supplied
 * drawer list, sorted by display label. The list is built in the constructor and rebuilt by
 * reloadApps. Binding loads each app's label and an icon at the launcher's large-icon density.
 * Tapping the icon passes the package name to the listener.
 */
package com.velsarel.kioskbrowser.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velsarel.kioskbrowser.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import timber.log.Timber;

public class AppsAdapter extends RecyclerView.Adapter<AppsAdapter.ViewHolder>
{
    private Activity mContext;
    private String[] mAppsForDrawer;
    private ArrayList<ApplicationInfo> apps;
    private final AppDrawerClickListener mListener;
    private final ActivityManager activityManager;

    public AppsAdapter(Activity context, String[] appsForDrawer, AppDrawerClickListener listener) {
        mContext = context;
        mAppsForDrawer = appsForDrawer;
        mListener = listener;
        apps = getInstalledApps();
        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    }

    /**
     * Only swaps the backing list; the RecyclerView is not notified, so the caller has to signal
     * the data change for the rows to refresh.
     */
    public void reloadApps(String[] appsForDrawer) {
        mAppsForDrawer = appsForDrawer;
        apps = getInstalledApps();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.app_item, null);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        PackageManager packageManager = mContext.getPackageManager();
        viewHolder.txtViewTitle.setText(apps.get(i).loadLabel(packageManager));
        final Drawable icon = getIconFromPackageName(apps.get(i), packageManager);
        // With no icon, a recycled holder keeps the image from its previous row.
        if (icon != null) {
            viewHolder.imgViewIcon.setImageDrawable(icon);
        }
        viewHolder.txtViewPackageName.setText(apps.get(i).packageName);

        // Captured at bind time, so a tap reports the package this row was bound to.
        final String packageName = apps.get(i).packageName;
        viewHolder.imgViewIcon.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onLaunchApp(packageName);
            }
        });
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    /**
     * Each installed package is tested once, so duplicate names in the drawer list don't duplicate
     * rows. Names that aren't installed are simply absent, and a null list gives an empty drawer.
     */
    private ArrayList<ApplicationInfo> getInstalledApps() {
        PackageManager packageManager = mContext.getPackageManager();
        ArrayList<ApplicationInfo> apps = new ArrayList<ApplicationInfo>();
        List<ApplicationInfo> packs = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
        for (int i = 0; i < packs.size(); i++) {
            ApplicationInfo p = packs.get(i);
            if (mAppsForDrawer != null && Arrays.asList(mAppsForDrawer).contains(p.packageName)) {
                apps.add(p);
            }
        }
        // Sorts by each app's loaded label, not by package name.
        Collections.sort(apps, new ApplicationInfo.DisplayNameComparator(packageManager));
        return apps;
    }

    /**
     * Loads the icon from the target app's own resources at the launcher's large-icon density for
     * a sharper image. If the package or resource is missing, or no drawable comes back, it falls
     * back to loadIcon at the default density.
     */
    private Drawable getIconFromPackageName(ApplicationInfo appInfo, PackageManager packageManager) {
        try {
            PackageInfo pI = packageManager.getPackageInfo(appInfo.packageName, 0);
            // The foreign context is used here only to reach that package's resources.
            Context otherContext = mContext.createPackageContext(appInfo.packageName, Context.CONTEXT_IGNORE_SECURITY);
            int dpi = activityManager.getLauncherLargeIconDensity();
            try {
                Drawable d = otherContext.getResources().getDrawableForDensity(pI.applicationInfo.icon, dpi);
                if (d != null)
                    return d;
            } catch (Resources.NotFoundException e) {
                Timber.d(e);
            }
        } catch (Exception e) {
            Timber.d(e);
        }
        return appInfo.loadIcon(packageManager);
    }

    /**
     * Caches the three row views, looked up once per inflated row.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView txtViewTitle;
        final TextView txtViewPackageName;
        final ImageView imgViewIcon;

        ViewHolder(View itemView) {
            super(itemView);
            txtViewTitle = itemView.findViewById(R.id.item_title);
            txtViewPackageName = itemView.findViewById(R.id.item_package_name);
            imgViewIcon = itemView.findViewById(R.id.item_icon);
        }
    }
}

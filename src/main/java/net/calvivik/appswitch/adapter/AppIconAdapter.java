/*
 * Shows the edited app's icon under each icon source as rows of a list in the edit-app dialog: the
 * app's own icon first, then one row per installed icon pack found in Realm. The constructor
 * builds the loaders and picks the preselected row. onBindViewHolder draws each row, taking the
 * bitmap from a cache keyed by the pack's package name or else loading the activity info and
 * rendering it, and highlights the row at selectedIndex. Holders call setSelectedPosition on
 * click, which rebinds every row.
 */
package net.calvivik.appswitch.adapter;

import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import io.realm.Realm;

import java.util.ArrayList;

import net.calvivik.appswitch.R;
import net.calvivik.appswitch.app.AppSwapApplication;
import net.calvivik.appswitch.dialog.EditAppDialog;
import net.calvivik.appswitch.filter.IconPackLoader;
import net.calvivik.appswitch.realm.AppInstalled;
import net.calvivik.appswitch.realm.AppItem;
import net.calvivik.appswitch.realm.AppRepository;
import net.calvivik.appswitch.realm.RealmManager;
import net.calvivik.appswitch.util.BitmapCache;
import net.calvivik.appswitch.util.ExceptionLogger;
import net.calvivik.appswitch.view.AppIconView;

public final class AppIconAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final AppItem app;
    /**
     * Created on first bind with the application instance; entries are keyed by the icon source's
     * package name, with DEFAULT for the app's own icon.
     */
    private BitmapCache iconCache;
    private final ArrayList<IconPackLoader> iconPacks = new ArrayList<>();
    private EditAppDialog dialog;
    /**
     * Row to highlight, or -1 for none; 0 is the DEFAULT row.
     */
    private int selectedIndex = -1;

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        Bitmap bitmap = null;
        if (this.iconCache == null) {
            this.iconCache = new BitmapCache(AppSwapApplication.getInstance());
        }
        AppIconViewHolder appIconViewHolder = (AppIconViewHolder) viewHolder;
        // Any missing piece is logged and the holder is left unbound.
        if (appIconViewHolder == null) {
            AppSwapApplication.log("debug", "appIconViewHolder is null", this.app.packageId);
        } else if (this.app == null) {
            AppSwapApplication.log("debug", "AppIconAdapter.mApp is null", null);
        } else if (this.iconPacks == null) {
            AppSwapApplication.log("debug", "AppIconAdapter.mIconPacks is null", null);
        } else if (this.iconPacks.get(i) == null) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("AppIconAdapter.mIconPacks.get(");
            stringBuilder.append(i);
            stringBuilder.append(") is null");
            AppSwapApplication.log("debug", stringBuilder.toString(), null);
        } else {
            IconPackLoader iconPackLoader = this.iconPacks.get(i);
            boolean selected = this.selectedIndex == i;
            appIconViewHolder.iconPack = iconPackLoader;
            appIconViewHolder.position = i;
            try {
                String packageName = iconPackLoader.packageName;
                if (this.iconCache != null) {
                    bitmap = this.iconCache.get(packageName);
                }
                // Only a cache miss loads the icon; a hit is drawn straight from the cached bitmap
                // in the else branch below.
                if (bitmap == null) {
                    try {
                        ActivityInfo activityInfo = AppSwapApplication.getInstance().getPackageManager()
                                .getActivityInfo(new ComponentName(this.app.packageId, this.app.activityName), 128);
                        BitmapDrawable drawable;
                        // the default entry is built with this same literal
                        if ("DEFAULT" == iconPackLoader.packageName) {
                            drawable = this.app.loadBitmapIcon(AppSwapApplication.getInstance(), activityInfo);
                        } else {
                            // A pack icon is built from the app's color and the app's own icon as
                            // a base, and the loader is cleared after each use.
                            drawable = iconPackLoader.getIcon(AppSwapApplication.getInstance(), activityInfo, this.app.color,
                                    this.app.loadBitmapIcon(AppSwapApplication.getInstance(), activityInfo)).icon;
                            iconPackLoader.clear();
                        }
                        // A missing bitmap shows an unselected error row and caches nothing, so
                        // the next bind tries again.
                        if (drawable.getBitmap() != null) {
                            Bitmap loadedBitmap = drawable.getBitmap();
                            appIconViewHolder.setIcon(loadedBitmap);
                            appIconViewHolder.setLabel(iconPackLoader.mName, selected);
                            if (this.iconCache != null) {
                                this.iconCache.put(packageName, loadedBitmap);
                            }
                        } else {
                            appIconViewHolder.setIcon(null);
                            appIconViewHolder.setLabel("error", false);
                            AppSwapApplication.log("debug", "iconadapter2",
                                    "null icon for " + iconPackLoader.packageName + " " + this.app.packageId);
                        }
                    } catch (NullPointerException e) {
                        // A null anywhere in the lookup or rendering gets the same error row as a
                        // missing bitmap, plus a logged exception.
                        appIconViewHolder.setLabel("error", false);
                        appIconViewHolder.setIcon(null);
                        AppSwapApplication.log("debug", "iconadapter1",
                                "null icon for " + iconPackLoader.packageName + " " + this.app.packageId);
                        ExceptionLogger.log(e);
                    }
                } else {
                    appIconViewHolder.setIcon(bitmap);
                    appIconViewHolder.setLabel(iconPackLoader.mName, selected);
                }
            } catch (PackageManager.NameNotFoundException e) {
                ExceptionLogger.log(e);
                // If the app's activity cannot be found, only the label is changed to error and
                // the exception is logged.
                appIconViewHolder.setLabel("error", false);
            }
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Each holder gets the dialog so its click listener can change the selection.
        return new AppIconViewHolder((AppIconView) LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.app_icon_view, viewGroup, false), this.dialog);
    }

    public AppIconAdapter(EditAppDialog editAppDialog, AppItem appItem, String str) {
        this.app = appItem;
        this.dialog = editAppDialog;
        // The default entry always sits at row 0, so a DEFAULT choice selects index 0.
        this.iconPacks.add(new IconPackLoader("DEFAULT"));
        if ("DEFAULT".equals(str)) {
            this.selectedIndex = 0;
        }
        Realm defaultRealm = RealmManager.getDefaultRealm(editAppDialog.getContext());
        try {
            AppRepository repository = AppRepository.InstanceHolder.instance;
            // Only packs whose loader builds without an exception get a row, so a pack that throws
            // is logged and skipped and the rows after it move up by one.
            for (AppInstalled iconPack : AppRepository.findIconPackApps(defaultRealm)) {
                try {
                    this.iconPacks.add(new IconPackLoader(editAppDialog.getContext(), iconPack.getName(), iconPack.getPackageId(), false));
                    if (str != null && str.equals(iconPack.getPackageId())) {
                        // Taken right after the add, so size minus one is this pack's row; with
                        // DEFAULT plus two loaded packs, a match on the second pack gives index 2.
                        this.selectedIndex = this.iconPacks.size() - 1;
                    }
                } catch (Exception e) {
                    ExceptionLogger.log(e);
                }
            }
        } finally {
            // Closed in finally so the realm is released even when the icon-pack query throws.
            RealmManager.closeRealm(defaultRealm);
        }
    }

    @Override
    public final int getItemCount() {
        return this.iconPacks.size();
    }

    public final void setSelectedPosition(int i) {
        // -1 clears the highlight; the full rebind is needed because both the old and the new
        // selected row change colour.
        this.selectedIndex = i;
        notifyDataSetChanged();
    }
}

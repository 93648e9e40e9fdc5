/*
 * Holds one icon-source row and makes a click toggle that source as the dialog's choice. The
 * adapter sets iconPack and position on each bind and the listener reads them at click time, so it
 * acts on whatever the holder currently shows. setLabel also resets the badge, the icon margins
 * and the background.
 */
package net.calvivik.appswitch.adapter;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import net.calvivik.appswitch.activity.ThemeActivity;
import net.calvivik.appswitch.dialog.EditAppDialog;
import net.calvivik.appswitch.filter.IconPackLoader;
import net.calvivik.appswitch.util.UiUtils;
import net.calvivik.appswitch.view.AppIconView;

public final class AppIconViewHolder extends RecyclerView.ViewHolder {
    /**
     * Set by AppIconAdapter on each bind and read by the click listener; position is 0 until the
     * first bind.
     */
    IconPackLoader iconPack;
    private AppIconView iconView;
    int position;

    public AppIconViewHolder(AppIconView appIconView, final EditAppDialog editAppDialog) {
        super(appIconView);
        this.iconView = appIconView;
        this.position = 0;
        this.iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                IconPackLoader iconPackLoader = AppIconViewHolder.this.iconPack;
                // The adapter highlight and the dialog's selectedIconPack are updated together so
                // the drawn selection matches the stored choice; the equals test also covers a
                // null choice, which simply counts as no match.
                int i = AppIconViewHolder.this.position;
                // clicking the selected pack deselects it
                if (editAppDialog.selectedIconPack == iconPackLoader.packageName || iconPackLoader.packageName.equals(editAppDialog.selectedIconPack)) {
                    ((AppIconAdapter) editAppDialog.iconList.getAdapter()).setSelectedPosition(-1);
                    editAppDialog.selectedIconPack = null;
                } else {
                    ((AppIconAdapter) editAppDialog.iconList.getAdapter()).setSelectedPosition(i);
                    editAppDialog.selectedIconPack = iconPackLoader.packageName;
                }
                // Redraws this view at once; the adapter's notifyDataSetChanged handles the other
                // rows.
                AppIconViewHolder.this.iconView.invalidate();
            }
        });
    }

    final void setIcon(Bitmap bitmap) {
        this.iconView.setIcon(bitmap);
    }

    final void setLabel(String label, boolean selected) {
        iconView.badgeView.setVisibility(View.GONE);
        iconView.nameView.setText(label);
        // 16 dp is set on both sides of the icon's parent on every call, so a recycled row never
        // keeps other margins.
        int margin = UiUtils.dpToPx(iconView.getContext(), 16.0F);
        ((ViewGroup.MarginLayoutParams) ((View) iconView.iconView.getParent()).getLayoutParams()).rightMargin = margin;
        ((ViewGroup.MarginLayoutParams) ((View) iconView.iconView.getParent()).getLayoutParams()).leftMargin = margin;
        // A selected row takes the current theme's selected color. Any other row is made fully
        // transparent.
        if (selected) {
            iconView.setBackgroundColor(ThemeActivity.getCurrentTheme().selectedColor);
        } else {
            iconView.setBackgroundColor(Color.TRANSPARENT);
        }
    }
}

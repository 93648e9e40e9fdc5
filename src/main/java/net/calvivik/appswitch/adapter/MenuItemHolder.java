/*
 * Acts as a RecyclerView row holder for a drawer menu. A row can be bound in three ways: as a
 * themed header action (bindAction), as a white action row or checkbox row with an optional count
 * badge (bindItem, bindCountItem), or as an empty separator (clearItem). Each bind stores an
 * actionType that onClick reads later. That value picks the action: open settings, or change the
 * MiniModeView found through the view's context and then close its drawers 200 ms later. Holders
 * are recycled, so each bind must reset the visibility, alpha and colors that any earlier bind may
 * have changed.
 */
package net.calvivik.appswitch.adapter;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import net.calvivik.appswitch.R;
import net.calvivik.appswitch.activity.SettingsActivity;
import net.calvivik.appswitch.activity.ThemeActivity;
import net.calvivik.appswitch.app.AppSwapApplication;
import net.calvivik.appswitch.realm.AppList;
import net.calvivik.appswitch.util.ContextUtils;
import net.calvivik.appswitch.util.Threads;
import net.calvivik.appswitch.util.UiUtils;
import net.calvivik.appswitch.view.assist.MiniModeView;
import net.calvivik.appswitch.view.assist.ScrollToEndTask;

public class MenuItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private CheckBox checkBox;
    public TextView iconView;
    private TextView labelView;
    private TextView countView;
    private View topSeparator;
    private View whiteSeparator;
    private final View colorSeparator;
    private View lineSeparator;
    /**
     * No method in this class reads or writes this field.
     */
    public int position;
    /**
     * Written by every bind method and by clearItem, and read only by onClick. The value -1 marks
     * a checkbox row or a cleared separator, and clicking such a row matches no branch in onClick.
     */
    private int actionType;

    public MenuItemHolder(View inflate) {
        super(inflate);
        iconView = (TextView) inflate.findViewById(R.id.menu_item_icon);
        labelView = (TextView) inflate.findViewById(R.id.menu_item);
        countView = (TextView) inflate.findViewById(R.id.menu_item_count);
        checkBox = (CheckBox) inflate.findViewById(R.id.menu_item_check);
        // Taps do not toggle the checkbox itself, so its checked state comes only from bindItem.
        checkBox.setClickable(false);
        checkBox.setBackgroundResource(android.R.color.transparent);
        topSeparator = inflate.findViewById(R.id.separator);
        whiteSeparator = inflate.findViewById(R.id.separator_white);
        colorSeparator = inflate.findViewById(R.id.separator_color);
        lineSeparator = inflate.findViewById(R.id.separator_line);

        // The click effect and listener go on the root's first child, not on itemView, so the
        // inflated root must be a ViewGroup with at least one child or this cast fails.
        ThemeActivity.getCurrentTheme().applyClickEffect(((ViewGroup) inflate).getChildAt(0));
        ((ViewGroup) inflate).getChildAt(0).setOnClickListener(this);
    }

    /**
     * Binds a header-style action row. labelRes is a string resource id for the label, and
     * actionType is stored. When actionType is -1, the background and text colors are left as the
     * previous bind set them.
     */
    public final void bindAction(Typeface typeface, String iconText, int labelRes, int actionType) {
        this.actionType = actionType;
        this.iconView.setVisibility(View.VISIBLE);
        this.labelView.setVisibility(View.VISIBLE);
        ((View) this.checkBox.getParent()).setVisibility(View.GONE);
        this.iconView.setTypeface(typeface);
        this.iconView.setText(iconText);
        this.labelView.setText(labelRes);
        this.topSeparator.setVisibility(View.GONE);
        if (actionType != -1) {
            // The theme named "Default" takes its dark color from the blue_primary_dark resource,
            // and every other theme uses its own primaryDarkColor.
            if (TextUtils.equals("Default", ThemeActivity.getCurrentTheme().name)) {
                this.itemView.setBackgroundColor(iconView.getContext().getResources().getColor(R.color.blue_primary_dark));
            } else {
                this.itemView.setBackgroundColor(ThemeActivity.getCurrentTheme().primaryDarkColor);
            }
            // A white primaryColor forces white text.
            if (ThemeActivity.getCurrentTheme().primaryColor == Color.WHITE) {
                this.iconView.setTextColor(Color.WHITE);
                this.labelView.setTextColor(Color.WHITE);
            } else {
                this.iconView.setTextColor(ThemeActivity.getCurrentTheme().textOnPrimaryColor);
                this.labelView.setTextColor(ThemeActivity.getCurrentTheme().textOnPrimaryColor);
            }
        }
        // Header rows never show a count, whatever the previous bind left visible.
        this.countView.setVisibility(View.GONE);
    }

    /**
     * Count rows are never dimmed and always get actionType 5. In onClick, tapping one filters the
     * mini mode grid using this row's label as the tag.
     */
    public final void bindCountItem(Typeface typeface, String iconText, String label, int count) {
        this.bindItem(typeface, iconText, label, false, count, 5);
    }

    /**
     * When actionType is -1, this is a checkbox row: dimmed true draws it dimmed and unchecked,
     * false draws it full and checked. count is the count badge value.
     */
    public final void bindItem(Typeface typeface, String iconText, String label, boolean dimmed, int count, int actionType) {
        this.actionType = actionType;
        this.iconView.setVisibility(View.VISIBLE);
        this.labelView.setVisibility(View.VISIBLE);
        this.iconView.setTypeface(typeface);
        this.iconView.setText(iconText);
        this.labelView.setText(label);
        this.topSeparator.setVisibility(View.GONE);
        // Both branches give the icon and label the theme textColor. Only action rows get a white
        // background, so a checkbox row keeps whatever background its itemView already had.
        if (actionType != -1) {
            this.itemView.setBackgroundColor(Color.WHITE);
            this.iconView.setTextColor(ThemeActivity.getCurrentTheme().textColor);
            this.labelView.setTextColor(ThemeActivity.getCurrentTheme().textColor);
        } else {
            this.iconView.setTextColor(ThemeActivity.getCurrentTheme().textColor);
            this.labelView.setTextColor(ThemeActivity.getCurrentTheme().textColor);
            this.countView.setTextColor(ThemeActivity.getCurrentTheme().textColor);
        }
        // Only checkbox rows set the checkbox's alpha and checked state. Dimmed means
        // half-transparent and unchecked.
        if (actionType == -1) {
            if (dimmed) {
                this.labelView.setAlpha(0.5f);
                this.countView.setAlpha(0.5f);
                this.checkBox.setAlpha(0.7f);
                this.checkBox.setChecked(false);
            } else {
                this.labelView.setAlpha(1.0f);
                this.countView.setAlpha(1.0f);
                this.checkBox.setAlpha(1.0f);
                this.checkBox.setChecked(true);
            }
        } else {
            // Other rows restore full alpha on the label and count, which a dimmed checkbox row
            // may have lowered before the holder was recycled.
            this.labelView.setAlpha(1.0f);
            this.countView.setAlpha(1.0f);
        }
        if (actionType != -1) {
            this.countView.setTextColor(ThemeActivity.getCurrentTheme().textColor);
        }
        // Zero or a negative count hides the badge. For example, 42 shows "42", and 1234 is over
        // 999 so it shows "999+".
        if (count > 0) {
            this.countView.setVisibility(View.VISIBLE);
            if (count > 999) {
                this.countView.setText("999+");
            } else {
                this.countView.setText(String.valueOf(count));
            }
        } else {
            this.countView.setVisibility(View.GONE);
        }
        // Reads the field that was just set from the parameter. Checkbox rows swap the icon for
        // the checkbox cell and return early; all other rows show the icon and hide that cell.
        if (this.actionType == -1) {
            this.iconView.setVisibility(View.GONE);
            ((View) this.checkBox.getParent()).setVisibility(View.VISIBLE);
            return;
        }
        this.iconView.setVisibility(View.VISIBLE);
        ((View) this.checkBox.getParent()).setVisibility(View.GONE);
    }

    /**
     * Turns the row into a separator. Setting actionType to -1 means a click on it does nothing.
     */
    public final void clearItem() {
        this.actionType = -1;
        this.iconView.setVisibility(View.GONE);
        this.labelView.setVisibility(View.GONE);
        this.countView.setVisibility(View.GONE);
        ((View) this.checkBox.getParent()).setVisibility(View.GONE);
        this.topSeparator.setVisibility(View.VISIBLE);
        this.itemView.setBackgroundColor(Color.TRANSPARENT);
        // The colored band follows the same "Default"-theme rule as bindAction's background.
        if (TextUtils.equals("Default", ThemeActivity.getCurrentTheme().name)) {
            this.colorSeparator.setBackgroundColor(iconView.getContext().getResources().getColor(R.color.blue_primary_dark));
        } else {
            this.colorSeparator.setBackgroundColor(ThemeActivity.getCurrentTheme().primaryDarkColor);
        }
        this.whiteSeparator.setBackgroundColor(Color.WHITE);
        // INVISIBLE rather than GONE, so the line still takes up its layout space.
        this.lineSeparator.setVisibility(View.INVISIBLE);
    }

    // actionType: 0 settings, 1/2 mini mode actions, 3 toggle hidden apps, 5 tag filter, 6 bulk delete
    @Override
    public void onClick(View v) {
        // When the unwrapped context is not a Service, settings start at once. Otherwise the
        // launcher is dismissed straight away and settings start 200 ms later on the main handler
        // through UiUtils.startIntent.
        if (actionType == 0) {
            if (!(ContextUtils.unwrapContext(iconView.getContext()) instanceof Service)) {
                Context context = iconView.getContext();
                Intent intent = new Intent(context, SettingsActivity.class);
                iconView.getContext().startActivity(intent);
            } else {
                Threads.getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(iconView.getContext(), SettingsActivity.class);
                        UiUtils.startIntent(iconView.getContext(), intent);
                    }
                }, 200);
                // This runs before the posted runnable, because that runnable is delayed 200 ms.
                UiUtils.dismissLauncher(iconView.getContext());
            }
        } else {
            // The tag is the row's label text. An icon text of "i" first loads the search app list
            // with setApps before filtering. Nothing is filtered until dataReady is set, but the
            // drawers still close.
            if (actionType == 5) {
                MiniModeView miniModeView = ContextUtils.getMiniModeView(iconView.getContext());
                if (miniModeView != null) {
                    String tag = labelView.getText().toString();
                    boolean search = iconView.getText().equals("i");
                    if (AppSwapApplication.getInstance().dataReady) {
                        miniModeView.resetToCardMode();
                        if (search) {
                            miniModeView.appGrid.getAdapter().setApps(miniModeView.getAppForSearch(), false);
                        }
                        miniModeView.appGrid.getAdapter().filter(AppList.AppListLoader.getRealm(), tag, miniModeView.appGrid, false);
                    }
                }
                refreshMiniMode();
            } else if (actionType == 4) {
            } else {
                // Starts drag sorting when a MiniModeView is found. The drawers close either way.
                if (actionType == 1) {
                    MiniModeView miniModeView = ContextUtils.getMiniModeView(iconView.getContext());
                    if (miniModeView != null) {
                        miniModeView.startDragSort();
                    }
                    refreshMiniMode();
                } else if (actionType == 2) {
                    MiniModeView miniModeView = ContextUtils.getMiniModeView(iconView.getContext());
                    if (miniModeView != null) {
                        miniModeView.showTagDialog();
                    }
                    refreshMiniMode();
                } else if (actionType == 6) {
                    MiniModeView miniModeView = ContextUtils.getMiniModeView(iconView.getContext());
                    if (miniModeView != null && miniModeView.appGrid != null && miniModeView.appGrid.getAdapter() != null && AppList.AppListLoader.getRealm() != null) {
                        AppSwapApplication.getIconManager();
                        AppSwapApplication.trackEvent("edit", "bulkDelete", null);
                        miniModeView.selectedPackages.clear();
                        miniModeView.resetToCardMode();
                        miniModeView.appGrid.setClipChildren(false);
                        miniModeView.drawerIcon.setImageDrawable(ThemeActivity.getCurrentTheme().tint(miniModeView.getResources().getDrawable(R.drawable.ic_delete_black_36dp), miniModeView.getResources().getColor(R.color.red_primary_dark)));
                        miniModeView.drawerIcon.setVisibility(View.INVISIBLE);
                        // Disables the search box with a bulk-delete hint and hides the bottom bar
                        // and notifications.
                        miniModeView.searchBox.setHint(miniModeView.getResources().getString(R.string.bulk_delete));
                        miniModeView.searchBox.setEnabled(false);
                        miniModeView.bottomBar.setVisibility(View.GONE);
                        // Collapses the clipboard spring and hides the T9 pad.
                        miniModeView.clipboardSpring.setCurrentValue(0.0);
                        miniModeView.notificationLayout.setVisibility(View.GONE);
                        miniModeView.hideT9Pad(true);
                        // Puts the grid into edit mode 3 and reloads it with a list built with the
                        // contact and system filters off.
                        miniModeView.appGrid.setEditMode(3);
                        AppListAdapter appListAdapter = miniModeView.appGrid.getAdapter();
                        AppList.AppListLoader appListLoader = new AppList.AppListLoader();
                        appListLoader.contactFilter = false;
                        appListLoader.systemFilter = false;
                        AppList buildList = appListLoader.buildList();
                        appListAdapter.setApps(buildList, true);
                    }
                    refreshMiniMode();
                } else if (actionType == 3) {
                    MiniModeView miniModeView = ContextUtils.getMiniModeView(iconView.getContext());
                    if (miniModeView != null && AppSwapApplication.getInstance().dataReady) {
                        miniModeView.resetToCardMode();
                        boolean hiddenMode = miniModeView.getContext().getSharedPreferences("App", Context.MODE_PRIVATE).getBoolean("show_hidden", false);
                        // commit writes the flipped flag synchronously, before refreshApps and the
                        // list rebuild below.
                        miniModeView.getContext().getSharedPreferences("App", Context.MODE_PRIVATE).edit().putBoolean("show_hidden", hiddenMode ? false : true).commit();
                        AppSwapApplication.getInstance().refreshApps();
                        AppList.AppListLoader appListLoader = new AppList.AppListLoader();
                        appListLoader.contactFilter = false;
                        // hidden apps are listed only while show_hidden is on
                        appListLoader.hiddenFilter = hiddenMode ? false : null;
                        AppList buildList = appListLoader.buildList();
                        miniModeView.getContext();
                        // The new adapter takes the grid's current span count, so the column
                        // layout stays the same.
                        int span = miniModeView.appGrid.getGridLayoutManager().getSpanCount();
                        AppListAdapter adapter = new AppListAdapter(buildList, span);
                        miniModeView.appGrid.setAdapter(adapter);
                        miniModeView.appGrid.getAdapter().setMiniMode(miniModeView.miniMode);
                        // Posted to the view's handler, so the scroll runs after the new adapter
                        // is in place.
                        miniModeView.mHandler.post(new ScrollToEndTask(miniModeView));
                    }
                    refreshMiniMode();
                }
            }
        }
    }

    /**
     * Closes the drawers 200 ms later. It looks the MiniModeView up again when the runnable runs,
     * and does nothing if none is found then.
     */
    private void refreshMiniMode() {
        Threads.postToMainDelayed(new Runnable() {
            @Override
            public void run() {
                MiniModeView miniModeView = ContextUtils.getMiniModeView(iconView.getContext());
                if (miniModeView != null) {
                    miniModeView.drawerLayout.closeDrawers();
                }
            }
        }, 200);
    }
}

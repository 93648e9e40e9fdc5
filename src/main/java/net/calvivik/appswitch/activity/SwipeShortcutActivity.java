/*
 * Lets the user set up eight swipe shortcut slots, four "end" and four "start", plus five colored
 * filter labels. Each slot shows the icon of the app stored in the shared AppItem.ShortcutManager
 * arrays. Tapping a slot opens BootActivity with that slot's key, and long-pressing it clears the
 * slot and writes every slot back to default SharedPreferences. Each filter label takes a tag or
 * category name chosen in a dialog and stores it under its "<color>.tag" key. Non-premium users
 * can use only the two slot-1 icons. A static weak reference lets refreshIfVisible rebind the open
 * screen from outside, and a spring slides the icons in on the first visit.
 */
package net.calvivik.appswitch.activity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringSystem;

import io.realm.Realm;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.calvivik.appswitch.R;
import net.calvivik.appswitch.adapter.MenuAdapter;
import net.calvivik.appswitch.adapter.TagAdapter;
import net.calvivik.appswitch.adapter.TagViewHolder;
import net.calvivik.appswitch.app.AppSwapApplication;
import net.calvivik.appswitch.realm.AppCategory;
import net.calvivik.appswitch.realm.AppIconLoader;
import net.calvivik.appswitch.realm.AppInstalled;
import net.calvivik.appswitch.realm.AppItem;
import net.calvivik.appswitch.realm.AppRepository;
import net.calvivik.appswitch.realm.AppTag;
import net.calvivik.appswitch.realm.RealmManager;
import net.calvivik.appswitch.service.SwipeUpService;
import net.calvivik.appswitch.util.ExceptionLogger;
import net.calvivik.appswitch.util.SampledTracer;
import net.calvivik.appswitch.util.Threads;
import net.calvivik.appswitch.util.UiUtils;
import net.calvivik.appswitch.view.FlowLayout;

public class SwipeShortcutActivity extends AppCompatActivity implements View.OnLongClickListener, TagAdapter.TagListener {
    /**
     * Static so refreshIfVisible can reach the live screen without an instance. It is weak so this
     * static does not keep a finished activity in memory. It is set in onCreate and cleared in
     * onDestroy.
     */
    private static WeakReference<SwipeShortcutActivity> activityRef;
    private Toolbar toolbar;
    private ImageView endIcon0, endIcon1, endIcon2, endIcon3, startIcon0, startIcon1, startIcon2, startIcon3;
    /**
     * Its value is an offset in dp that drives both the slide and the fade of all eight icons. At
     * 255 the icons are fully shifted and invisible, and at 0 they sit in place and are opaque.
     */
    private Spring swipeSpring = SpringSystem.create().createSpring();
    /**
     * The filter label the tag dialog or a long press is acting on. It is set before onTagClick
     * runs and cleared afterwards, and onTagClick does nothing while it is null.
     */
    private TextView activeFilterView;
    /**
     * Held so that onTagClick can dismiss the dialog once a tag is picked. It is null whenever no
     * picker is open.
     */
    private AlertDialog tagDialog;

    /**
     * Rebinds the slot icons and filter labels only if a screen still exists and is not finishing.
     * Otherwise the call is a no-op.
     */
    public static void refreshIfVisible() {
        if (null != activityRef) {
            SwipeShortcutActivity act = activityRef.get();
            if (null != act && !act.isFinishing()) {
                act.bindShortcuts();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the reference so refreshIfVisible stops reaching this instance after it is
        // destroyed.
        activityRef = null;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Registered before any setup, so a refreshIfVisible call can already find this instance
        // during onCreate.
        activityRef = new WeakReference<>(this);
        SampledTracer tracer = SampledTracer.create("SwipeShortcutActivity");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_swipe_shortcut);

        /** Set toolbar. */
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        /** Set navigation action to go up. */
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        endIcon0 = (ImageView) findViewById(R.id.end_0);
        endIcon1 = (ImageView) findViewById(R.id.end_1);
        endIcon2 = (ImageView) findViewById(R.id.end_2);
        endIcon3 = (ImageView) findViewById(R.id.end_3);
        startIcon0 = (ImageView) findViewById(R.id.start_0);
        startIcon1 = (ImageView) findViewById(R.id.start_1);
        startIcon2 = (ImageView) findViewById(R.id.start_2);
        startIcon3 = (ImageView) findViewById(R.id.start_3);
        // End icons move left and start icons move right by the same amount, and both groups share
        // one alpha. With alpha = (255 - offsetDp) / 255, an offset of 255 gives 0, 127.5 gives
        // 0.5 and 0 gives 1.
        swipeSpring.addListener(new SimpleSpringListener() {
            public void onSpringUpdate(Spring spring) {
                float offsetDp = (float) spring.getCurrentValue();
                float offsetX = UiUtils.dpToPx(SwipeShortcutActivity.this, offsetDp);
                float alphaRange = 1.0f / 255.0f;
                float alpha = alphaRange * (255.0f - offsetDp);
                endIcon0.setTranslationX(-offsetX);
                endIcon1.setTranslationX(-offsetX);
                endIcon2.setTranslationX(-offsetX);
                endIcon3.setTranslationX(-offsetX);
                startIcon0.setTranslationX(offsetX);
                startIcon1.setTranslationX(offsetX);
                startIcon2.setTranslationX(offsetX);
                startIcon3.setTranslationX(offsetX);
                endIcon0.setAlpha(alpha);
                endIcon1.setAlpha(alpha);
                endIcon2.setAlpha(alpha);
                endIcon3.setAlpha(alpha);
                startIcon0.setAlpha(alpha);
                startIcon1.setAlpha(alpha);
                startIcon2.setAlpha(alpha);
                startIcon3.setAlpha(alpha);
            }
        });
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // First-visit hint. The pref is false until the animation below has been scheduled and run
        // once.
        boolean swipeUnDiscovered = !prefs.getBoolean("swipe_discovered", false);
        if (swipeUnDiscovered) {
            // Starts the icons fully offset and transparent, so the later move to 0 shows them
            // sliding in.
            swipeSpring.setCurrentValue(255);
            // After one second the spring eases back to 0. The flag is committed synchronously, so
            // later visits skip the hint.
            Threads.postToMainDelayed(new Runnable() {
                @Override
                public void run() {
                    swipeSpring.setEndValue(0);
                    prefs.edit().putBoolean("swipe_discovered", true).commit();

                }
            }, 1000);
        }

        tracer.beginStep("onCreate");
        tracer.report();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Tells the backup manager that settings may have changed, since slot and tag changes are
        // written to preferences on this screen.
        AppSwapApplication.getInstance().backupManager.dataChanged();
        try {
            // Stops and then starts SwipeUpService, so a fresh start follows each pause. A failure
            // in either call is logged and swallowed so that pausing never crashes.
            Intent intent = new Intent(SwipeShortcutActivity.this, SwipeUpService.class);
            stopService(intent);
            startService(intent);
        } catch (Exception ex) {
            ExceptionLogger.log(ex);
        }
    }


    @Override
    protected void onResume() {
        SampledTracer tracer = SampledTracer.create("SwipeShortcutActivity");
        // Rebinds on every resume, so the icons show whatever the slot arrays hold on return from
        // the app chooser.
        bindShortcuts();
        super.onResume();

        ThemeActivity.applyTheme(this, toolbar);

        tracer.beginStep("onResume");
        AppSwapApplication.onActivityResumed();
        tracer.report();
    }

    /**
     * Binds all eight slots the same way, then the five filter labels. The single Realm is opened
     * here and closed in the finally block, even if a lookup throws something other than
     * IllegalStateException.
     */
    private void bindShortcuts() {
        Realm defaultRealm = RealmManager.getDefaultRealm(this);
        try {
            // The index tag and the array reference tag are set on every slot, including empty
            // ones. This lets onLongClick null the matching entry of the shared array itself, not
            // a copy of it.
            endIcon0.setTag(R.id.chooser_index, 0);
            endIcon0.setTag(R.id.chooser_array, AppItem.ShortcutManager.endShortcuts);
            endIcon0.setOnLongClickListener(this);
            if (null != AppItem.ShortcutManager.endShortcuts[0]) {
                try {
                    // Resolves the stored component to an installed-app record. The package id tag
                    // is set only when a record comes back, so an unresolved slot keeps no tag,
                    // and slotValue then falls back to the stored pref.
                    AppInstalled installed = AppRepository.InstanceHolder.instance.findOrCreateApp(
                            defaultRealm, AppItem.ShortcutManager.endShortcuts[0].getPackageName(), AppItem.ShortcutManager.endShortcuts[0].getClassName(), false, null);
                    if (null != installed) {
                        AppIconLoader.loadIntoView(SwipeShortcutActivity.this, new AppItem(installed), endIcon0, null);
                        endIcon0.setTag(R.id.chooser_package_id, AppItem.ShortcutManager.endShortcuts[0].flattenToString());
                    }
                } catch (IllegalStateException ise) {
                    // Logs every IllegalStateException except one whose message contains "Was it
                    // deleted". A null message is logged too: the first clause fails and the
                    // second one passes.
                    if (null != ise.getMessage() && !ise.getMessage().contains("Was it deleted") || null == ise.getMessage()) {
                        ExceptionLogger.log(ise);
                    }
                }
            }
            endIcon1.setTag(R.id.chooser_index, 1);
            endIcon1.setTag(R.id.chooser_array, AppItem.ShortcutManager.endShortcuts);
            endIcon1.setOnLongClickListener(this);
            if (null != AppItem.ShortcutManager.endShortcuts[1]) {
                try {
                    // Same steps as slot end.0, for index 1 of the end array.
                    AppInstalled installed = AppRepository.InstanceHolder.instance.findOrCreateApp(
                            defaultRealm, AppItem.ShortcutManager.endShortcuts[1].getPackageName(), AppItem.ShortcutManager.endShortcuts[1].getClassName(), false, null);
                    if (null != installed) {
                        AppIconLoader.loadIntoView(SwipeShortcutActivity.this, new AppItem(installed), endIcon1, null);
                        endIcon1.setTag(R.id.chooser_package_id, AppItem.ShortcutManager.endShortcuts[1].flattenToString());
                    }
                } catch (IllegalStateException ise) {
                    if (null != ise.getMessage() && !ise.getMessage().contains("Was it deleted") || null == ise.getMessage()) {
                        ExceptionLogger.log(ise);
                    }
                }
            }
            endIcon2.setTag(R.id.chooser_index, 2);
            endIcon2.setTag(R.id.chooser_array, AppItem.ShortcutManager.endShortcuts);
            endIcon2.setOnLongClickListener(this);
            if (null != AppItem.ShortcutManager.endShortcuts[2]) {
                try {
                    // Same steps as slot end.0, for index 2 of the end array.
                    AppInstalled installed = AppRepository.InstanceHolder.instance.findOrCreateApp(
                            defaultRealm, AppItem.ShortcutManager.endShortcuts[2].getPackageName(), AppItem.ShortcutManager.endShortcuts[2].getClassName(), false, null);
                    if (null != installed) {
                        AppIconLoader.loadIntoView(SwipeShortcutActivity.this, new AppItem(installed), endIcon2, null);
                        endIcon2.setTag(R.id.chooser_package_id, AppItem.ShortcutManager.endShortcuts[2].flattenToString());
                    }
                } catch (IllegalStateException ise) {
                    if (null != ise.getMessage() && !ise.getMessage().contains("Was it deleted") || null == ise.getMessage()) {
                        ExceptionLogger.log(ise);
                    }
                }
            }
            endIcon3.setTag(R.id.chooser_index, 3);
            endIcon3.setTag(R.id.chooser_array, AppItem.ShortcutManager.endShortcuts);
            endIcon3.setOnLongClickListener(this);
            if (null != AppItem.ShortcutManager.endShortcuts[3]) {
                try {
                    // Same steps as slot end.0, for index 3 of the end array.
                    AppInstalled installed = AppRepository.InstanceHolder.instance.findOrCreateApp(
                            defaultRealm, AppItem.ShortcutManager.endShortcuts[3].getPackageName(), AppItem.ShortcutManager.endShortcuts[3].getClassName(), false, null);
                    if (null != installed) {
                        AppIconLoader.loadIntoView(SwipeShortcutActivity.this, new AppItem(installed), endIcon3, null);
                        endIcon3.setTag(R.id.chooser_package_id, AppItem.ShortcutManager.endShortcuts[3].flattenToString());
                    }
                } catch (IllegalStateException ise) {
                    if (null != ise.getMessage() && !ise.getMessage().contains("Was it deleted") || null == ise.getMessage()) {
                        ExceptionLogger.log(ise);
                    }
                }
            }
            startIcon0.setTag(R.id.chooser_index, 0);
            // Start slots are tagged with the start array, so long-presses on them clear entries
            // there and not in the end array.
            startIcon0.setTag(R.id.chooser_array, AppItem.ShortcutManager.startShortcuts);
            startIcon0.setOnLongClickListener(this);
            if (null != AppItem.ShortcutManager.startShortcuts[0]) {
                try {
                    // Same lookup as the end slots, for index 0 of the start array.
                    AppInstalled installed = AppRepository.InstanceHolder.instance.findOrCreateApp(
                            defaultRealm, AppItem.ShortcutManager.startShortcuts[0].getPackageName(), AppItem.ShortcutManager.startShortcuts[0].getClassName(), false, null);
                    if (null != installed) {
                        AppIconLoader.loadIntoView(SwipeShortcutActivity.this, new AppItem(installed), startIcon0, null);
                        startIcon0.setTag(R.id.chooser_package_id, AppItem.ShortcutManager.startShortcuts[0].flattenToString());
                    }
                } catch (IllegalStateException ise) {
                    if (null != ise.getMessage() && !ise.getMessage().contains("Was it deleted") || null == ise.getMessage()) {
                        ExceptionLogger.log(ise);
                    }
                }
            }
            startIcon1.setTag(R.id.chooser_index, 1);
            startIcon1.setTag(R.id.chooser_array, AppItem.ShortcutManager.startShortcuts);
            startIcon1.setOnLongClickListener(this);
            if (null != AppItem.ShortcutManager.startShortcuts[1]) {
                try {
                    // Same steps as slot start.0, for index 1 of the start array.
                    AppInstalled installed = AppRepository.InstanceHolder.instance.findOrCreateApp(
                            defaultRealm, AppItem.ShortcutManager.startShortcuts[1].getPackageName(), AppItem.ShortcutManager.startShortcuts[1].getClassName(), false, null);
                    if (null != installed) {
                        AppIconLoader.loadIntoView(SwipeShortcutActivity.this, new AppItem(installed), startIcon1, null);
                        startIcon1.setTag(R.id.chooser_package_id, AppItem.ShortcutManager.startShortcuts[1].flattenToString());
                    }
                } catch (IllegalStateException ise) {
                    if (null != ise.getMessage() && !ise.getMessage().contains("Was it deleted") || null == ise.getMessage()) {
                        ExceptionLogger.log(ise);
                    }
                }
            }
            startIcon2.setTag(R.id.chooser_index, 2);
            startIcon2.setTag(R.id.chooser_array, AppItem.ShortcutManager.startShortcuts);
            startIcon2.setOnLongClickListener(this);
            if (null != AppItem.ShortcutManager.startShortcuts[2]) {
                try {
                    // Same steps as slot start.0, for index 2 of the start array.
                    AppInstalled installed = AppRepository.InstanceHolder.instance.findOrCreateApp(
                            defaultRealm, AppItem.ShortcutManager.startShortcuts[2].getPackageName(), AppItem.ShortcutManager.startShortcuts[2].getClassName(), false, null);
                    if (null != installed) {
                        AppIconLoader.loadIntoView(SwipeShortcutActivity.this, new AppItem(installed), startIcon2, null);
                        startIcon2.setTag(R.id.chooser_package_id, AppItem.ShortcutManager.startShortcuts[2].flattenToString());
                    }
                } catch (IllegalStateException ise) {
                    if (null != ise.getMessage() && !ise.getMessage().contains("Was it deleted") || null == ise.getMessage()) {
                        ExceptionLogger.log(ise);
                    }
                }
            }
            startIcon3.setTag(R.id.chooser_index, 3);
            startIcon3.setTag(R.id.chooser_array, AppItem.ShortcutManager.startShortcuts);
            startIcon3.setOnLongClickListener(this);
            if (null != AppItem.ShortcutManager.startShortcuts[3]) {
                try {
                    // Same steps as slot start.0, for index 3 of the start array.
                    AppInstalled installed = AppRepository.InstanceHolder.instance.findOrCreateApp(
                            defaultRealm, AppItem.ShortcutManager.startShortcuts[3].getPackageName(), AppItem.ShortcutManager.startShortcuts[3].getClassName(), false, null);
                    if (null != installed) {
                        AppIconLoader.loadIntoView(SwipeShortcutActivity.this, new AppItem(installed), startIcon3, null);
                        startIcon3.setTag(R.id.chooser_package_id, AppItem.ShortcutManager.startShortcuts[3].flattenToString());
                    }
                } catch (IllegalStateException ise) {
                    if (null != ise.getMessage() && !ise.getMessage().contains("Was it deleted") || null == ise.getMessage()) {
                        ExceptionLogger.log(ise);
                    }
                }
            }

            // Tags
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            ((TextView) findViewById(R.id.blue_filter)).setText(prefs.getString("blue.tag", getResources().getString(R.string.choose_tag)));
            ((TextView) findViewById(R.id.red_filter)).setText(prefs.getString("red.tag", getResources().getString(R.string.choose_tag)));
            ((TextView) findViewById(R.id.green_filter)).setText(prefs.getString("green.tag", getResources().getString(R.string.choose_tag)));
            ((TextView) findViewById(R.id.yellow_filter)).setText(prefs.getString("yellow.tag", getResources().getString(R.string.choose_tag)));
            ((TextView) findViewById(R.id.gray_filter)).setText(prefs.getString("gray.tag", getResources().getString(R.string.choose_tag)));

            // Long-press on a filter label resets it, through onLongClick and then onTagClick with
            // a null tag.
            findViewById(R.id.blue_filter).setOnLongClickListener(this);
            findViewById(R.id.red_filter).setOnLongClickListener(this);
            findViewById(R.id.green_filter).setOnLongClickListener(this);
            findViewById(R.id.yellow_filter).setOnLongClickListener(this);
            findViewById(R.id.gray_filter).setOnLongClickListener(this);
        } finally {
            RealmManager.closeRealm(defaultRealm);
        }
    }

    /**
     * Filter labels open the tag picker. Icons are mapped to a slot key such as "end.2", and a
     * view that matches nothing does nothing.
     */
    public void clicked(View view) {
        // endIcon1 and startIcon1 stay usable while locked; every other view opens the purchase dialog
        // instead.
        if (AppSwapApplication.isPremium(this) || view == endIcon1 || view == startIcon1) {
            if (view.getId() == R.id.blue_filter) {
                showTagPicker(view);
            } else if (view.getId() == R.id.green_filter) {
                showTagPicker(view);
            } else if (view.getId() == R.id.red_filter) {
                showTagPicker(view);
            } else if (view.getId() == R.id.yellow_filter) {
                showTagPicker(view);
            } else if (view.getId() == R.id.gray_filter) {
                showTagPicker(view);
            } else {
                // BootActivity receives the slot key under "swipeDestinationKey".
                Intent pick = new Intent(this, BootActivity.class);
                String destination = null;
                if (view == endIcon0) {
                    destination = "end.0";
                }
                if (view == endIcon1) {
                    destination = "end.1";
                }
                if (view == endIcon2) {
                    destination = "end.2";
                }
                if (view == endIcon3) {
                    destination = "end.3";
                }
                if (view == startIcon0) {
                    destination = "start.0";
                }
                if (view == startIcon1) {
                    destination = "start.1";
                }
                if (view == startIcon2) {
                    destination = "start.2";
                }
                if (view == startIcon3) {
                    destination = "start.3";
                }
                if (null != destination) {
                    pick.putExtra("swipeDestinationKey", destination);
                    // The mini view is tried first, and the activity is started directly only when
                    // openMiniView reports false.
                    if (!SwipeUpService.openMiniView(this, pick)) {
                        startActivity(pick);
                    }
                }
            }
        } else {
            PreferenceActivity.createPurchaseDialogListener(this, "swipe_shortcut").onClick(view);
        }
    }

    /**
     * Builds the choice list from tags and then installed categories, removing duplicates while
     * keeping order. For example, tags ["work","games"] and categories that translate to "Games"
     * and "Tools" give ["work","games","tools"]: the category "games" is dropped because it is
     * already in the list.
     */
    private void showTagPicker(View view) {
        Realm defaultRealm = RealmManager.getDefaultRealm(this);
        try {
            // Check if there are tags.
            Set<String> tagsSet = new HashSet<>();
            List<String> tags = new ArrayList<>();
            for (AppTag appTag : AppRepository.InstanceHolder.instance.findTagsByCount(defaultRealm)) {
                String tag = appTag.getTag();
                if (!tagsSet.contains(tag)) {
                    tags.add(tag);
                    tagsSet.add(tag);
                }
            }
            for (AppCategory cat : AppRepository.InstanceHolder.instance.findInstalledCategories(defaultRealm)) {
                // Categories are translated and lowercased before the duplicate check, so they
                // match the tag spelling used in the set.
                String category = MenuAdapter.translate(cat.getCategory()).toLowerCase();
                if (!tagsSet.contains(category)) {
                    tags.add(category);
                    tagsSet.add(category);
                }
            }
            // With nothing to offer, only a toast is shown. The early return still runs the
            // finally block, so the Realm is closed.
            if (tags.size() == 0) {
                UiUtils.showToast(this, R.string.no_tag);
                return;
            }

            // Let the user select a tag from the list.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.select_tag);
            // Reuses the new-tag layout. Its name input and labels are hidden so that only the
            // selectable tag list remains.
            LinearLayout content = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.new_tag, null);
            builder.setView(content);
            content.findViewById(R.id.name).setVisibility(View.GONE);
            content.findViewById(R.id.name_label).setVisibility(View.GONE);
            content.findViewById(R.id.suggestion_label).setVisibility(View.GONE);
            // Choose a tag.
            populateTagList(new TagAdapter(this, tags), (FlowLayout) content.findViewById(R.id.tag_list));
            // Cancel button.
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                // Cancel clears both fields, so a later onTagClick cannot write to a stale label.
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    tagDialog = null;
                    activeFilterView = null;
                }
            });
            // Set before the dialog is shown, so a tap in the list reaches onTagClick with the
            // right target.
            activeFilterView = (TextView) view;
            tagDialog = builder.create();
            tagDialog.getWindow().setDimAmount(0.5f);
            tagDialog.show();
        } finally {
            RealmManager.closeRealm(defaultRealm);
        }
    }

    /**
     * Clears any old children, then creates, binds and adds one tag view for each adapter item, in
     * adapter order.
     */
    private static void populateTagList(TagAdapter adapter, FlowLayout tagList) {
        tagList.removeAllViews();
        for (int index = 0; index < adapter.getItemCount(); index++) {
            TagViewHolder holder = adapter.createViewHolder(tagList, index);
            adapter.bindTag(holder, index);
            tagList.addView(holder.tagLayout);
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // Without premium, long-presses on any view except the two slot-1 icons are ignored. They
        // are still reported as handled.
        if (AppSwapApplication.isPremium(this) || view == endIcon1 || view == startIcon1) {
            if (view.getId() == R.id.blue_filter) {
                // A long press on a filter clears it by calling onTagClick with a null tag. That
                // resets the label and removes the stored pref.
                activeFilterView = (TextView) view;
                onTagClick(null, 0);
            } else if (view.getId() == R.id.green_filter) {
                activeFilterView = (TextView) view;
                onTagClick(null, 0);
            } else if (view.getId() == R.id.red_filter) {
                activeFilterView = (TextView) view;
                onTagClick(null, 0);
            } else if (view.getId() == R.id.yellow_filter) {
                activeFilterView = (TextView) view;
                onTagClick(null, 0);
            } else if (view.getId() == R.id.gray_filter) {
                activeFilterView = (TextView) view;
                onTagClick(null, 0);
            } else {
                // The casts rely on bindShortcuts having tagged every icon with an Integer index
                // and its slot array before any long press can reach here.
                ImageView imageView = (ImageView) view;
                int index = (int) imageView.getTag(R.id.chooser_index);
                ComponentName[] array = (ComponentName[]) imageView.getTag(R.id.chooser_array);
                // Clears the entry in the shared shortcut array, so other code reading
                // AppItem.ShortcutManager sees the slot as empty right away.
                array[index] = null;
                imageView.setImageResource(R.drawable.ic_empty);
                // Marks the slot as ".none", so slotValue returns that marker instead of falling
                // back to the old stored value.
                imageView.setTag(R.id.chooser_package_id, ".none");

                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
                // All eight slots are written back from the view tags, not just the one cleared. A
                // slot whose icon never resolved has no tag and keeps its stored value.
                sp.edit()
                        .putString("end.0", slotValue(sp, endIcon0, "end.0"))
                        .putString("end.1", slotValue(sp, endIcon1, "end.1"))
                        .putString("end.2", slotValue(sp, endIcon2, "end.2"))
                        .putString("end.3", slotValue(sp, endIcon3, "end.3"))
                        .putString("start.0", slotValue(sp, startIcon0, "start.0"))
                        .putString("start.1", slotValue(sp, startIcon1, "start.1"))
                        .putString("start.2", slotValue(sp, startIcon2, "start.2"))
                        .putString("start.3", slotValue(sp, startIcon3, "start.3"))
                        .commit();
            }
        }
        // Always reports the long press as handled, including when it was ignored for a
        // non-premium user.
        return true;
    }

    /** The slot's package tag, or its stored value when the slot's icon never resolved. */
    private static String slotValue(SharedPreferences sp, ImageView slot, String key) {
        String packageId = (String) slot.getTag(R.id.chooser_package_id);
        // For a slot cleared above this returns ".none", and for a bound slot its flattened
        // component name. A slot that never resolved returns whatever is stored under its key, or
        // null if nothing is stored.
        return packageId != null ? packageId : sp.getString(key, null);
    }

    @Override
    public final void onTagClick(CharSequence tag, int index) {
        if (null != activeFilterView) {
            String tagStr = null != tag ? tag.toString() : null;
            if (null != tagStr) {
                activeFilterView.setText(tagStr);
            } else {
                activeFilterView.setText(R.string.choose_tag);
            }
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // Maps the label's view id to its pref key. A view that is not one of the five filters
            // has its text changed but nothing stored.
            if (activeFilterView.getId() == R.id.blue_filter) {
                prefs.edit().putString("blue.tag", tagStr).commit();
            } else if (activeFilterView.getId() == R.id.red_filter) {
                prefs.edit().putString("red.tag", tagStr).commit();
            } else if (activeFilterView.getId() == R.id.green_filter) {
                prefs.edit().putString("green.tag", tagStr).commit();
            } else if (activeFilterView.getId() == R.id.yellow_filter) {
                prefs.edit().putString("yellow.tag", tagStr).commit();
            } else if (activeFilterView.getId() == R.id.gray_filter) {
                prefs.edit().putString("gray.tag", tagStr).commit();
            }
            // When called from a long press no dialog is open, so this step is skipped.
            if (null != tagDialog) {
                tagDialog.dismiss();
                tagDialog = null;
            }
            // Cleared so the next pick needs a fresh target from showTagPicker or onLongClick.
            activeFilterView = null;
        }
    }

    @Override
    public final void onRemoveTag(int index) {
    }

    @Override
    public final void onAddTag() {
    }
}

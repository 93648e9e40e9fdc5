/*
 * Shows a reorderable list of app categories and tags in which each entry can be hidden or shown
 * by tapping it. onCreate collects the category entries in a Realm write task, merging category
 * counts, and then posts a read task that adds the tags, sorts the list and installs
 * MenuListAdapter. Dragging swaps entries in the adapter's own list, and tapping flips an entry's
 * hidden flag in place. onPause passes a copy of that same list to RealmActionReceiver.requestSort
 * and then restarts SwipeUpService.
 */
package net.calvivik.appswitch.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.calvivik.appswitch.R;
import net.calvivik.appswitch.adapter.MenuAdapter;
import net.calvivik.appswitch.adapter.MenuItemHolder;
import net.calvivik.appswitch.app.AppSwapApplication;
import net.calvivik.appswitch.realm.AppCategory;
import net.calvivik.appswitch.realm.AppRepository;
import net.calvivik.appswitch.realm.AppTag;
import net.calvivik.appswitch.receiver.RealmActionReceiver;
import net.calvivik.appswitch.service.SwipeUpService;
import net.calvivik.appswitch.util.ExceptionLogger;
import net.calvivik.appswitch.util.SampledTracer;
import net.calvivik.appswitch.util.Threads;
import net.calvivik.appswitch.util.UiUtils;

public class DrawerActivity extends AppCompatActivity {


    /**
     * Package-private so the anonymous drag callback and onPause reach the same view. Its adapter
     * is only set once the posted read task has run, so it can still be null early on, which both
     * of them check.
     */
    RecyclerView menuList;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SampledTracer tracer = SampledTracer.create("DrawerActivity");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawer);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                onBackPressed();
            }
        });

        menuList = (RecyclerView) findViewById(R.id.drawer_menu);
        menuList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // With motion event splitting off, a second finger cannot start touching another row while
        // one row is being dragged or tapped.
        menuList.setMotionEventSplittingEnabled(false);
        // Allows dragging in all four directions and no swiping: getMovementFlags grants only drag
        // flags, so the empty onSwiped is never needed.
        ItemTouchHelper.Callback callback = new ItemTouchHelper.Callback() {
            @Override
            public final void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

            }

            @Override
            public final int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                return makeFlag(ItemTouchHelper.ACTION_STATE_DRAG, ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.START | ItemTouchHelper.END);
            }

            @Override
            public final boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                if (menuList != null && menuList.getAdapter() != null) {
                    MenuListAdapter adapter = (MenuListAdapter) menuList.getAdapter();
                    int fromPosition = viewHolder.getAdapterPosition();
                    int toPosition = target.getAdapterPosition();
                    // Swapping the two entries in adapter.items keeps the backing list in the
                    // order shown; for example, dragging the entry at 2 onto 3 exchanges items 2
                    // and 3, and onPause later sends this order. Both positions are marked changed
                    // so onBindViewHolder runs again and each holder's stored position, which its
                    // click handler uses, matches its new row.
                    Collections.swap(adapter.items, fromPosition, toPosition);
                    adapter.notifyItemChanged(toPosition);
                    adapter.notifyItemChanged(fromPosition);
                    menuList.getAdapter().notifyItemMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
                }

                // The move is always accepted, so every drag step over another row swaps the two.
                return true;
            }
        };
        ItemTouchHelper helper = new ItemTouchHelper(callback);
        helper.attachToRecyclerView(menuList);
        // Collects the category entries and then hands the shared items list and itemMap to a
        // posted read task, which is the only place the adapter gets created.
        final Threads.RealmWriteTask updateTask = new Threads.RealmWriteTask() {
            @Override
            public final void execute(Realm realm) {
                final ArrayList<MenuAdapter.Item> items = new ArrayList<>();
                final Map<String, MenuAdapter.Item> itemMap = new HashMap<>();
                AppRepository.InstanceHolder.instance.refreshCounts(realm);
                MenuAdapter.Item gameItem = null;
                for (AppCategory category : AppRepository.InstanceHolder.instance.findInstalledCategories(realm)) {
                    // Every category named "game" after the first reuses the first game item, so
                    // their installed counts add up in one entry, while its other fields take the
                    // values of the last such category. Every other category gets a fresh item.
                    MenuAdapter.Item item = gameItem != null && category.getCategory().equals("game") ? gameItem : new MenuAdapter.Item();
                    item.value = MenuAdapter.translate(category.getCategory());
                    item.count += category.getInstalled();
                    item.type = "G";
                    item.category = category.getCategory();
                    item.hidden = category.isHidden();
                    item.subCategory = category.getSubCategory();
                    item.pinPosition = category.getPinPosition();
                    // A pin position of -1 becomes Integer.MAX_VALUE, so an ascending comparison
                    // on pin position places such entries after all others.
                    if (item.pinPosition == -1)
                        item.pinPosition = Integer.MAX_VALUE;
                    if (gameItem == null && category.getCategory().equals("game"))
                        gameItem = item;

                    // The reused game item is already in the list, so this check keeps it from
                    // being added twice. itemMap is keyed by the lower-cased translated name so
                    // that tags can be matched to categories regardless of case.
                    if (!items.contains(item)) {
                        String key = MenuAdapter.translate(category.getCategory()).toLowerCase();
                        itemMap.put(key, item);
                        items.add(item);
                    }
                }

                Threads.postToMain(new Threads.RealmReadTask() {
                    @Override
                    public final void execute(Realm realm) {
                        // A tag whose lower-cased name matches a category's key adds its tagged
                        // count to that entry; for example, 4 installed plus a same-named tag with
                        // 2 shows 6. Any other tag becomes its own "H" entry with its own pin
                        // position.
                        for (AppTag appTag : RealmActionReceiver.getTags(realm)) {
                            if (itemMap.containsKey(appTag.getTag().toLowerCase())) {
                                MenuAdapter.Item tagItem = itemMap.get(appTag.getTag().toLowerCase());
                                tagItem.count += appTag.getTagged();
                            } else {
                                MenuAdapter.Item item = new MenuAdapter.Item();
                                item.value = appTag.getTag();
                                item.count = appTag.getTagged();
                                item.hidden = appTag.isHidden();
                                item.type = "H";
                                item.tag = appTag.getTag();
                                item.pinPosition = appTag.getPinPosition();
                                if (item.pinPosition == -1)
                                    item.pinPosition = Integer.MAX_VALUE;

                                items.add(item);
                            }
                        }
                        // Sorting uses Item's own ordering. The sorted list object itself then
                        // becomes the adapter's backing list, so later drags and taps change it
                        // directly.
                        Collections.sort(items);

                        menuList.setAdapter(new MenuListAdapter(items));
                    }
                });
            }
        };
        // On the main looper the task is handed to Threads.executeBackground; on any other thread
        // it runs in place through run().
        if (Looper.getMainLooper() == Looper.myLooper())
            Threads.executeBackground(new Threads.RealmWriteTask() {
                @Override
                public final void execute(Realm realm) {
                    updateTask.execute(realm);
                }
            });
        else updateTask.run();

        tracer.beginStep("onCreate");
        tracer.report();
    }

    @Override
    protected void onResume() {
        super.onResume();

        ThemeActivity.applyTheme(this, toolbar);

    }

    @Override
    protected void onPause() {
        // Nothing is sent if the adapter was never set. Only a copy is passed, so changes made to
        // the adapter's list after pausing do not alter the sort request.
        if (menuList != null && menuList.getAdapter() != null) {
            final MenuListAdapter adapter = (MenuListAdapter) menuList.getAdapter();
            AppSwapApplication.getInstance();
            RealmActionReceiver.requestSort(new ArrayList<>(adapter.items));
        }

        // Stopping before starting restarts SwipeUpService even if it was already running. Any
        // exception is logged so that super.onPause still runs.
        try {
            final Intent serviceIntent = new Intent(this, SwipeUpService.class);
            stopService(serviceIntent);
            startService(serviceIntent);
        } catch (Exception e) {
            ExceptionLogger.log(e);
        }
        super.onPause();
    }

    /**
     * Holds the caller's ArrayList itself, so the drag callback, the click handler and onPause all
     * see the same entries.
     */
    final class MenuListAdapter extends RecyclerView.Adapter {
        final ArrayList<MenuAdapter.Item> items;

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            MenuItemHolder menuHolder = (MenuItemHolder) holder;
            MenuAdapter.Item item = items.get(position);
            menuHolder.bindItem(UiUtils.getMaterialIconsFont3(menuHolder.iconView.getContext()), item.type, item.value, item.hidden, item.count, -1);
            // The holder keeps its row index because the click handler below looks up its item
            // through it.
            menuHolder.position = position;
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MenuItemHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.menu_item, parent, false)) {

                @Override
                public final void onClick(View v) {
                    ((CheckBox) v.findViewById(R.id.menu_item_check)).toggle();
                    // The checkbox is toggled first and hidden is then set from its new state, so
                    // a checked box means shown. For example, an unchecked entry becomes checked,
                    // gets hidden=false and is tracked as "display". notifyItemChanged then
                    // rebinds the row with the new flag.
                    items.get(position).hidden = !((CheckBox) v.findViewById(R.id.menu_item_check)).isChecked();
                    AppSwapApplication.trackEvent("drawer", items.get(position).category, items.get(position).hidden ? "hidden" : "display");

                    MenuListAdapter.this.notifyItemChanged(position);
                }
            };
        }

        public MenuListAdapter(ArrayList<MenuAdapter.Item> items) {
            this.items = items;
        }

        @Override
        public final int getItemCount() {
            return items.size();
        }
    }
}

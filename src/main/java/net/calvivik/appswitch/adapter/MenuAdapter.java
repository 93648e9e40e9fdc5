/*
 * Feeds the side menu: fixed action rows, one blank row, then one row per visible app category or
 * tag with its app count. The entry list is rebuilt from Realm off the main thread, and the tag
 * merge, the sort and the swap into items run in a task posted to the main thread. Static weak
 * references keep the latest adapter made from an Activity context and the latest made from any
 * other context, so refreshAll can reload both. Whether the show-hidden row appears depends on
 * showHiddenInSearch, and the row offsets in onBindViewHolder and getItemCount must change
 * together.
 */
package net.calvivik.appswitch.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import io.realm.Realm;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.calvivik.appswitch.R;
import net.calvivik.appswitch.app.AppSwapApplication;
import net.calvivik.appswitch.receiver.RealmActionReceiver;
import net.calvivik.appswitch.realm.AppCategory;
import net.calvivik.appswitch.realm.AppList;
import net.calvivik.appswitch.realm.AppRepository;
import net.calvivik.appswitch.realm.AppTag;
import net.calvivik.appswitch.util.ContextUtils;
import net.calvivik.appswitch.util.Threads;
import net.calvivik.appswitch.util.UiUtils;

public final class MenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Only the most recently built adapter of each kind is reachable here, and it is held weakly
     * so this reference alone does not keep it alive.
     */
    private static WeakReference<MenuAdapter> activityAdapter = null;
    private static WeakReference<MenuAdapter> nonActivityAdapter = null;
    /**
     * Replaced as a whole on the main thread after each load, already sorted.
     */
    ArrayList<Item> items;
    private boolean loaded;

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        MenuItemHolder menuItemHolder = (MenuItemHolder) holder;
        // In this mode rows 0 to 3 are settings, tag grid, edit grid and bulk delete, row 4 is
        // blank and entries begin at row 5, so position 7 binds items.get(2).
        if (isHiddenFromSearch()) {
            if (i == 0) {
                menuItemHolder.bindAction(UiUtils.getMaterialIconsFont4(menuItemHolder.iconView.getContext()), "!", R.string.settings, 0);
            } else if (i == 1) {
                menuItemHolder.bindAction(UiUtils.getMaterialIconsFont3(menuItemHolder.iconView.getContext()), "H", R.string.tag_grid, 2);
            } else if (i == 2) {
                menuItemHolder.bindAction(UiUtils.getMaterialIconsFont3(menuItemHolder.iconView.getContext()), "Q", R.string.edit_grid, 1);
            } else if (i == 3) {
                menuItemHolder.bindAction(UiUtils.getMaterialIconsFont3(menuItemHolder.iconView.getContext()), "0", R.string.bulk_delete_menu, 6);
            } else if (i != 4) {
                int itemIndex = i - 5;
                // A position past the end of items leaves the holder as it was.
                if (itemIndex < this.items.size()) {
                    Item item = this.items.get(itemIndex);
                    menuItemHolder.bindCountItem(UiUtils.getMaterialIconsFont3(menuItemHolder.iconView.getContext()), item.type, item.value, item.count);
                }
            } else {
                menuItemHolder.clearItem();
            }
        } else if (i == 0) {
            // Otherwise show hidden takes row 3, bulk delete moves to row 4, row 5 is blank and
            // entries begin at row 6, so position 6 binds items.get(0).
            menuItemHolder.bindAction(UiUtils.getMaterialIconsFont4(menuItemHolder.iconView.getContext()), "!", R.string.settings, 0);
        } else if (i == 1) {
            menuItemHolder.bindAction(UiUtils.getMaterialIconsFont3(menuItemHolder.iconView.getContext()), "H", R.string.tag_grid, 2);
        } else if (i == 2) {
            menuItemHolder.bindAction(UiUtils.getMaterialIconsFont3(menuItemHolder.iconView.getContext()), "Q", R.string.edit_grid, 1);
        } else if (i == 3) {
            menuItemHolder.bindAction(UiUtils.getMaterialIconsFont1(menuItemHolder.iconView.getContext()), "b", R.string.showHidden, 3);
        } else if (i == 4) {
            menuItemHolder.bindAction(UiUtils.getMaterialIconsFont1(menuItemHolder.iconView.getContext()), "0", R.string.bulk_delete_menu, 6);
        } else if (i != 5) {
            int itemIndex = i - 6;
            if (itemIndex < this.items.size()) {
                Item item = this.items.get(itemIndex);
                menuItemHolder.bindCountItem(UiUtils.getMaterialIconsFont3(menuItemHolder.iconView.getContext()), item.type, item.value, item.count);
            }
        } else {
            menuItemHolder.clearItem();
        }
        // Recorded on the holder for every row, action rows included.
        menuItemHolder.position = i;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new MenuItemHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.menu_item, viewGroup, false));
    }

    public MenuAdapter(Context context) {
        this.items = new ArrayList<>();
        this.loaded = false;
        // An adapter in an Activity context replaces the previous activity one; any other context
        // replaces the other slot.
        if (ContextUtils.findContext(context, Activity.class) != null) {
            activityAdapter = new WeakReference<>(this);
        } else {
            nonActivityAdapter = new WeakReference<>(this);
        }
        // The load finishes later, so until then items is empty and only the action rows and the
        // blank row show.
        updateList();
    }

    /**
     * Reloads each registered adapter that is still alive; cleared or missing references are
     * skipped.
     */
    public static void refreshAll() {
        if (activityAdapter != null) {
            MenuAdapter menuAdapter = activityAdapter.get();
            if (menuAdapter != null) {
                menuAdapter.updateList();
            }
        }
        if (nonActivityAdapter != null) {
            MenuAdapter menuAdapter = nonActivityAdapter.get();
            if (menuAdapter != null) {
                menuAdapter.updateList();
            }
        }
    }

    public static String translate(String str) {
        // The name is trimmed and lowercased, & becomes and, and spaces become underscores: " Food
        // & Drink" looks up category_food_and_drink.
        String str2 = "category_" + str.trim().toLowerCase().replace("&", "and").replace(" ", "_");
        Resources resources = AppSwapApplication.getInstance().getResources();
        String packageName = AppSwapApplication.getInstance().getPackageName();
        int identifier = resources.getIdentifier(str2, "string", packageName);
        // getIdentifier gives 0 when no such string exists, in which case the input is returned
        // unchanged and untrimmed.
        if (identifier > 0) {
            return AppSwapApplication.getInstance().getString(identifier);
        }
        return str;
    }

    private static boolean isHiddenFromSearch() {
        // TextUtils.equals accepts a null setting and counts it as not being this mode.
        return TextUtils.equals(AppSwapApplication.showHiddenInSearch, "hidden_from_search_no_menu");
    }

    @Override
    public final int getItemCount() {
        // The item count plus 4 or 5 action rows plus one blank row. It must stay in step with the
        // offsets used in onBindViewHolder.
        return this.items.size() + (isHiddenFromSearch() ? 4 : 5) + 1;
    }

    /**
     * Building happens on a background thread: a call from the main thread is handed to
     * Threads.executeBackground, while a call from any other thread runs the loader there directly
     * through run().
     */
    private void updateList() {
        // log arguments left without a logger
        final Threads.RealmWriteTask listLoader = new Threads.RealmWriteTask() {
            @Override
            public final void execute(Realm realm) {
                final ArrayList<Item> layoutCategoryItem = new ArrayList<>();
                final Map<String, Item> hashMap = new HashMap<>();
                AppRepository repository = AppRepository.InstanceHolder.instance;
                // Counts are refreshed in the same realm before the categories are read.
                AppRepository.refreshCounts(realm);
                Item itemCategory = null;
                AppRepository repository1 = AppRepository.InstanceHolder.instance;
                for (AppCategory installedCategory : AppRepository.findInstalledCategories(realm)) {
                    // Hidden categories are skipped, and so is contacts unless contacts are
                    // enabled.
                    if (!installedCategory.isHidden()) {
                        if (AppSwapApplication.contactsEnabled || !installedCategory.getCategory().equals("contacts")) {
                            Item item;
                            // all "game" categories are merged into one entry
                            if (itemCategory == null || !installedCategory.getCategory().equals("game")) {
                                item = new Item();
                            } else {
                                item = itemCategory;
                            }
                            // For merged game categories the count adds up while the other fields
                            // take the last category seen, so game categories with 3 and 4
                            // installed apps give one entry of 7.
                            item.value = MenuAdapter.translate(installedCategory.getCategory());
                            item.count += installedCategory.getInstalled();
                            if ("contacts".equals(installedCategory.getCategory())) {
                                item.type = "i";
                            } else {
                                item.type = "G";
                            }
                            item.category = installedCategory.getCategory();
                            item.hidden = installedCategory.isHidden();
                            item.subCategory = installedCategory.getSubCategory();
                            item.pinPosition = installedCategory.getPinPosition();
                            // -1 marks an unpinned entry; mapping it to Integer.MAX_VALUE sorts it
                            // after every pinned one.
                            if (item.pinPosition == -1) {
                                item.pinPosition = Integer.MAX_VALUE;
                            }
                            if (itemCategory == null && installedCategory.getCategory().equals("game")) {
                                itemCategory = item;
                            }
                            // Item keeps Object's equals, so this is an identity test that stops
                            // the merged game entry being added twice.
                            if (!layoutCategoryItem.contains(item)) {
                                // Keyed by both the lowercased translated name and the raw
                                // category name, so a tag matching either is folded into that
                                // category.
                                hashMap.put(MenuAdapter.translate(installedCategory.getCategory()).toLowerCase(), item);
                                hashMap.put(installedCategory.getCategory(), item);
                                layoutCategoryItem.add(item);
                            }
                        }
                    }
                }
                // Runs on the main thread after the category pass: a visible tag whose lowercased
                // name is a key adds its tagged count to that category, and any other visible tag
                // becomes its own tag entry.
                Threads.RealmReadTask tagTask = new Threads.RealmReadTask() {
                    @Override
                    public final void execute(Realm realm) {
                        for (AppTag appTag : RealmActionReceiver.getTags(realm)) {
                            if (!appTag.isHidden()) {
                                if (hashMap.containsKey(appTag.getTag().toLowerCase())) {
                                    Item item = hashMap.get(appTag.getTag().toLowerCase());
                                    item.count += appTag.getTagged();
                                } else {
                                    Item layoutTagItem = new Item();
                                    layoutTagItem.value = appTag.getTag();
                                    layoutTagItem.hidden = appTag.isHidden();
                                    layoutTagItem.count = appTag.getTagged();
                                    layoutTagItem.type = "H";
                                    layoutTagItem.tag = appTag.getTag();
                                    layoutTagItem.pinPosition = appTag.getPinPosition();
                                    if (layoutTagItem.pinPosition == -1) {
                                        layoutTagItem.pinPosition = Integer.MAX_VALUE;
                                    }
                                    layoutCategoryItem.add(layoutTagItem);
                                }
                            }
                        }
                        // The sort, the swap into items and the notify all run together on the
                        // main thread.
                        Collections.sort(layoutCategoryItem);
                        MenuAdapter.this.items = layoutCategoryItem;
                        MenuAdapter.this.notifyDataSetChanged();
                    }
                };
                Threads.postToMain(tagTask);
                AppList.AppListLoader.skipNextUpdate();
            }
        };
        if (Looper.getMainLooper() == Looper.myLooper()) {
            Threads.executeBackground(new Threads.RealmWriteTask() {
                @Override
                public final void execute(Realm realm) {
                    listLoader.execute(realm);
                }
            });
        } else {
            listLoader.run();
        }
    }

    /**
     * One menu entry; hidden and pinPosition are not written to a Parcel, so an unparcelled Item
     * has them as false and 0.
     */
    public static class Item implements Parcelable, Comparable {
        public static final Parcelable.Creator<Item> CREATOR = new Parcelable.Creator<Item>() {
            @Override
            public final Item createFromParcel(Parcel parcel) {
                return new Item(parcel);
            }

            @Override
            public final Item[] newArray(int size) {
                return new Item[size];
            }
        };
        public boolean hidden;
        public int pinPosition;
        public String value;
        public String type;
        public int count;
        public String category;
        public String subCategory;
        public String tag;

        // pinned entries first, then by display value
        @Override
        public int compareTo(Object o) {
            Item other = (Item) o;
            // Pins 2 and Integer.MAX_VALUE give a negative difference, putting 2 first; equal pins
            // fall back to value.compareTo, which needs value to be non-null.
            int diff = pinPosition - other.pinPosition;
            return diff == 0 ? value.compareTo(other.value) : diff;
        }

        public Item() {}

        public Item(Parcel parcel) {
            // Fields are read in the same order writeToParcel writes them; changing one side means
            // changing the other.
            value = parcel.readString();
            type = parcel.readString();
            count = parcel.readInt();
            category = parcel.readString();
            subCategory = parcel.readString();
            tag = parcel.readString();
        }

        @Override
        public int describeContents() {
            // 0 declares that the parcel holds no special objects such as file descriptors.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeString(value);
            parcel.writeString(type);
            parcel.writeInt(count);
            parcel.writeString(category);
            parcel.writeString(subCategory);
            parcel.writeString(tag);
        }
    }
}

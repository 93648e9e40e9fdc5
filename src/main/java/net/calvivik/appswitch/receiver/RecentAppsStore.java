package net.calvivik.appswitch.receiver;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.calvivik.appswitch.app.AppSwapApplication;
import net.calvivik.appswitch.realm.AppItem;

/**
 * The contacts reached last from ContactsActivity, most recent first: their ids (AppItem.packageId)
 * in the "DEVICE" preferences under "recent_contacts".
 */
public final class RecentAppsStore {
    /** How many contacts are kept as recent. */
    static final int MAX_RECENT = 10;

    private RecentAppsStore() {
    }

    /** Keeps the first MAX_RECENT contacts of the list, in its order. */
    public static void save(ArrayList<AppItem> items) {
        Context context = AppSwapApplication.getContext();
        if (context == null) return;
        List<String> ids = new ArrayList<>();
        for (AppItem item : items) {
            if (ids.size() == MAX_RECENT) break;
            ids.add(item.packageId);
        }
        context.getSharedPreferences("DEVICE", Context.MODE_PRIVATE).edit()
                .putString("recent_contacts", TextUtils.join(",", ids)).apply();
    }

    /** The saved ids, most recent first; empty when none were saved. */
    public static List<String> load(Context context) {
        String saved = context.getSharedPreferences("DEVICE", Context.MODE_PRIVATE).getString("recent_contacts", "");
        return TextUtils.isEmpty(saved) ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(saved.split(",")));
    }
}

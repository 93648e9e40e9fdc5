package net.calvivik.appswitch.support;

import net.calvivik.appswitch.activity.EdgeLaunchActivity;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import net.calvivik.appswitch.realm.AppInstalled;
import net.calvivik.appswitch.realm.AppItem;
import net.calvivik.appswitch.realm.AppList;
import net.calvivik.appswitch.receiver.RealmActionReceiver;
import net.calvivik.appswitch.t9.PinyinMatcher;

import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric keeps one class loader, so one set of statics, for every test of an SDK: what an earlier test
 * left there is set back to what a new process starts with.
 */
public final class StaticState {

    private StaticState() {
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void reset() {
        // the list the last grid showed (it alone forwards changes), its realm, and a skipped update
        AppList last = ReflectionHelpers.getStaticField(AppList.AppListLoader.class, "currentList");
        if (last != null) {
            RealmResults<AppInstalled> results = ReflectionHelpers.getField(last, "results");
            results.removeChangeListener((RealmChangeListener) last);
        }
        ReflectionHelpers.setStaticField(AppList.AppListLoader.class, "currentList", null);
        ReflectionHelpers.setStaticField(AppList.AppListLoader.class, "realm", null);
        AppList.AppListLoader.isIgnoringUpdate();
        ReflectionHelpers.setStaticField(RealmActionReceiver.class, "cachedTags", null);
        ReflectionHelpers.setStaticField(RealmActionReceiver.class, "sortPending", false);
        // an edge setup screen an earlier test left open
        ReflectionHelpers.setStaticField(EdgeLaunchActivity.class, "instance", null);
        AppItem.ShortcutManager.filled = false;
        // A new application starts with empty realms: the pinyin dictionary has to be imported again.
        PinyinMatcher.dictionaryLoaded = false;
        ServiceQueueSupport.clear();
    }
}

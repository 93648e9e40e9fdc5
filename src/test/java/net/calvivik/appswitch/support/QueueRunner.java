package net.calvivik.appswitch.support;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import io.realm.Realm;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.calvivik.appswitch.realm.AppInstalled;
import net.calvivik.appswitch.realm.AppItem;
import net.calvivik.appswitch.realm.AppList;
import net.calvivik.appswitch.realm.RealmManager;
import net.calvivik.appswitch.service.AppSortService;
import net.calvivik.appswitch.service.QueuedIntentService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Runs the queued services as Android would (create, onHandleIntent, destroy, which starts the next one). */
public final class QueueRunner {

    private QueueRunner() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The application the statics were last set back for. */
    private static Application resetFor;

    /**
     * Robolectric keeps one set of statics (the service queue among them) for every test, while each test gets a new
     * application: the first call in a test sets back what earlier tests left, as a new process has it, before the
     * start-up task that the application posted queues its services (call it before anything idles). Then that runs.
     */
    public static void reset() {
        if (resetFor != app()) {
            resetFor = app();
            StaticState.reset();
        }
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The notification the last service run put in the foreground. */
    public static Notification lastForeground;

    /** Runs every queued service in turn; returns their simple names in the order they ran. */
    public static List<String> runAll() throws Exception {
        List<String> ran = new ArrayList<>();
        idle();
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            if (!QueuedIntentService.class.isAssignableFrom(cls)) {
                continue;
            }
            run(cls, intent);
            ran.add(cls.getSimpleName());
            idle();
        }
        return ran;
    }

    /** Runs one service on this thread as Android does: create, onHandleIntent, destroy. */
    @SuppressWarnings("unchecked")
    public static void run(Class<?> cls, Intent intent) throws Exception {
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        ServiceController<? extends IntentService> controller =
                Robolectric.buildService((Class<? extends IntentService>) cls, intent).create();
        onHandleIntent.invoke(controller.get(), intent);
        lastForeground = shadowOf(controller.get()).getLastForegroundNotification();
        controller.destroy();
    }

    /** The rows stored for a package. */
    public static List<AppInstalled> rows(Realm realm, String pkg) {
        return new ArrayList<>(realm.where(AppInstalled.class).equalTo("packageId", pkg).findAll());
    }

    /** The tags stored for a package. */
    public static String tagsOf(String pkg) {
        Realm realm = RealmManager.getDefaultRealm(app());
        try {
            return rows(realm, pkg).get(0).getTags();
        } finally {
            RealmManager.closeRealm(realm);
        }
    }

    /** Runs the sort service as a refresh queues it (NO_USAGE), then reads the names in the grid list's order. */
    public static String sortedNames() throws Exception {
        run(AppSortService.class, new Intent(app(), AppSortService.class).setAction("NO_USAGE"));
        StringBuilder names = new StringBuilder();
        for (Object item : new AppList.AppListLoader().buildList()) {
            names.append(((AppItem) item).installed.getName()).append(' ');
        }
        return names.toString().trim();
    }
}

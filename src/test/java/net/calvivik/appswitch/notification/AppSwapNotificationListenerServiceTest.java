/*
 * Drives the app's notification listener service under Robolectric and checks that the badge
 * fields on stored app rows follow posted and removed notifications. The nested shadow replaces
 * the service's getCurrentRanking with a static RankingMap that the test sets, and badgeable
 * builds such a map for one notification key with its badge flag on. The test stores two apps,
 * connects the service, posts a notification with a count of 3 for the chat package, then removes
 * it. The static ranking is assigned before the post, so the map passed in and the shadowed
 * getCurrentRanking both give the same ranking.
 */
package net.calvivik.appswitch.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.service.notification.NotificationListenerService;
import android.service.notification.NotificationListenerService.Ranking;
import android.service.notification.NotificationListenerService.RankingMap;
import android.service.notification.StatusBarNotification;

import net.calvivik.appswitch.realm.AppInstalled;
import net.calvivik.appswitch.realm.AppRepository;
import net.calvivik.appswitch.realm.RealmManager;
import net.calvivik.appswitch.support.QueueRunner;
import net.calvivik.appswitch.support.RealmTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationListenerService;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Badges: a posted notification lights its app's badge, removing it clears the badge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppSwapNotificationListenerServiceTest.RankedListener.class)
public class AppSwapNotificationListenerServiceTest extends RealmTestBase {

    /** The system's ranking, which Robolectric leaves empty: here it lets the given key show a badge. */
    @Implements(NotificationListenerService.class)
    public static class RankedListener extends ShadowNotificationListenerService {
        /**
         * Static so the test can assign it and the shadow instance can read it; getCurrentRanking
         * returns null until a test sets it.
         */
        static RankingMap ranking;

        @Implementation
        protected RankingMap getCurrentRanking() {
            return ranking;
        }
    }

    private static RankingMap badgeable(String key) {
        Ranking ranking = new Ranking();
        // Ranking's fields are not settable through public API, so they are written by reflection:
        // mKey ties this ranking to the posted notification's key and mShowBadge allows the badge.
        ReflectionHelpers.setField(ranking, "mKey", key);
        ReflectionHelpers.setField(ranking, "mShowBadge", true);
        // RankingMap's Ranking-array constructor is not public, so it is called reflectively; the
        // map built here holds just the one ranking.
        return ReflectionHelpers.callConstructor(RankingMap.class,
                ClassParameter.from(Ranking[].class, new Ranking[] {ranking}));
    }

    @Test
    public void postedNotificationLightsTheBadgeAndRemovingItClearsIt() {
        RealmManager.beginTransaction(realm);
        AppRepository.findOrCreateApp(realm, "com.example.chat", "com.example.chat.Main", true, null).setName("Chat");
        AppInstalled stale = AppRepository.findOrCreateApp(realm, "com.example.old", "com.example.old.Main", true, null);
        stale.setBadgeShow(true);
        RealmManager.commitTransaction(realm);

        AppSwapNotificationListenerService service = Robolectric.buildService(AppSwapNotificationListenerService.class).create().get();
        service.onListenerConnected();
        // No notification is active for the old package, so connecting alone is expected to clear
        // the badge set during setup.
        assertFalse(stale.getBadgeShow());

        Notification notification = new Notification.Builder(QueueRunner.app(), "chat")
                .setSmallIcon(android.R.drawable.sym_def_app_icon).setNumber(3).build();
        // The shadow registers the notification as active and returns the key it assigned; the
        // ranking built next must carry that same key.
        String key = shadowOf(service).addActiveNotification("com.example.chat", 1, notification);
        StatusBarNotification sbn = service.getActiveNotifications()[0];
        RankedListener.ranking = badgeable(key);
        service.onNotificationPosted(sbn, RankedListener.ranking);

        // The chat row is looked up after the post; the expected count 3 is the number set on the
        // notification builder.
        AppInstalled chat = QueueRunner.rows(realm, "com.example.chat").get(0);
        assertTrue(chat.getBadgeShow());
        assertEquals(3, chat.getBadgeNumber());

        // Removed: the badge goes out, even while the ranking still holds the key.
        service.onNotificationRemoved(sbn, RankedListener.ranking, NotificationListenerService.REASON_CANCEL);
        assertFalse(chat.getBadgeShow());
    }
}

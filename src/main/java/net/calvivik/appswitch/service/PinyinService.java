/*
 * Recomputes the pinyin search keys of every active app and saves only those that changed. The
 * pinyin data is loaded from Realm first, and each app's key is then built from its alternate
 * name. Each changed entry is written in its own transaction, so one failure does not stop the
 * rest.
 */
package net.calvivik.appswitch.service;

import android.content.Intent;
import android.text.TextUtils;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import net.calvivik.appswitch.realm.AppInstalled;
import net.calvivik.appswitch.realm.AppItem;
import net.calvivik.appswitch.realm.AppRepository;
import net.calvivik.appswitch.realm.RealmManager;
import net.calvivik.appswitch.t9.PinyinMatcher;
import net.calvivik.appswitch.util.ExceptionLogger;

public class PinyinService extends QueuedIntentService {
    private final static String TAG = "PinyinService";

    public PinyinService() {
        super(TAG);
    }

    @Override
    protected final String getTag() {
        return TAG;
    }

    @Override
    protected final String getName() {
        return "Pinyin service";
    }

    @Override
    protected final void doWork(Intent intent) {
        Realm realm = RealmManager.getDefaultRealm(this);

        try {
            // Initialize our pinyin matcher
            PinyinMatcher.loadPinyinData(realm);

            // Ensures the repository singleton is initialized
            AppRepository repository = AppRepository.InstanceHolder.instance;

            // Copies the active apps into a list before any write happens.
            List<AppInstalled> results = new ArrayList<>(AppRepository.findActiveApps(realm));

            for (AppInstalled installed : results) {
                AppItem app = new AppItem(installed);

                // Did the pinyin name change ?
                String oldPinyin = installed.getPinyin();
                String newPinyin = PinyinMatcher.buildPinyinKeys(realm, app.getAlternateName());

                // TextUtils.equals treats two nulls as equal, so only a real change opens a
                // transaction and rewrites the key and string representation.
                if (!TextUtils.equals(oldPinyin, newPinyin)) {
                    try {
                        RealmManager.beginTransaction(realm);

                        installed.setPinyin(newPinyin);
                        app.updateStringRepresentation();

                        RealmManager.commitTransaction(realm);
                    } catch (Exception e) {
                        // A failure cancels only this app's change and is logged; the loop then
                        // continues with the next app.
                        RealmManager.cancelTransaction(realm);

                        ExceptionLogger.log(e);
                    }
                }
            }

        } catch (Exception e) {
            ExceptionLogger.log(e);
        } finally {
            RealmManager.closeRealm(realm);
        }
    }
}

package net.calvivik.appswitch.support;

import io.realm.Realm;

import net.calvivik.appswitch.realm.RealmManager;

import org.junit.After;
import org.junit.Before;

/** For tests of the stored rows: each starts with empty stores and service queue, the default realm open as realm. */
public abstract class RealmTestBase {

    protected Realm realm;

    @Before
    public void openEmptyRealm() {
        QueueRunner.reset();
        realm = RealmManager.getDefaultRealm(QueueRunner.app());
    }

    @After
    public void closeRealm() {
        RealmManager.closeRealm(realm);
    }
}

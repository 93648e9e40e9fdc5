package net.calvivik.appswitch.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import net.calvivik.appswitch.realm.AppInstalled;
import net.calvivik.appswitch.realm.AppItem;
import net.calvivik.appswitch.support.LauncherTestSupport;
import net.calvivik.appswitch.support.QueueRunner;
import net.calvivik.appswitch.support.RealmTestBase;
import net.calvivik.appswitch.t9.PinyinMatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 9 pinyin: PinyinService gives an app named in Chinese its pinyin keys from assets/pinyin/data.json. */
@RunWith(RobolectricTestRunner.class)
public class PinyinServiceTest extends RealmTestBase {

    @Test
    public void chineseNameGetsPinyinThatMatches() throws Exception {
        LauncherTestSupport.install("com.example.chat", "微信");
        QueuedIntentService.schedule(AppLoaderService.class);
        QueueRunner.runAll();

        QueuedIntentService.schedule(PinyinService.class);
        QueueRunner.runAll();

        AppInstalled chat = QueueRunner.rows(realm, "com.example.chat").get(0);
        assertTrue(chat.getPinyin(), chat.getPinyin().contains("wei:微"));
        assertTrue(chat.getPinyin(), chat.getPinyin().contains("xin:信"));
        AppItem item = new AppItem(chat);
        assertTrue(PinyinMatcher.matchPinyin("weixin", item, false));
        assertTrue(PinyinMatcher.matchPinyin("wx", item, true));
        assertFalse(PinyinMatcher.matchPinyin("zhong", item, false));
    }
}

package net.calvivik.appswitch.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.realm.Realm;

import net.calvivik.appswitch.realm.AppInstalled;
import net.calvivik.appswitch.realm.AppItem;
import net.calvivik.appswitch.realm.AppList;
import net.calvivik.appswitch.realm.RealmManager;
import net.calvivik.appswitch.service.PinyinService;
import net.calvivik.appswitch.support.LauncherTestSupport;
import net.calvivik.appswitch.support.QueueRunner;
import net.calvivik.appswitch.t9.PinyinMatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Pinyin: the grid's text search and T9 find an app named in Chinese through its pinyin, the keys
 * PinyinService gives it from assets/pinyin/data.json.
 */
@RunWith(RobolectricTestRunner.class)
public class PinyinSearchTest {

    @Test
    public void chineseNameIsFoundByTextAndT9() throws Exception {
        QueueRunner.reset();
        LauncherTestSupport.install("com.example.cn", "中国");
        LauncherTestSupport.install("com.example.maps", "Maps");
        LauncherTestSupport.install("com.example.chat", "微信");
        LauncherTestSupport.install("com.example.box", "音乐盒");
        QueueRunner.runAll();

        Realm realm = RealmManager.getDefaultRealm(QueueRunner.app());
        AppInstalled chat = QueueRunner.rows(realm, "com.example.chat").get(0);
        assertTrue(chat.getPinyin(), chat.getPinyin().contains("wei:微"));
        assertTrue(chat.getPinyin(), chat.getPinyin().contains("xin:信"));
        AppItem item = new AppItem(chat);
        assertTrue(PinyinMatcher.matchPinyin("weixin", item, false));
        assertTrue(PinyinMatcher.matchPinyin("wx", item, true));
        assertFalse(PinyinMatcher.matchPinyin("zhong", item, false));
        RealmManager.closeRealm(realm);

        AppListAdapter adapter = new AppListAdapter(new AppList.AppListLoader().buildList(), 4);
        adapter.filter(null, "zhongguo", null, false);
        assertEquals(1, adapter.getItemCount());
        assertEquals("com.example.cn", adapter.getFirstApp().packageId);
        assertEquals("中国", adapter.getFirstApp().t9Query);

        adapter.clearFilter(false);
        adapter.t9Enabled = true;
        adapter.filter(null, "94", null, false); // z g: the first letters of zhong guo
        assertEquals(1, adapter.getItemCount());
        assertEquals("com.example.cn", adapter.getFirstApp().packageId);

        // 乐 reads le or yue: each combination is tried, by text and by T9 (y y)
        adapter.clearFilter(false);
        adapter.t9Enabled = false;
        adapter.filter(null, "yinyue", null, false);
        assertEquals(1, adapter.getItemCount());
        assertEquals("音乐", adapter.getFirstApp().t9Query);
        adapter.clearFilter(false);
        adapter.t9Enabled = true;
        adapter.filter(null, "99", null, false); // y y, and w x of wei xin
        assertEquals(2, adapter.getItemCount());
    }
}

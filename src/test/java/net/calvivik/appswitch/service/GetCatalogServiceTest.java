/*
 * Tests that GetCatalogService gives installed apps a category, from a gzipped JSON catalog or
 * from a store page, both served by a local MockWebServer. It also checks that a failed catalog
 * download keeps the categories already stored. setUp starts the server and points the
 * appswitch.catalog.url and appswitch.store.url system properties at it. The server's dispatcher
 * answers by request path. tearDown shuts the server down and puts the earlier property values
 * back. Each test installs apps, runs their queued services, then schedules the catalog service
 * and drains the queue with QueueRunner before reading the stored rows.
 */
package net.calvivik.appswitch.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.squareup.okhttp.mockwebserver.Dispatcher;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import io.realm.Realm;

import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPOutputStream;

import net.calvivik.appswitch.realm.AppCategory;
import net.calvivik.appswitch.realm.AppInstalled;
import net.calvivik.appswitch.realm.AppPackage;
import net.calvivik.appswitch.realm.RealmManager;
import net.calvivik.appswitch.support.LauncherTestSupport;
import net.calvivik.appswitch.support.QueueRunner;
import net.calvivik.appswitch.support.RealmTestBase;

import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Categories: the catalog and the store pages come from a local server. */
@RunWith(RobolectricTestRunner.class)
public class GetCatalogServiceTest extends RealmTestBase {

    /**
     * A new server is built in each setUp, so each test gets its own port and request log.
     */
    private MockWebServer server;
    /** The addresses surefire gives, put back afterwards. */
    private final String catalogUrl = System.getProperty("appswitch.catalog.url");
    private final String storeUrl = System.getProperty("appswitch.store.url");
    /**
     * Starts false; the dispatcher reads it on every request, so setting it midway makes later
     * catalog requests answer 500.
     */
    private boolean catalogFails;

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                // startsWith rather than equals, so the path still matches if the service adds a
                // query string.
                if (path.startsWith("/en.gz")) {
                    if (catalogFails) {
                        return new MockResponse().setResponseCode(500);
                    }
                    // A catalog of one app, com.example.notes in "Productivity"; the test expects
                    // it stored as "productivity".
                    return new MockResponse().setBody(gzip("{\"l\":\"en\",\"v\":\"1\",\"a\":["
                            + "{\"p\":\"com.example.notes\",\"n\":\"Notes\",\"c\":\"Productivity\",\"g\":false}]}"));
                }
                // The store page for com.example.puzzle: its category link GAME_PUZZLE and genre
                // "Puzzle" are expected to become category "game" and subcategory "puzzle". The
                // trailing '&' means the request must carry further query parameters after the id.
                if (path.startsWith("/store?id=com.example.puzzle&")) {
                    return new MockResponse().setBody("<html>\n<a class=\"document-subtitle category\" href=\"/store/apps/category/GAME_PUZZLE\">"
                            + "<span itemprop=\"genre\">Puzzle</span></a>\n</html>\n");
                }
                // Any other path, such as a store page for another package, gets 404.
                return new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        // Set only after start(), because server.url needs the port the server was given when it
        // started.
        System.setProperty("appswitch.catalog.url", server.url("/en.gz").toString());
        System.setProperty("appswitch.store.url", server.url("/store").toString());
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        System.setProperty("appswitch.catalog.url", catalogUrl);
        System.setProperty("appswitch.store.url", storeUrl);
    }

    /**
     * Gzips the text into an okio Buffer for setBody. The stream is closed before toByteArray so
     * the gzip trailer is in the bytes. Checked exceptions are wrapped because dispatch cannot
     * throw them.
     */
    private static Buffer gzip(String text) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            GZIPOutputStream out = new GZIPOutputStream(bytes);
            out.write(text.getBytes("UTF-8"));
            out.close();
            return new Buffer().write(bytes.toByteArray());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The first stored row for the package; it throws if the package has no row.
     */
    private AppInstalled row(String pkg) {
        return QueueRunner.rows(realm, pkg).get(0);
    }

    @Test
    public void catalogAndStorePageGiveCategoriesAndAFailedDownloadKeepsThem() throws Exception {
        LauncherTestSupport.install("com.example.notes", "Notes");
        LauncherTestSupport.install("com.example.puzzle", "Puzzle");
        // Runs the services the installs queued, so the rows exist before the catalog service
        // looks for them.
        QueueRunner.runAll();

        QueuedIntentService.schedule(GetCatalogService.class);
        QueueRunner.runAll();

        assertEquals("productivity", row("com.example.notes").getCategory().getCategory());
        assertEquals("game", row("com.example.puzzle").getCategory().getCategory());
        assertEquals("puzzle", row("com.example.puzzle").getCategory().getSubCategory());
        // A non-zero timestamp under this key is the mark of a catalog that loaded.
        long loadedAt = QueueRunner.app().getSharedPreferences("Categories", Context.MODE_PRIVATE).getLong("payloadLastLoaded1", 0);
        assertNotEquals(0, loadedAt);
        // The first request the server recorded must carry the app's package name in the
        // APPLICATION_ID header.
        assertEquals("net.calvivik.appswitch", server.takeRequest().getHeader("APPLICATION_ID"));

        // Asked again after the state is cleared, with the catalog failing: nothing is lost.
        catalogFails = true;
        // Clears the load state so the next run downloads again instead of skipping.
        GetCatalogService.clearPayloadState(QueueRunner.app());
        QueuedIntentService.schedule(GetCatalogService.class);
        QueueRunner.runAll();

        assertEquals("productivity", row("com.example.notes").getCategory().getCategory());
        assertEquals("game", row("com.example.puzzle").getCategory().getCategory());
        // After the 500 the timestamp stays 0, while the categories above remain.
        assertEquals(0, QueueRunner.app().getSharedPreferences("Categories", Context.MODE_PRIVATE).getLong("payloadLastLoaded1", 0));
        Realm directory = RealmManager.getDirectoryRealm(QueueRunner.app());
        try {
            // The directory realm still holds the catalog's package entry for notes.
            assertTrue(directory.where(AppPackage.class).equalTo("packageId", "com.example.notes").findAll().size() > 0);
        } finally {
            RealmManager.closeRealm(directory);
        }
    }

    @Test
    public void anAppWhoseCategoryHasNoStringOfItsOwnIsLookedUpInTheStore() throws Exception {
        LauncherTestSupport.install("com.example.puzzle", "Puzzle");
        QueueRunner.runAll();
        // a category the catalog does not give (e.g. left from an older one) and that no category_ string names
        RealmManager.beginTransaction(realm);
        AppCategory other = realm.createObject(AppCategory.class);
        other.setCategory("other");
        row("com.example.puzzle").setCategory(other);
        RealmManager.commitTransaction(realm);

        GetCatalogService.clearPayloadState(QueueRunner.app());
        QueuedIntentService.schedule(GetCatalogService.class);
        QueueRunner.runAll();

        // The store page replaced "other" with "game".
        assertEquals("game", row("com.example.puzzle").getCategory().getCategory());
    }
}

/*
 * Downloads a gzip JSON catalogue of app categories to the cache directory, then streams it
 * through a byte-counting wrapper, gunzip and a JSON reader into the directory realm via the app
 * repository, committing every 100 entries. Next, for each active installed app whose category has
 * no matching string resource and which the directory realm does not hold exactly once, it fetches
 * the store page, scrapes genre and game flag, and stores them. Progress goes to one listener in
 * bands: 1 to 2 for setup, 2 to 60 while compressed bytes are read, 61 to 99 while crawling. The
 * fields totalSize, progressListener and statusMessage are shared between load, importTags and the
 * inner stream, so overlapping loads on one instance would mix them.
 */
package net.calvivik.appswitch.network;

import android.content.Context;
import android.util.JsonReader;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import net.calvivik.appswitch.adapter.MenuAdapter;
import net.calvivik.appswitch.app.AppSwapApplication;
import net.calvivik.appswitch.util.ContextUtils;
import net.calvivik.appswitch.util.ExceptionLogger;
import net.calvivik.appswitch.util.SampledTracer;
import net.calvivik.appswitch.realm.AppCategory;
import net.calvivik.appswitch.realm.AppInstalled;
import net.calvivik.appswitch.realm.AppPackage;
import net.calvivik.appswitch.realm.AppRepository;
import net.calvivik.appswitch.realm.RealmManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches and parses app data from network.
 */
public final class AppDataLoader {

    /**
     * One client serves both the catalogue download and every store page request.
     */
    private OkHttpClient httpClient;

    /**
     * Returns the instance created by the holder class; the public constructor still allows
     * separate instances, each with its own state.
     */
    public static AppDataLoader getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Categories already announced in statusMessage; cleared at each load so every category
     * updates the status once per import.
     */
    private HashSet<String> processedTags;

    /**
     * Singleton instance.
     */
    private static final class SingletonHolder {
        /**
         * Created by class initialisation on the first getInstance call.
         */
        static AppDataLoader instance = new AppDataLoader();
    }

    public AppDataLoader() {
        totalSize = 0L;
        httpClient = new OkHttpClient();
        processedTags = new HashSet<>();
    }

    /**
     * Listener for progress callback.
     */
    public static interface ProgressListener {
        /**
         * progress is on a 1 to 99 scale; message can be null when bytes are read before the first
         * category sets statusMessage.
         */
        public void onProgress(long progress, String message);
    }

    /**
     * Length of the compressed downloaded file, set before reading starts; ProgressInputStream
     * divides by it.
     */
    private long totalSize;
    private ProgressListener progressListener;
    /**
     * Last status line, set in importTags and passed with every progress update from
     * ProgressInputStream.
     */
    private String statusMessage;

    /**
     * Downloads the tag data, stores it in the database and crawls the remaining installed apps.
     *
     * @param progressListener Callback to inform all listeners about progress.
     * @return false if no network is available
     */
    public boolean load(Context context, ProgressListener progressListener) throws IOException, JSONException {
        this.progressListener = progressListener;

        // The default realm is read for installed apps and handed to the repository; the directory
        // realm receives the deletes and all writes.
        Realm realm = RealmManager.getDefaultRealm(context);
        Realm backgroundRealm = RealmManager.getDirectoryRealm(context);
        // Declared outside the try so the finally block can close it when processing throws
        // midway.
        FileInputStream fis = null;
        try {
            if (this.progressListener != null)
                this.progressListener.onProgress(1, "Getting data...");

            // Tracer name uses the language code, e.g. "tags.en.gz"; each mark records the end of
            // a phase.
            SampledTracer performanceTracer = SampledTracer.create("tags." + Locale.getDefault().getLanguage() + ".gz");

            // Without network it returns false before touching the file or the database; the
            // finally block still closes both realms.
            if (ContextUtils.isNetworkAvailable(context)) {
                // get data and store in file
                Request request = new Request.Builder()
                        .url(System.getProperty("appswitch.catalog.url", "https://storage.googleapis.com/app-swap-data/en.gz"))
                        .header("APPLICATION_ID", "net.calvivik.appswitch")
                        .header("VERSION_NAME", "1.2.0.610")
                        .header("BUILD_TYPE", "release")
                        .header("VERSION_CODE", "6100000")
                        .build();

                performanceTracer.mark("prepare");

                // execute is synchronous, so load has to run off the Android main thread.
                Response response = httpClient.newCall(request).execute();

                performanceTracer.mark("execute");

                // Cache file is named by language, e.g. cacheDir/en.gz on an English device,
                // although the default URL is the same for all locales.
                File file = new File(context.getCacheDir() + "/" + Locale.getDefault().getLanguage() + ".gz");

                InputStream in = response.body().byteStream();
                if (!file.exists()) {
                    file.createNewFile();
                }
                // out is closed in finally so a failed copy does not leave the file descriptor
                // open.
                OutputStream out = null;
                try {
                    out = new FileOutputStream(file);
                    ContextUtils.copyStream(in, out);
                } finally {
                    if (out != null) {
                        out.close();
                    }
                }

                // Example: a 1000-byte file with 500 bytes read reports 2 + 0.5 × 58 = 31.
                totalSize = file.length();

                performanceTracer.mark("download");

                // open file, analyze and store in db
                fis = new FileInputStream(file);
                // Chain order: file bytes, byte counting, gunzip, then characters in the platform
                // default charset; counting compressed bytes keeps it on the same scale as
                // totalSize.
                InputStreamReader isr = new InputStreamReader(new GZIPInputStream(new ProgressInputStream(fis)));

                if (this.progressListener != null)
                    this.progressListener.onProgress(2, "Processing apps");

                // start with empty DB, once the download has given a readable file, so a failed
                // download leaves the data as it was
                RealmManager.beginTransaction(backgroundRealm);
                // The wipe is committed on its own, so an import that fails later leaves the
                // tables only partly refilled.
                backgroundRealm.delete(AppPackage.class);
                backgroundRealm.delete(AppCategory.class);
                RealmManager.commitTransaction(backgroundRealm);

                // process
                processedTags.clear();
                JsonReader reader = new JsonReader(isr);
                // Fills the directory realm in batches; see importTags for the commit rules.
                importTags(realm, backgroundRealm, reader);

                performanceTracer.mark("process");

                if (this.progressListener != null)
                    this.progressListener.onProgress(60, "Finalizing...");

                // crawl
                crawlInstalledApps(realm, backgroundRealm, this.progressListener);
                performanceTracer.mark("crawl");

                // close file
                fis.close();

                // The processed download is moved to cacheDir/.tmp, replacing any earlier one, so
                // each load downloads to the language-named file afresh.
                File newFile = new File(context.getCacheDir() + "/.tmp");
                if (newFile.exists())
                    newFile.delete();
                file.renameTo(newFile);

                // done
                performanceTracer.mark("cleanup");
            } else return false;
        } finally {
            // close realm
            RealmManager.closeRealm(realm);
            // Both realms are closed on every path, including exceptions and the no-network
            // return.
            RealmManager.closeRealm(backgroundRealm);
            // On the success path fis was already closed; a second FileInputStream close has no
            // effect.
            if (fis != null)
                fis.close();
        }

        // Also reached when some packages failed to crawl, since those errors are logged and
        // swallowed.
        return true;
    }

    /**
     * Builds a JSON object with locale "l" and app array "a", appending one entry per crawled app,
     * and crawls each app that lacks a usable category.
     */
    private void crawlInstalledApps(Realm realm, Realm backgroundRealm, ProgressListener progressListener) throws UnsupportedEncodingException, JSONException {
        JSONObject data = new JSONObject();
        JSONArray apps = new JSONArray();
        // Country then language, e.g. "US_en"; URL encoding leaves such a code unchanged.
        data.put("l", URLEncoder.encode(java.util.Locale.getDefault().getCountry() + "_" + java.util.Locale.getDefault().getLanguage(), "UTF-8"));
        data.put("a", apps);

        int received = 0;
        int processed = 0;

        // find apps
        AppRepository appRepository = AppRepository.InstanceHolder.instance;
        RealmResults<AppInstalled> all = appRepository.findActiveApps(realm);
        // A fixed list, so its size stays constant for the progress formula while crawling writes
        // to the databases.
        ArrayList<AppInstalled> toProcess = new ArrayList<>(all);
        for (AppInstalled app : toProcess) {

            processed++;
            // Maps processed/total onto 61 to 99: with 50 apps and 25 processed, 100/50 × 25 = 50,
            // /100 × 38 = 19, giving 80; the last app gives 99.
            if (progressListener != null)
                progressListener.onProgress(61 + (int) (((100f / (float) toProcess.size() * processed) / 100f * 38f)), "Finalizing...");

            // crawl only apps without a usable category
            if (app.getCategory() == null || AppSwapApplication.getContext().getResources().getIdentifier("category_" + app.getCategory().getCategory().trim().toLowerCase().replace("&", "and").replace(" ", "_"), "string", AppSwapApplication.getContext().getPackageName()) == 0) {

                // The test above turns e.g. "Health & Fitness" into category_health_and_fitness;
                // identifier 0 means no such string, so unrecognised categories are crawled too.
                String packageId = app.getPackageId();
                // Zero rows or duplicate rows for this package id both trigger a crawl.
                if (backgroundRealm.where(AppPackage.class).equalTo("packageId", packageId).findAll().size() != 1) { // app if not already known
                    // Catching Throwable keeps one failing page, from network, parsing or the
                    // database, from stopping the remaining apps.
                    try {
                        boolean update = crawlPackage(realm, backgroundRealm, app, apps);
                        if (update) received++;
                    } catch (Throwable e) {
                        ExceptionLogger.log(e);
                    }
                }
            }
        }
    }

    /**
     * Without DOTALL the genre span must sit within one of the joined lines.
     */
    public static final Pattern genrePattern = Pattern.compile("<span itemprop=\"genre\">(.*?)</span>");
    /**
     * Matches a link to a GAME_ subcategory, which marks the app as a game.
     */
    public static final Pattern gameCategoryPattern = Pattern.compile("<a class=\"document-subtitle category\" href=\"/store/apps/category/GAME_");

    /**
     * Fetches the store page for the app, scans it line by line for genre and game link, and
     * returns true only when a genre was found and stored.
     */
    private boolean crawlPackage(Realm realm, Realm backgroundRealm, AppInstalled app, JSONArray data) throws IOException, JSONException {

        // crawl cat
        Request crawlRequest = new Request.Builder()
                .url(System.getProperty("appswitch.store.url", "https://play.google.com/store/apps/details") + "?id=" + URLEncoder.encode(app.getPackageId(), "UTF-8") + "&hl=en_US")
                .header("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_10_1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2227.1 Safari/537.36")
                .build();
        // Synchronous call; the response body is read in full below.
        Response crawlResponse = httpClient.newCall(crawlRequest).execute();

        BufferedReader content = new BufferedReader(crawlResponse.body().charStream());
        String line;
        String category = null;
        boolean isGame = false;
        // Reads to the end of the page even after both values are found.
        while ((line = content.readLine()) != null) {
            if (category == null && line.contains("itemprop=\"genre\"")) {
                // The genre is taken only once; the next two lines are appended because the markup
                // can span lines, and at end of stream the appended text is the word null, which
                // matches neither pattern.
                line += "\n" + content.readLine() + "\n" + content.readLine();
                Matcher matcher = genrePattern.matcher(line);
                if (!isGame) isGame = gameCategoryPattern.matcher(line).find();
                if (matcher.find()) {
                    // URL-decodes then unescapes the entity, e.g. "Health &amp; Fitness" becomes
                    // "Health & Fitness"; URLDecoder also turns a plus sign into a space.
                    category = URLDecoder.decode(matcher.group(1), "UTF-8").replace("&amp;", "&");
                }
            }

            // Second chance for the game flag when the genre block held no GAME_ link; the line
            // may already carry lines appended above.
            if (!isGame && line.contains("class=\"document-subtitle category\"")) {
                line += "\n" + content.readLine() + "\n" + content.readLine();
                isGame = gameCategoryPattern.matcher(line).find();
            }
        }
        content.close();

        boolean received = false;
        // With no genre nothing is written and false is returned.
        if (category != null) {
            JSONObject appData = new JSONObject();
            appData.put("p", app.getPackageId());
            appData.put("n", app.getName());
            appData.put("c", category);
            appData.put("g", isGame);

            data.put(appData);

            // One-entry transaction; on a RuntimeException it is cancelled and rethrown, then
            // caught and logged by crawlInstalledApps.
            RealmManager.beginTransaction(backgroundRealm);
            try {
                AppRepository appRepository = AppRepository.InstanceHolder.instance;
                appRepository.updateCategory(realm, backgroundRealm, app.getPackageId(), category, isGame);

                RealmManager.commitTransaction(backgroundRealm);
                received = true;
            } catch (RuntimeException e) {
                RealmManager.cancelTransaction(backgroundRealm);
                throw e;
            }
        }
        return received;
    }

    /**
     * Actual import of app data to database. Parses JSON input and stores data in db.
     *
     * @param originRealm The default realm, passed on to the repository
     * @param realm       The realm the data is written to
     * @param reader      The reader to read the data from (and parse JSON)
     */
    private void importTags(Realm originRealm, Realm realm, JsonReader reader) throws IOException {
        SampledTracer performanceTracer = SampledTracer.create("Tags");

        // A transaction opens lazily on the first entry after each commit and commits every 100
        // entries; the finally block commits the rest, so 250 entries commit at 100, 200 and 50 in
        // finally.
        final int commitEvery = 100;
        int lap = 0;
        boolean dbStart = false;
        try {
            // Expected shape: an object whose first two fields are strings and third is an array
            // of objects holding packageId, name, category strings and a game boolean; names are
            // skipped unchecked, so field order in the file matters.
            reader.beginObject();
            reader.nextName();
            String l = reader.nextString();

            reader.nextName();
            String v = reader.nextString();

            reader.nextName();
            reader.beginArray();
            while (reader.hasNext()) {
                reader.beginObject();
                reader.nextName();
                String packageId = reader.nextString();

                reader.nextName();
                String name = reader.nextString();

                reader.nextName();
                // Unescaped so it compares equal to scraped genres.
                String category = reader.nextString().replace("&amp;", "&");
                if (!processedTags.contains(category)) {
                    // For a new category the message is "Processing " plus its lowercased
                    // translation plus "...".
                    statusMessage = "Processing " + MenuAdapter.translate(category).toLowerCase() + "...";
                    processedTags.add(category);
                }

                reader.nextName();
                boolean isGame = reader.nextBoolean();

                lap++;

                if (dbStart == false) {
                    RealmManager.beginTransaction(realm);
                    dbStart = true;
                }
                try {
                    AppRepository appRepository = AppRepository.InstanceHolder.instance;
                    appRepository.updateCategory(originRealm, realm, packageId, category, isGame);

                    if (lap % commitEvery == 0) {
                        RealmManager.commitTransaction(realm);
                        dbStart = false;
                    }
                } catch (RuntimeException e) {
                    // After cancelling, dbStart stays true, so the finally block tries a commit
                    // that its empty catch absorbs.
                    RealmManager.cancelTransaction(realm);
                    throw e;
                }
                reader.endObject();
            }
            reader.endArray();
            reader.endObject();
            performanceTracer.beginStep("filldb");

            AppSwapApplication.getContext();

            performanceTracer.report();
        } finally {
            // Also runs when the JSON is malformed mid-batch, committing the entries read so far.
            if (dbStart) {
                try {
                    RealmManager.commitTransaction(realm);
                } catch (Exception e) {
                    // no transaction left to commit
                }
            }
        }
    }

    /**
     * Inner class so it can read the loader's totalSize, progressListener and statusMessage; maps
     * compressed bytes read onto startPercent..endPercent.
     */
    private final class ProgressInputStream extends FilterInputStream {
        private long bytesRead = 0;
        private int startPercent = 2, endPercent = 60;

        public ProgressInputStream(InputStream inputStream) {
            super(inputStream);
        }

        @Override
        public final int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
            // Only this read form is counted; GZIPInputStream fills its buffer through it, while
            // single-byte read() is not counted.
            int read = super.read(buffer, byteOffset, byteCount);
            // Clamping ignores the -1 returned at end of stream.
            bytesRead += Math.max(read, 0);

            if (progressListener != null) {
                // A progress update is sent on every read, even when the whole percent has not
                // changed.
                float currentProgress = ((100f / (float) totalSize * bytesRead) / 100f * (endPercent - startPercent));
                progressListener.onProgress((int) (startPercent + currentProgress), statusMessage);
            }
            return read;
        }
    }
}

/*
 * Checks that per-app settings survive an uninstall and reinstall, and that the backup agent
 * carries the saved file out and back. AppSwapBackupService writes the settings to "saved_realm"
 * in the files directory. On a package-added load those settings are applied to the new row. The
 * agent backs that file up through FileBackupHelper, which the nested shadow replaces with plain
 * Java file reads and writes so the round trip can run here.
 */
package net.calvivik.appswitch.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.backup.BackupDataInputStream;
import android.app.backup.BackupDataOutput;
import android.app.backup.FileBackupHelper;
import android.content.Intent;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import net.calvivik.appswitch.realm.AppInstalled;
import net.calvivik.appswitch.realm.RealmManager;
import net.calvivik.appswitch.support.LauncherTestSupport;
import net.calvivik.appswitch.support.QueueRunner;
import net.calvivik.appswitch.support.RealmTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.BackupAgentController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;
import org.robolectric.util.ReflectionHelpers;

/** Backup: the user's settings survive a reinstall, and the backup agent carries the file. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppSwapBackupServiceTest.JavaFileBackupHelper.class)
public class AppSwapBackupServiceTest extends RealmTestBase {

    /** Robolectric runs none of the platform's native file backup code: this does its work in Java. */
    @Implements(FileBackupHelper.class)
    public static class JavaFileBackupHelper {
        /**
         * Gives the shadow the helper instance, whose private file directory and file names are
         * read by reflection.
         */
        @RealObject
        private FileBackupHelper real;

        @Implementation
        protected void performBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) throws IOException {
            // Writes each listed file as one entity keyed by its name and sized by its full
            // length; the old and new state descriptors are not used.
            File filesDir = ReflectionHelpers.getField(real, "mFilesDir");
            for (String name : (String[]) ReflectionHelpers.getField(real, "mFiles")) {
                byte[] bytes = Files.readAllBytes(new File(filesDir, name).toPath());
                data.writeEntityHeader(name, bytes.length);
                data.writeEntityData(bytes, bytes.length);
            }
        }

        @Implementation
        protected void restoreEntity(BackupDataInputStream data) throws IOException {
            File filesDir = ReflectionHelpers.getField(real, "mFilesDir");
            byte[] bytes = new byte[data.size()];
            int read = 0;
            // A single read may return fewer bytes than asked for, so this loops until the
            // entity's whole declared size is filled.
            while (read < bytes.length) {
                read += data.read(bytes, read, bytes.length - read);
            }
            // The entity key is used as the file name in the helper's directory, so a restore
            // overwrites the file of that name.
            Files.write(new File(filesDir, data.getKey()).toPath(), bytes);
        }
    }

    private static final String PKG = "com.example.notes";
    @Test
    public void settingsAreSavedAndGivenBackToTheReinstalledApp() throws Exception {
        LauncherTestSupport.install(PKG, "Notes");
        QueueRunner.runAll();
        RealmManager.beginTransaction(realm);
        // Hidden flag, tags and alternate name are the settings expected back after reinstalling.
        AppInstalled notes = QueueRunner.rows(realm, PKG).get(0);
        notes.setHidden(true);
        notes.setTags("work");
        notes.setAlternateName("My notes");
        RealmManager.commitTransaction(realm);

        // The backup service is run directly rather than through the queue.
        QueueRunner.run(AppSwapBackupService.class, new Intent(QueueRunner.app(), AppSwapBackupService.class));
        File saved = new File(QueueRunner.app().getFilesDir(), "saved_realm");
        // Backups are keyed by package, a slash and the activity name, here
        // "com.example.notes/com.example.notes.Main".
        assertTrue(AppSwapBackupService.readBackups(QueueRunner.app()).containsKey(PKG + "/" + PKG + ".Main"));

        // Uninstall, then install again: the new row takes the saved settings.
        shadowOf(QueueRunner.app().getPackageManager()).removePackage(PKG);
        // The load runs with the removed action and package URI, so only this package's row is
        // dropped.
        QueuedIntentService.schedule(AppLoaderService.class, Intent.ACTION_PACKAGE_REMOVED, "package:" + PKG, false);
        QueueRunner.runAll();
        assertEquals(0, QueueRunner.rows(realm, PKG).size());
        LauncherTestSupport.install(PKG, "Notes");
        // The added action makes the loader create the row anew and apply the saved settings to
        // it.
        QueuedIntentService.schedule(AppLoaderService.class, Intent.ACTION_PACKAGE_ADDED, "package:" + PKG, false);
        QueueRunner.runAll();
        AppInstalled again = QueueRunner.rows(realm, PKG).get(0);
        assertTrue(again.isHidden());
        assertEquals("work", again.getTags());
        assertEquals("My notes", again.getAlternateName());

        // The agent backs the file up and restores it.
        byte[] content = Files.readAllBytes(saved.toPath());
        AppSwapBackupAgent agent = BackupAgentController.of(new AppSwapBackupAgent()).create().get();
        // onBackup needs a writable descriptor for its new state, so an empty cache file is opened
        // read-write.
        File state = new File(QueueRunner.app().getCacheDir(), "state");
        state.createNewFile();
        ParcelFileDescriptor newState = ParcelFileDescriptor.open(state, ParcelFileDescriptor.MODE_READ_WRITE);
        BackupDataOutput output = BackupDataOutputFactory.newInstance();
        agent.onBackup(null, output, newState);
        boolean backedUp = false;
        for (BackupDataEntity entity : shadowOf(output).getEntities()) {
            // The key is the agent's helper prefix, a colon and the file name; |= keeps the flag
            // set once any entity matches.
            backedUp |= entity.key().equals("AppSwapBackupAgent.saved_realm:saved_realm");
        }
        assertTrue(backedUp);
        // The file is deleted so only the restore can bring it back.
        saved.delete();
        assertFalse(saved.exists());
        // The restore replays the same key and bytes with app version 1 and must recreate the file
        // byte for byte.
        agent.onRestore(BackupDataInputBuilder.newBuilder()
                .addEntity(BackupDataEntity.create("AppSwapBackupAgent.saved_realm:saved_realm", content))
                .build(), 1, newState);
        assertArrayEquals(content, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void aMissingOrBrokenFileGivesNoSettings() throws Exception {
        // With no saved file, and then with content that cannot be parsed, readBackups returns an
        // empty map rather than failing.
        assertTrue(AppSwapBackupService.readBackups(QueueRunner.app()).isEmpty());
        Files.write(new File(QueueRunner.app().getFilesDir(), "saved_realm").toPath(), "{broken".getBytes("UTF-8"));
        assertTrue(AppSwapBackupService.readBackups(QueueRunner.app()).isEmpty());
    }
}

package net.calvivik.appswitch.adapter.support;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.res.AssetManager;
import android.content.res.Resources;

import java.io.File;

import net.calvivik.appswitch.support.LauncherTestSupport;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** The icon pack installed in Robolectric's package manager for the adapter tests. */
public final class TestApps {

    public static final String ICON_PACK = "com.example.iconpack";

    private TestApps() {
    }

    /**
     * The icon pack of src/test/iconpack (appfilter: a red icon for com.example.alpha/.Main, a blue
     * iconback, clear mask and upon, scale 0.5; a shader swapping red and green), built with aapt
     * and installed with a launcher activity as packs have; the package manager serves its resources.
     */
    public static void installIconPack() throws Exception {
        File apk = new File("target/iconpack.apk");
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", "src/test/iconpack/AndroidManifest.xml",
                "-S", "src/test/iconpack/res", "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-F", apk.getPath()).inheritIO().start();
        assertEquals(0, aapt.waitFor());
        LauncherTestSupport.install(ICON_PACK, "Test Icons");
        Application app = RuntimeEnvironment.getApplication();
        AssetManager assets = AssetManager.class.getDeclaredConstructor().newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getAbsolutePath());
        Resources base = app.getResources();
        ShadowPackageManager.resources.put(ICON_PACK, new Resources(assets, base.getDisplayMetrics(), base.getConfiguration()));
    }
}

package net.calvivik.appswitch.support;

import android.content.ComponentName;
import android.content.pm.LauncherApps;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.UserHandle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLauncherApps;

/**
 * LauncherApps that records the activity it is asked to start (Robolectric's has no system launcher
 * service behind startMainActivity). Use with @Config(shadows = RecordingLauncherApps.class).
 */
@Implements(LauncherApps.class)
public class RecordingLauncherApps extends ShadowLauncherApps {
    public static ComponentName lastStarted;

    @Implementation
    protected void startMainActivity(ComponentName component, UserHandle user, Rect sourceBounds, Bundle opts) {
        lastStarted = component;
    }
}

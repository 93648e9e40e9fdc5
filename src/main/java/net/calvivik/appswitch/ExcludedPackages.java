/*
 * Holds a set of package names, plus one package/activity component string, filled once when the
 * class is first loaded and open to changes by any caller.
 */
package net.calvivik.appswitch;

import java.util.HashSet;
import java.util.Set;

public final class ExcludedPackages {

    public static final Set<String> excludedPackages = new HashSet<>();

    static {
        excludedPackages.add("com.google.android.launcher");
        excludedPackages.add("com.android.systemui");
        excludedPackages.add("com.google.android.googlequicksearchbox/com.google.android.googlequicksearchbox.VoiceSearchActivity");
        excludedPackages.add("net.calvivik.appswitch");
    }
}

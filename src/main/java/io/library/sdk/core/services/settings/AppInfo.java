/*
 * Immutable value holding twelve descriptive fields for one installed application, filled only by
 * the constructor and read through public final fields.
 */
package io.library.sdk.core.services.settings;

public final class AppInfo {
    public final String abi;
    public final String checksum;
    public final String dataDir;
    public final String hash;
    public final String installer;
    public final String label;
    public final String nativeLibDir;
    public final String packageName;
    public final int sdkLevel;
    public final String signature;
    public final String sourceDir;
    public final String versionName;

    /**
     * Parameter order differs from field order: packageName, versionName, installer, label,
     * sourceDir, dataDir, nativeLibDir, signature, hash, checksum, sdkLevel, abi. Most are
     * Strings, so a swapped pair still compiles. Values are stored as given, nulls included.
     */
    public AppInfo(String packageName, String versionName, String installer, String label, String sourceDir, String dataDir, String nativeLibDir, String signature, String hash, String checksum, int sdkLevel, String abi) {
        this.packageName = packageName;
        this.versionName = versionName;
        this.installer = installer;
        this.label = label;
        this.sourceDir = sourceDir;
        this.dataDir = dataDir;
        this.nativeLibDir = nativeLibDir;
        this.signature = signature;
        this.hash = hash;
        this.checksum = checksum;
        this.sdkLevel = sdkLevel;
        this.abi = abi;
    }
}

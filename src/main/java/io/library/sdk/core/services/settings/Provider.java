/*
 * Source of Snapshot values, either for a given FetchRequest or a default one.
 */
package io.library.sdk.core.services.settings;

public interface Provider {
    Snapshot fetch(FetchRequest request);

    Snapshot fetchDefault();
}

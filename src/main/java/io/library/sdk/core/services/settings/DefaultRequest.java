/*
 * BaseRequest variant that forwards every constructor argument unchanged and fixes the tracker
 * configuration to TrackerConfig.DEFAULT, so callers cannot pick another one.
 */
package io.library.sdk.core.services.settings;

import io.library.sdk.core.AppContext;
import io.library.sdk.core.services.network.Tracker;
import io.library.sdk.core.services.network.TrackerConfig;

public final class DefaultRequest extends BaseRequest {
    public DefaultRequest(AppContext context, String buildInstanceIdentifier, String settingsUrl, Tracker trackerManager) {
        super(context, buildInstanceIdentifier, settingsUrl, trackerManager, TrackerConfig.DEFAULT);
    }
}

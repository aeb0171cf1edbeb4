// STAND-IN for the ad service (not part of this project): shows no ads, fetches nothing. See README.
package com.evretec.percussion.sounds;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service, which is not part of this project: it shows no ads and fetches
 * nothing. The screen calls it where the real service would fill the ad layout.
 */
final class AdManager {

    private AdManager() {
    }

    /**
     * Leaves the ad layout empty.
     */
    static void loadInto(Activity activity, LinearLayout layout) {
    }

    /**
     * There is no ad to refresh.
     */
    static void refresh() {
    }
}

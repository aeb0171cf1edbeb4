/*
 * Base for the app's screens: onCreate runs the platform setup, then the subclass's
 * setContentView, then shapes the action bar from two of the subclass's answers, isToolbarEnabled
 * and isParentReachable. The other abstract methods are questions each screen must answer for code
 * elsewhere, and onCreateOptionsMenu and onDelayedAdLoad are hooks a screen may override.
 */
package com.evretec.percussion.sounds;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. It sets the subclass's layout before the subclass's own onCreate code
 * looks up its views, and sets up the action bar from the subclass's answers.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether the screen may navigate up to a parent.
     */
    static class ParentChecker {

        /**
         * True only when the manifest declares a parent activity for this screen, whatever the
         * navigation style.
         */
        boolean isAllowed(Activity activity, String navigationStyle) {
            // The navigation style is not consulted; only the manifest entry counts.
            return NavUtils.getParentActivityName(activity) != null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called right after super.onCreate, so the layout is in place before any of the
        // subclass's own onCreate lines run.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar gives null when the theme has no action bar; then neither the up
        // arrow nor hiding applies.
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // The up arrow shows only when the subclass reports a reachable parent.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    /**
     * Sets the screen's layout. Called from onCreate before anything else of the subclass runs.
     */
    protected abstract void setContentView();

    protected void setToolbarTitle(int titleResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Without an action bar the title is silently dropped.
            actionBar.setTitle(titleResId);
        }
    }

    /**
     * Lets the subclass finish building the options menu it inflated. True shows the menu.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
        // The default ignores the inflater and addDefaultItems and returns the platform's answer
        // for the bare menu.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called when a later ad load is due.
     */
    public void onDelayedAdLoad() {
    }

    protected abstract void onToolbarSwatchReady(int primaryColor, int secondaryColor);

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isParentReachable();

    /**
     * False hides the action bar in onCreate, and isParentReachable is then never asked.
     */
    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean getHandleCustomWindowColor();
}

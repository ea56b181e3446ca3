/*
 * Gives every screen one start-up order. onCreate lets the subclass set its layout, then looks up
 * R.id.toolbar. Only when the subclass enables the toolbar and the layout has one does it become
 * the action bar, with the Up arrow shown when the parent is reachable. onPostCreate then reports
 * a plain white swatch to the subclass. Menu handling answers the settings item and Up, and Up
 * opens the first parent class name, so getParentClassNamesArray must return at least one name
 * whenever isParentReachable is true.
 */
package com.ralneto.laguqosidahmodernoffline;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the subclass's layout and toolbar, the Up arrow to the parent
 * screen, and the options-menu item that opens the settings.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /** The class names of the parent screens; the first is where Up goes. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Called once the subclass's onCreate is done; Color.WHITE means no colour. */
    protected abstract void onToolbarSwatchReady(int color, int accentColor);

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before findViewById, or there would be no layout in which to find the toolbar.
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
            // getSupportActionBar is not null here because setSupportActionBar has just installed
            // the toolbar.
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after the subclass's onCreate has finished, so its views already exist when it
        // reacts to the swatch.
        onToolbarSwatchReady(Color.WHITE, Color.WHITE);
    }

    protected void setToolbarTitle(int resId) {
        // Falls back to the activity title when no toolbar was installed, for example when
        // isToolbarEnabled is false or the layout has no R.id.toolbar.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    /** Adds the settings item to the subclass's menu. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
        // CATEGORY_SECONDARY sorts the settings item after items added with no category, so it
        // lands below the subclass's own entries.
        menu.add(Menu.NONE, R.id.preferences, Menu.CATEGORY_SECONDARY, R.string.options_menu_preferences);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.preferences) {
            startActivity(new Intent(this, PodcastPreferences.class));
            return true;
        }
        // Up is handled here only when the parent is reachable; otherwise the home press falls
        // through to the framework.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent parent = new Intent().setClassName(this, getParentClassNamesArray()[0]);
            // CLEAR_TOP with SINGLE_TOP goes back to an existing parent instance in the task and
            // closes the screens above it, instead of stacking a new copy; finish() then removes
            // this screen in case it was not among them.
            startActivity(parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Tells whether a screen's parent exists in this app, so Up can go there. */
    public static class ParentResolver {
        public boolean isReachable(Activity activity, String themeName) {
            // The cast requires an AndromoActivity; any other Activity throws ClassCastException.
            String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            // With no parent names there is no Up target.
            if (parents.length == 0) {
                return false;
            }
            Intent parent = new Intent().setClassName(activity, parents[0]);
            // resolveActivity gives null when no activity with that class name is declared, so Up
            // is reported as unreachable instead of startActivity failing with
            // ActivityNotFoundException.
            return parent.resolveActivity(activity.getPackageManager()) != null;
        }
    }
}

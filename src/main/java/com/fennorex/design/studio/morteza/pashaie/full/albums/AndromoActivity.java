/*
 * Base for the album screens. Subclasses supply the layout, the toolbar switch and the parent
 * class names, and this class makes the toolbar the action bar, shows Up when a parent is
 * reachable, and on Up opens that parent through the interstitial helper before finishing.
 * onCreate calls the subclass's setContentView before looking up R.id.toolbar, so the layout is in
 * place first. onPostCreate then hands the toolbar's colour to onToolbarSwatchReady. The parent is
 * found by loading each listed class name and keeping the first one that is an Activity.
 */
package com.fennorex.design.studio.morteza.pashaie.full.albums;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The album screens' base: the layout hook, the toolbar as action bar, and Up to the parent screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * Set only in onCreate, when the toolbar is enabled and the layout has one. Otherwise it stays
     * null and onPostCreate skips the swatch callback.
     */
    private Toolbar toolbar;

    /**
     * Tells whether a parent screen can be reached. The result does not depend on the navigation
     * style: the app has one.
     */
    public static class ParentChecker {
        public boolean isReachable(AndromoActivity activity, String navigationStyle) {
            return parentClass(activity) != null;
        }

        /**
         * Walks the names in order and returns the first that loads and extends Activity. A name
         * that fails to load is skipped, and so is a class that is not an activity. For example,
         * names {a missing class, a View subclass, an activity} give the third. A null array, or
         * no match, gives null.
         */
        static Class<?> parentClass(AndromoActivity activity) {
            String[] names = activity.getParentClassNamesArray();
            if (names != null) {
                for (String name : names) {
                    try {
                        Class<?> parent = Class.forName(name);
                        if (android.app.Activity.class.isAssignableFrom(parent)) {
                            return parent;
                        }
                    } catch (ClassNotFoundException e) {
                        // Not this one.
                    }
                }
            }
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the toolbar lookup, because findViewById searches the layout this call
        // installs.
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                // The action bar is not null here, because setSupportActionBar was just called
                // with a toolbar.
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (toolbar != null) {
            Drawable background = toolbar.getBackground();
            // A background that is not a ColorDrawable passes -1 as the colour. The text colour is
            // -1 in every case.
            onToolbarSwatchReady(background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1, -1);
        }
    }

    protected abstract void setContentView();

    protected void setToolbarTitle(int titleResId) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(titleResId);
        } else {
            setTitle(titleResId);
        }
    }

    /**
     * The app has no items common to all screens, so only the screen's own are shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            final Class<?> parent = ParentChecker.parentClass(this);
            // Navigation runs inside the interstitial helper's runnable, so it happens when the
            // helper runs it, not necessarily at once.
            new AdHelper().show(this, new Runnable() {
                @Override
                public void run() {
                    // CLEAR_TOP together with SINGLE_TOP brings back an existing parent instance
                    // instead of stacking a new one, and finish removes this screen.
                    startActivity(new Intent(AndromoActivity.this, parent)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                    finish();
                }
            });
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract void onToolbarSwatchReady(int swatchColor, int swatchTextColor);

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();
}

package com.veltetro.masterankolibri;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toolbar;

/**
 * Base of the app's pages: sets the page's layout and toolbar, and navigates between the pages.
 */
public abstract class AndromoActivity extends Activity {
    /** Menu group of the entries that open the other pages. */
    private static final int NAVIGATION_GROUP = 1000;

    /** Decides parent navigation from the pages listed in the app's resources. */
    static class NavigationHelper {
        /**
         * Returns true if the activity is a page with a parent page, the first of the app's pages.
         *
         * @param activity the page
         * @param navigationStyle navigation style of the app
         * @return true if the parent page can be reached
         */
        boolean canReachParent(final Activity activity, final String navigationStyle) {
            // Only pages built on this base class can list the app's pages, so any other activity
            // never has a parent.
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            // A parent exists only when the app has at least two pages and this page is not the
            // first one, which acts as the parent. Example: with pages {A, B}, B has a parent and
            // A has none.
            final String[] pages = ((AndromoActivity) activity).getParentClassNamesArray();
            return pages.length > 1 && !pages[0].equals(activity.getClass().getName());
        }
    }

    private Toolbar toolbar;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Without a toolbar in the layout, or when the page turns it off, the framework action bar
        // is left as it is and no Up arrow is set.
        if (toolbar != null && isToolbarEnabled()) {
            setActionBar(toolbar);
            final ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                // Up is shown only when isParentReachable agrees, so the arrow and the home
                // handling in onOptionsItemSelected stay consistent.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    /** Reports the toolbar's colors once the page is built. */
    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // This is the same condition as in onCreate, so colors are applied only to a toolbar that
        // was installed as the action bar.
        if (toolbar != null && isToolbarEnabled()) {
            final int primaryColor = ThemeUtil.getAttrColor(this, R.attr.colorPrimary);
            final int textColor = ThemeUtil.getContrastColor(primaryColor);
            toolbar.setBackgroundColor(primaryColor);
            toolbar.setTitleTextColor(textColor);
            // The page receives the colors that were actually applied, so it can match its own
            // views to the toolbar.
            onToolbarSwatchReady(primaryColor, textColor);
        }
    }

    protected void setToolbarTitle(final int resId) {
        setTitle(resId);
    }

    /**
     * Adds an entry for each other page of the app, then lets the framework show the menu.
     *
     * @param inflater menu inflater
     * @param menu options menu
     * @param detailMenu true for a detail page, which lists no other pages
     * @return true for the menu to be displayed
     */
    protected boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu, final boolean detailMenu) {
        if (!detailMenu) {
            final String[] pages = getParentClassNamesArray();
            // The item id is Menu.FIRST plus the page's index in the array, so a click can be
            // mapped back to the class name. The current page is skipped, but its index is still
            // used up.
            for (int i = 0; i < pages.length; i++) {
                if (!pages[i].equals(getClass().getName())) {
                    menu.add(NAVIGATION_GROUP, Menu.FIRST + i, Menu.NONE, getPageLabel(pages[i]));
                }
            }
        }
        // The page entries are added first, and then the framework decides whether the menu is
        // shown.
        return super.onCreateOptionsMenu(menu);
    }

    /** Returns a page's label from the manifest. */
    private CharSequence getPageLabel(final String className) {
        try {
            return getPackageManager().getActivityInfo(new android.content.ComponentName(this, className), 0)
                    .loadLabel(getPackageManager());
        } catch (PackageManager.NameNotFoundException e) {
            // When the manifest has no entry for the class, its simple name is used instead.
            // Example: "a.b.PageOne" gives "PageOne".
            return className.substring(className.lastIndexOf('.') + 1);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getGroupId() == NAVIGATION_GROUP) {
            // This reverses the id scheme of onCreateOptionsMenu, so the page array must keep the
            // same order between building the menu and the click.
            startActivity(new Intent().setClassName(this, getParentClassNamesArray()[item.getItemId() - Menu.FIRST]));
            return true;
        }
        // Up always leads to the first page. CLEAR_TOP reuses that page if it is already on the
        // back stack, and finish() removes this page.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            startActivity(new Intent().setClassName(this, getParentClassNamesArray()[0])
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Hands the page's retained state to the framework across a configuration change. */
    @Override
    public Object onRetainNonConfigurationInstance() {
        // Routes the framework hook to the custom method, so subclasses override only that one.
        return onRetainCustomNonConfigurationInstance();
    }

    /**
     * @return object to keep across a configuration change; none here
     */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    /** Sets the page's layout. */
    protected abstract void setContentView();

    protected abstract void onToolbarSwatchReady(int primaryColor, int textColor);

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Decides both the Up arrow and whether the home item is handled.
     */
    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * The order matters: index 0 is the parent page, and menu item ids are derived from the
     * positions.
     */
    public abstract String[] getParentClassNamesArray();
}

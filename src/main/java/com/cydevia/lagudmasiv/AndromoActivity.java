/*
 * Shared setup for the app's screens. onCreate builds the layout through the subclass, wires an
 * optional toolbar with an up arrow, and may colour the status bar. onPostCreate then reads the
 * toolbar colour for the subclass and schedules a one-shot delayed callback, which onDestroy
 * cancels. onStart logs a view event, and the home button simply finishes the screen. The
 * subclass's answers to the abstract questions drive each of these steps, and the nested checker
 * decides from the installed package whether a parent screen exists.
 */
package com.cydevia.lagudmasiv;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. The subclass supplies its layout through setContentView(); a layout
 * with a toolbar (R.id.toolbar) gets it as the support action bar. Once the screen is built, the
 * toolbar's colour and icon colour are handed to onToolbarSwatchReady, and onDelayedAdLoad follows
 * a second later.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * One second passes between the end of onPostCreate and onDelayedAdLoad.
     */
    private static final long AD_LOAD_DELAY_MILLIS = 1000L;

    /**
     * Created together with the activity on the main thread, so the posted callback also runs on
     * that thread's looper.
     */
    private final Handler adHandler = new Handler();
    /**
     * Kept as one instance so onDestroy can remove exactly the callback that onPostCreate posted.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };
    /**
     * Stays null when the toolbar is disabled or the layout has none; onPostCreate then reports
     * the colour as -1.
     */
    private Toolbar toolbar;

    /**
     * Must inflate the layout, because onCreate looks up the toolbar right after calling it.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Names that ParentChecker tests against the package's declared activities; the screen's own
     * class name is skipped there.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** True when the base is to colour the window's status bar with the theme's dark primary colour. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** Called once the toolbar colour (-1 when unknown) and its icon colour are known. */
    protected void onToolbarSwatchReady(int color, int iconColor) {
    }

    /**
     * Runs on the main thread one second after onPostCreate, unless the activity is destroyed
     * first; it does nothing by default.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must exist before findViewById, or the toolbar lookup returns null and no
        // action bar is set.
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                final ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    // The arrow shows for detail screens or when a parent is reachable; pressing
                    // it only finishes this activity (see onOptionsItemSelected).
                    actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
                }
            }
        }
        // Window.setStatusBarColor exists only from API 21, so older devices keep the theme's
        // status bar.
        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark));
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int color = -1;
        // Only a plain colour background yields a value; a missing toolbar or any other kind of
        // drawable leaves -1.
        if (toolbar != null && toolbar.getBackground() instanceof ColorDrawable) {
            color = ((ColorDrawable) toolbar.getBackground()).getColor();
        }
        onToolbarSwatchReady(color, getToolbarIconColor());
        // Posted once per creation; onDestroy removes it so it never fires after the screen is
        // gone.
        adHandler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so returning to the screen from the background logs another View
        // event.
        Analytics.trackEvent(getActivityTypeForAnalytics(), "View", getActivityTitleForAnalytics());
    }

    @Override
    protected void onDestroy() {
        // Drops the pending callback when less than a second has passed since onPostCreate.
        adHandler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Finishing returns to whatever screen lies below in the back stack; no parent
            // activity is started.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void setToolbarTitle(int resId) {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            // Without a support action bar, for example with the toolbar disabled, the window
            // title is set instead.
            setTitle(resId);
        }
    }

    /** Finishes building an inflated options menu: with tintIcons, its icons take the toolbar's icon colour. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons) {
        if (tintIcons) {
            final int iconColor = getToolbarIconColor();
            for (int i = 0; i < menu.size(); i++) {
                final Drawable icon = menu.getItem(i).getIcon();
                if (icon != null) {
                    // mutate() gives this icon its own drawable state, so the tint does not spread
                    // to other users of the same resource; SRC_IN keeps the icon's shape and
                    // replaces its colours.
                    icon.mutate().setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    private int getToolbarIconColor() {
        // A zero id is taken to mean there is no toolbar theme, and the activity's own theme then
        // supplies the icon colour.
        final int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        return ThemeUtils.getIconColor(themeId != 0 ? ThemeUtils.getThemeContext(this, themeId) : this);
    }

    /**
     * Tells whether a screen has a parent to navigate up to: one of its parent class names that is
     * another activity of this app. Only the material navigation style shows the up arrow.
     */
    public static class ParentChecker {
        public boolean isReachable(Activity activity, String navigationStyle) {
            // Other navigation styles, and activities outside this base class, never report a
            // parent.
            if (!"material".equals(navigationStyle) || !(activity instanceof AndromoActivity)) {
                return false;
            }
            for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                // The screen's own class is skipped so that it cannot count as its own parent.
                if (!name.equals(activity.getClass().getName())) {
                    try {
                        // Throws NameNotFoundException when no activity of that name is declared
                        // for this package; the first declared one ends the search.
                        activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                        return true;
                    } catch (PackageManager.NameNotFoundException ignored) {
                        // not an activity of this app
                    }
                }
            }
            return false;
        }
    }
}

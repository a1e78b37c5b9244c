package com.obvadex.petterapps.music;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the layout through {@link #setContentView()}, sets up the
 * toolbar and hands its colours to {@link #onToolbarSwatchReady}, navigates up to a reachable
 * parent screen and calls {@link #onDelayedAdLoad()} once the screen has settled.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    private static final String TAG = "AndromoActivity";
    private static final long AD_LOAD_DELAY_MILLIS = 1000L;

    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells whether one of an activity's parent classes is an activity of this app other than the
     * activity itself.
     */
    public static class ParentResolver {
        public boolean isReachable(final AndromoActivity activity, final String iconTheme) {
            return findParent(activity) != null;
        }

        static ComponentName findParent(final AndromoActivity activity) {
            final String[] classNames = activity.getParentClassNamesArray();
            if (classNames != null) {
                for (final String className : classNames) {
                    if (className.equals(activity.getClass().getName())) {
                        continue;
                    }
                    final ComponentName component = new ComponentName(activity, className);
                    try {
                        activity.getPackageManager().getActivityInfo(component, 0);
                        return component;
                    } catch (PackageManager.NameNotFoundException e) {
                        // not an activity of this app
                    }
                }
            }
            return null;
        }
    }

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract void onToolbarSwatchReady(int swatchColor, int titleTextColor);

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    /**
     * Called once the screen has been shown for a moment; the base has no ad of its own.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (!getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark));
        }
        if (isToolbarEnabled()) {
            final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                final ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
        getWindow().getDecorView().postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    /**
     * The toolbar colours go to the screen once its own onCreate has built its views.
     */
    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled() && findViewById(R.id.toolbar) != null) {
            // -1 for the title colour lets the screen take it from its toolbar theme.
            onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "screen " + getActivityTypeForAnalytics() + ": " + getActivityTitleForAnalytics()
                + (isDetailActivity() ? " (detail)" : ""));
    }

    @Override
    protected void onDestroy() {
        getWindow().getDecorView().removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(final int titleId) {
        setToolbarTitle(getString(titleId));
    }

    protected void setToolbarTitle(final CharSequence title) {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        } else {
            setTitle(title);
        }
    }

    /**
     * Finishes a screen's options menu; optionalIconsVisible shows the icons of overflow items.
     */
    public boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu, final boolean optionalIconsVisible) {
        if (menu instanceof MenuBuilder) {
            ((MenuBuilder) menu).setOptionalIconsVisible(optionalIconsVisible);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            final ComponentName parent = ParentResolver.findParent(this);
            if (parent != null) {
                startActivity(new Intent().setComponent(parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}

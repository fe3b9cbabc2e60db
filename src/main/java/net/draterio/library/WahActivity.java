/*
 * Gives the games a shared activity base. Subclasses fill menus and dialogs through the abstract
 * hooks. setFullScreen hides the system bars. handleRoundedCorners sets a view's top and bottom
 * margins to match the display's rounded corners each time insets arrive.
 */
package net.draterio.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Build;
import android.view.Menu;
import android.view.MenuItem;
import android.view.RoundedCorner;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

/**
 * Base activity of the games: menus, dialogs, full screen and the display's rounded corners.
 */
public abstract class WahActivity extends Activity {

    public abstract void populateMenu(Menu menu);

    public abstract void createPopupMenu();

    public abstract boolean applyMenuChoice(MenuItem item);

    protected abstract AlertDialog.Builder getAlert();

    protected AlertDialog.Builder getAlert(int style) {
        return new AlertDialog.Builder(this, style);
    }

    /** Hides the status and navigation bars; called after setContentView. */
    @SuppressWarnings("deprecation")
    public void setFullScreen() {
        // IMMERSIVE_STICKY lets a swipe bring the bars back briefly, after which they hide again.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /** Keeps the view clear of the rounded corners that the display reports, above and below. */
    public void handleRoundedCorners(View view) {
        // RoundedCorner exists only from API level 31, so older devices keep the view's margins as
        // they are.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return;
        }
        view.setOnApplyWindowInsetsListener((v, insets) -> {
            // The cast throws ClassCastException unless the parent gives the view margin layout
            // parameters.
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            // Each margin takes the larger radius of its two corners. A top-left radius of 30 with
            // no top-right corner gives a top margin of 30.
            params.topMargin = Math.max(radius(insets, RoundedCorner.POSITION_TOP_LEFT),
                    radius(insets, RoundedCorner.POSITION_TOP_RIGHT));
            params.bottomMargin = Math.max(radius(insets, RoundedCorner.POSITION_BOTTOM_LEFT),
                    radius(insets, RoundedCorner.POSITION_BOTTOM_RIGHT));
            v.setLayoutParams(params);
            return insets;
        });
    }

    private static int radius(WindowInsets insets, int position) {
        RoundedCorner corner = insets.getRoundedCorner(position);
        // A position where the display reports no corner gives null, which counts as a radius of
        // 0.
        return corner == null ? 0 : corner.getRadius();
    }
}

/*
 * Hides and restores one activity's status and navigation bars according to a numeric level, and
 * optionally its action bar. Level 1 and up hides the status bar, and level 3 and up also hides
 * the navigation bar. The constructor and setLevel apply a level. show reveals every bar and then
 * posts hideNow on a main-thread handler after UI_HIDE_DELAY, while hide and destroy cancel that
 * pending post. On API 27 and lower, applyLegacyLayoutForLevel also sets layout flags so content
 * draws under the bars.
 */
package com.velsarel.kioskbrowser.systemuivis;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

/** Controls system bars visibility using AndroidX Insets with safe fallbacks. */
@SuppressWarnings("deprecation")
public final class SystemBarsController {

  public static final int LEVEL_HIDE_STATUS_BAR = 1;
  public static final int LEVEL_LEAN_BACK = 3;
  public static final int LEVEL_IMMERSIVE = 4;
  public static final int UI_HIDE_DELAY = 3000;

  private final AppCompatActivity activity;
  private final WindowInsetsControllerCompat insets;
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * A single stored instance is needed so removeCallbacks matches exactly the Runnable that
   * delayHide posted.
   */
  private final Runnable hideRunnable = this::hideNow;

  private int level;
  private boolean hideActionBar;

  public SystemBarsController(AppCompatActivity activity, int level, boolean hideActionBar) {
    this.activity = activity;
    this.level = level;
    this.hideActionBar = hideActionBar;

    Window window = activity.getWindow();
    View decor = window.getDecorView();
    // With the decor not fitting system windows, content is laid out edge to edge behind the bars.
    WindowCompat.setDecorFitsSystemWindows(window, false);
    insets = new WindowInsetsControllerCompat(window, decor);
    if (level >= LEVEL_HIDE_STATUS_BAR) {
      // A swipe from the edge then reveals the hidden bars only temporarily.
      insets.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }
    applyLegacyLayoutForLevel();
  }

  public int getLevel() {
    return level;
  }

  public void setLevel(int newLevel, boolean hideToolbar) {
    this.level = newLevel;
    this.hideActionBar = hideToolbar;

    cancelDelayedHide();
    Window w = activity.getWindow();
    WindowCompat.setDecorFitsSystemWindows(w, /*decorFitsSystemWindow*/ false);

    insets.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);

    // The status bar is hidden from LEVEL_HIDE_STATUS_BAR and the navigation bar from
    // LEVEL_LEAN_BACK; below its level each bar is shown.
    if (newLevel >= LEVEL_HIDE_STATUS_BAR) {
      insets.hide(WindowInsetsCompat.Type.statusBars());
    } else {
      insets.show(WindowInsetsCompat.Type.statusBars());
    }
    if (newLevel >= LEVEL_LEAN_BACK) {
      insets.hide(WindowInsetsCompat.Type.navigationBars());
    } else {
      insets.show(WindowInsetsCompat.Type.navigationBars());
    }

    applyLegacyLayoutForLevel();

    // When hideToolbar is true the action bar is not touched here; hiding it is left to hideNow.
    if (!hideToolbar && activity.getSupportActionBar() != null) {
      activity.getSupportActionBar().show();
    }
  }

  @SuppressLint("ObsoleteSdkInt")
  private void applyLegacyLayoutForLevel() {
    // On API 28 and newer, the insets controller alone handles the bars.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) return;

    Window w = activity.getWindow();
    View decor = w.getDecorView();

    // Example: level 0 keeps only LAYOUT_STABLE, level 1 adds LAYOUT_FULLSCREEN, and level 3 or 4
    // also adds LAYOUT_HIDE_NAVIGATION.
    int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
    if (level >= LEVEL_HIDE_STATUS_BAR) {
      flags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN; // status bar moves under app
    }
    if (level >= LEVEL_LEAN_BACK) {
      flags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION; // nav moves under app
    }

    decor.setSystemUiVisibility(flags);

    if (level >= LEVEL_HIDE_STATUS_BAR) {
      w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
      w.setStatusBarColor(Color.TRANSPARENT);
    }
    if (level >= LEVEL_LEAN_BACK) {
      w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
      w.setNavigationBarColor(Color.TRANSPARENT);
    }
  }

  public void show() {
    cancelDelayedHide();
    insets.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    insets.show(WindowInsetsCompat.Type.systemBars());
    if (!hideActionBar && activity.getSupportActionBar() != null) {
      activity.getSupportActionBar().show();
    }
    // Re-arms the auto-hide, so the bars disappear again after 3000 ms, but only when the level is
    // at least 1.
    delayHide(UI_HIDE_DELAY);
  }

  public void hide() {
    cancelDelayedHide();
    hideNow();
  }

  public void delayHide(long millis) {
    cancelDelayedHide();
    // Below LEVEL_HIDE_STATUS_BAR nothing is posted, so bars revealed by show stay visible.
    if (level >= LEVEL_HIDE_STATUS_BAR) {
      handler.postDelayed(hideRunnable, millis);
    }
  }

  public void cancelDelayedHide() {
    handler.removeCallbacks(hideRunnable);
  }

  private void hideNow() {
    if (hideActionBar && activity.getSupportActionBar() != null) {
      activity.getSupportActionBar().hide();
    }
    insets.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    if (level >= LEVEL_HIDE_STATUS_BAR) {
      insets.hide(WindowInsetsCompat.Type.statusBars());
    }
    if (level >= LEVEL_LEAN_BACK) {
      insets.hide(WindowInsetsCompat.Type.navigationBars());
    }
  }

  /**
   * Removes only the pending hide callback; call it when the activity goes away so hideNow does
   * not run afterwards.
   */
  public void destroy() {
    cancelDelayedHide();
  }
}

/*
 * Hosts a vertical RecyclerView menu whose item touches go to a ContactsClickListener, runs a
 * ContactsLoader to fill it, and on pause saves the adapter's items to RecentAppsStore. The loader
 * runs on a background thread when onCreate is on the main thread, and inline otherwise.
 */
package net.calvivik.appswitch.activity;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;

import net.calvivik.appswitch.R;
import net.calvivik.appswitch.app.AppSwapApplication;
import net.calvivik.appswitch.util.SampledTracer;
import net.calvivik.appswitch.util.Threads;
import net.calvivik.appswitch.receiver.RecentAppsStore;

public class ContactsActivity extends Activity {
  RecyclerView drawerMenu;
  ContactsClickListener presenter;

  /**
   * Asks the presenter to refresh and always reports the action as handled; onCreate must have set
   * presenter first.
   */
  static boolean handleMenuAction(ContactsActivity activity) {
    activity.presenter.refresh();
    return true;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    SampledTracer tracker = SampledTracer.create("DrawerActivity");
    // The theme is set before super.onCreate so it is in place when views are created; KitKat and
    // older tint the action bar below instead.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
      ThemeActivity.applyTheme(this, null);
    }

    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_drawer);
    drawerMenu = (RecyclerView) findViewById(R.id.drawer_menu);
    drawerMenu.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
    drawerMenu.setMotionEventSplittingEnabled(false);

    presenter = new ContactsClickListener(this, drawerMenu, this);
    drawerMenu.addOnItemTouchListener(presenter);

    Runnable loadTask = new ContactsLoader(this);

    // Load off the main thread when called from it
    if (Looper.getMainLooper() == Looper.myLooper()) {
      Threads.executeBackground(new ContactsLoadTask(this, loadTask));
    } else {
      loadTask.run();
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && getActionBar() != null) {
      getActionBar().setDisplayHomeAsUpEnabled(true);
      if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
        int mainColor = ThemeActivity.getCurrentTheme().resolve(ThemeActivity.getCurrentTheme().primaryColor);
        // A white primary color becomes light gray, since the content background is set to white
        // below.
        if (mainColor == Color.WHITE) {
          mainColor = Color.LTGRAY;
        }
        getActionBar().setBackgroundDrawable(new ColorDrawable(mainColor));
        getActionBar().setDisplayShowTitleEnabled(false);
        getActionBar().setDisplayShowTitleEnabled(true);
        getActionBar().setIcon(android.R.color.transparent);
        findViewById(android.R.id.content).setBackgroundColor(Color.WHITE);
      }
    }

    tracker.beginStep("onCreate");
    tracker.report();
  }

  @Override
  protected void onPause() {
    if (drawerMenu != null && drawerMenu.getAdapter() != null) {
      // The cast assumes the adapter is a ContactsAdapter; a copy of its items is saved, so later
      // adapter changes do not touch the stored list.
      ContactsAdapter adapter = (ContactsAdapter) drawerMenu.getAdapter();
      AppSwapApplication.getInstance();
      RecentAppsStore.save(
          new ArrayList<>(adapter.items));
    }
    super.onPause();
  }
}

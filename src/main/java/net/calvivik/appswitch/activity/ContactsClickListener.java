package net.calvivik.appswitch.activity;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import net.calvivik.appswitch.realm.AppItem;
import net.calvivik.appswitch.util.Threads;
import net.calvivik.appswitch.view.AppGridView;

/**
 * Taps on ContactsActivity's list: the contact tapped is reached (call, text or contact card, as
 * contact_action says) and moves to the top of the list, which is what onPause saves as recent.
 */
final class ContactsClickListener extends RecyclerView.SimpleOnItemTouchListener {
    private final RecyclerView list;
    private final ContactsActivity activity;
    private final GestureDetector gestureDetector;

    ContactsClickListener(Context context, RecyclerView list, ContactsActivity activity) {
        this.list = list;
        this.activity = activity;
        this.gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        View child = rv.findChildViewUnder(e.getX(), e.getY());
        if (child != null && gestureDetector.onTouchEvent(e)) {
            open(rv.getChildAdapterPosition(child), child);
            return true;
        }
        return false;
    }

    /** Reaches the contact at position and moves it to the top. */
    void open(int position, View view) {
        ContactsAdapter adapter = (ContactsAdapter) list.getAdapter();
        if (adapter == null || position < 0 || position >= adapter.items.size()) return;
        AppItem contact = adapter.items.get(position);
        AppGridView.launchContact(view, activity, contact, false);
        adapter.moveToTop(position);
    }

    /** Loads the list again from the stored contacts. */
    void refresh() {
        Threads.executeBackground(new ContactsLoadTask(activity, new ContactsLoader(activity)));
    }
}

package net.calvivik.appswitch.view.assist;

import android.content.Intent;
import android.net.Uri;
import android.text.style.URLSpan;
import android.view.View;

/**
 * A link that opens its URL as a new task (it may be clicked outside an Activity, in the
 * launcher overlay), then runs after (e.g. closing the panel).
 */
public class URLSpanNewTask extends URLSpan {
    private final Runnable after;

    public URLSpanNewTask(String url, Runnable after) {
        super(url);
        this.after = after;
    }

    @Override
    public void onClick(View widget) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getURL()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        widget.getContext().startActivity(intent);
        if (after != null) {
            after.run();
        }
    }
}

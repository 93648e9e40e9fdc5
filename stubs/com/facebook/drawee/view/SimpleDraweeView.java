package com.facebook.drawee.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.facebook.drawee.controller.AbstractDraweeController;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for Fresco's SimpleDraweeView (com.facebook.fresco:drawee): an ImageView that shows
 * the image a controller or URI points at (file://, content:// and Fresco's asset:/// scheme),
 * decoded with BitmapFactory on the calling thread. A controller's listener is told when the
 * image cannot be decoded.
 */
public class SimpleDraweeView extends ImageView {
    public SimpleDraweeView(Context context) {
        super(context);
    }

    public SimpleDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SimpleDraweeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setController(AbstractDraweeController controller) {
        if (controller == null) {
            setImageDrawable(null);
            return;
        }
        try {
            // The bitmap is set before setController returns, so a test can read it at once;
            // Fresco instead attaches the controller and loads the image later through its
            // pipeline, off the calling thread.
            setImageBitmap(decode(controller.getUri()));
        } catch (IOException | RuntimeException e) {
            if (controller.getControllerListener() != null) {
                controller.getControllerListener().onFailure(controller.getId(), e);
            }
        }
    }

    @Override
    public void setImageURI(Uri uri) {
        try {
            setImageBitmap(uri == null ? null : decode(uri));
        } catch (IOException | RuntimeException e) {
            setImageDrawable(null);
        }
    }

    private Bitmap decode(Uri uri) throws IOException {
        if (uri == null) {
            throw new FileNotFoundException("no uri");
        }
        InputStream in;
        if ("asset".equals(uri.getScheme())) {
            String path = uri.getPath();
            in = getContext().getAssets().open(path.startsWith("/") ? path.substring(1) : path);
        } else {
            in = getContext().getContentResolver().openInputStream(uri);
        }
        try {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                throw new IOException("cannot decode " + uri);
            }
            return bitmap;
        } finally {
            in.close();
        }
    }
}

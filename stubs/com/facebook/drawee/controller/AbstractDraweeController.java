package com.facebook.drawee.controller;

import android.net.Uri;

/**
 * Stand-in for Fresco's AbstractDraweeController (com.facebook.fresco:drawee): what a
 * SimpleDraweeView shows - the image at a URI - and who is told when loading it fails.
 */
public class AbstractDraweeController {
    private static int nextId = 0;

    private final String id;
    private final Uri uri;
    private final ControllerListener listener;

    public AbstractDraweeController(Uri uri, ControllerListener listener) {
        this.id = "controller_" + (nextId++);
        this.uri = uri;
        this.listener = listener;
    }

    public String getId() {
        return id;
    }

    public Uri getUri() {
        return uri;
    }

    public ControllerListener getControllerListener() {
        return listener;
    }
}

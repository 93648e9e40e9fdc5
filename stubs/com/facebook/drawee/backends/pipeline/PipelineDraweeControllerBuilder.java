package com.facebook.drawee.backends.pipeline;

import android.net.Uri;

import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.ControllerListener;

/**
 * Stand-in for Fresco's PipelineDraweeControllerBuilder (com.facebook.fresco:drawee-pipeline):
 * collects the URI, caller context and listener of a controller.
 */
public class PipelineDraweeControllerBuilder {
    private Uri uri;
    private Object callerContext;
    private ControllerListener listener;

    public PipelineDraweeControllerBuilder setUri(Uri uri) {
        this.uri = uri;
        return this;
    }

    public PipelineDraweeControllerBuilder setCallerContext(Object callerContext) {
        this.callerContext = callerContext;
        return this;
    }

    public PipelineDraweeControllerBuilder setControllerListener(ControllerListener listener) {
        this.listener = listener;
        return this;
    }

    public AbstractDraweeController build() {
        return new AbstractDraweeController(uri, callerContext, listener);
    }
}

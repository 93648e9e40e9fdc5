package com.facebook.drawee.backends.pipeline;

/**
 * Stand-in for Fresco's entry point (com.facebook.fresco:fresco). The real image pipeline needs
 * native code; here a SimpleDraweeView decodes its image itself, so nothing needs initialising.
 */
public final class Fresco {
    private Fresco() {
    }

    public static PipelineDraweeControllerBuilder newDraweeControllerBuilder() {
        return new PipelineDraweeControllerBuilder();
    }
}

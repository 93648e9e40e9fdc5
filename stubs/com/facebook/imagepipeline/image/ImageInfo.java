package com.facebook.imagepipeline.image;

/**
 * Stand-in for Fresco's ImageInfo (com.facebook.fresco:imagepipeline-base): the type argument of
 * the controller listeners.
 */
public interface ImageInfo {
}

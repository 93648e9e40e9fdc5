package com.facebook.drawee.controller;

/**
 * Stand-in for Fresco's ControllerListener (com.facebook.fresco:drawee): told when an image
 * request of a controller fails.
 */
public interface ControllerListener<INFO> {
    void onFailure(String id, Throwable throwable);
}

package com.facebook.drawee.controller;

/**
 * Stand-in for Fresco's BaseControllerListener (com.facebook.fresco:drawee): a listener that
 * ignores every callback unless overridden.
 */
public class BaseControllerListener<INFO> implements ControllerListener<INFO> {
    @Override
    public void onFailure(String id, Throwable throwable) {
    }
}

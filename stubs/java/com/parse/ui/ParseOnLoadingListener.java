/*
 * Stand-in for the ParseUI-Login library, which no package registry serves: only the members that
 * SignupActivity uses.
 */
package com.parse.ui;

/**
 * Told when a screen starts and finishes a long-running request.
 */
public interface ParseOnLoadingListener {
    void onLoadingStart(boolean showSpinner);

    void onLoadingFinish();
}

/*
 * Tracks at most one snackbar for a fragment page. The page calls show(fragment) after a failure
 * and forwards its setUserVisibleHint calls to onSetUserVisibleHint. The shared field lets leaving
 * the page dismiss whatever was shown.
 */
package com.obnolix.driver.DataUtils;

import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;

/**
 * Keeps a pager page's retry snackbar to that page: it is shown only while the page is visible,
 * hidden when the page is left, and made anew by Create when the page comes back.
 */
public class SnackbarManager {

    private Create create;
    private Snackbar snackbar;

    public interface Create {
        Snackbar create();
    }

    public SnackbarManager(Create create) {
        this.create = create;
    }

    public void show(Fragment fragment) {
        if (fragment.getUserVisibleHint())
            show();
    }

    public void onSetUserVisibleHint(boolean isVisibleToUser) {
        if (isVisibleToUser) {
            show();
        } else if (snackbar != null) {
            snackbar.dismiss();
            snackbar = null;
        }
    }

    private void show() {
        // A new snackbar is built only when none exists or the last one is no longer shown or
        // queued, so repeated calls do not stack copies.
        if (snackbar == null || !snackbar.isShownOrQueued()) {
            snackbar = create.create();
            snackbar.show();
        }
    }
}

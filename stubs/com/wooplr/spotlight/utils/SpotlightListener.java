// Stands in for Spotlight's SpotlightListener: told the usageId when an intro is dismissed.
package com.wooplr.spotlight.utils;

public interface SpotlightListener {
    void onUserClicked(String usageId);
}

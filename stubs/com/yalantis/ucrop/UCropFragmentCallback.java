// Stands in for ucrop's UCropFragmentCallback (not in the ucrop 2.2.0 used here): what a crop
// fragment reports to its host.
package com.yalantis.ucrop;

public interface UCropFragmentCallback {
    void loadingProgress(boolean showLoader);

    void onCropFinish(UCropFragment.UCropResult result);
}

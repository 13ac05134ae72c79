// Stands in for ucrop's UCropFragment (not in the ucrop 2.2.0 used here). The app crops through
// UCrop.start and UCropActivity; only the fragment's result holder is used.
package com.yalantis.ucrop;

import android.content.Intent;

/**
 * Plain class here, unlike ucrop's UCropFragment, which extends Fragment.
 */
public class UCropFragment {

    public static class UCropResult {
        public int mResultCode;
        public Intent mResultData;

        public UCropResult(int resultCode, Intent data) {
            mResultCode = resultCode;
            mResultData = data;
        }
    }
}

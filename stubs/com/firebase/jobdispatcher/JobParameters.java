// Stands in for Firebase JobDispatcher's JobParameters: what a JobService is told about its job.
package com.firebase.jobdispatcher;

import android.os.Bundle;

public interface JobParameters {
    String getTag();

    Bundle getExtras();
}

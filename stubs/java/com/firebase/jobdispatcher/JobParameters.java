// Stand-in for Firebase JobDispatcher's JobParameters, which can't be had here.
package com.firebase.jobdispatcher;

import android.os.Bundle;

/**
 * What a running job knows about itself.
 */
public interface JobParameters {

    String getTag();

    Bundle getExtras();
}

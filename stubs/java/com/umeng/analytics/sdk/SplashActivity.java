// Stand-in for the outside ad SDK's splash screen, which can't be had here: it shows no ad and
// finishes at once.
package com.umeng.analytics.sdk;

import android.app.Activity;
import android.os.Bundle;

public class SplashActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}

/*
 * Stand-in for React Native's host (react-android): the activity that starts the React host,
 * hands it the foreground activity on resume and takes it back when destroyed.
 */
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

public class ReactActivity extends Activity {
    private ReactHost host() {
        return ((ReactApplication) getApplication()).getReactHost();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        host().start();
    }

    /**
     * Nothing overrides onPause here, so unlike React Native's activity, the host is never told of
     * a pause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        host().onHostResume(this);
    }

    @Override
    protected void onDestroy() {
        host().onHostDestroy(this);
        super.onDestroy();
    }
}

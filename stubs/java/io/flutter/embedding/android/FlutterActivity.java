/*
 * Stand-in for the Flutter host activity (a whole engine, not rebuilt here) that the host app's MainActivity
 * extends. It owns an engine whose plugin registry the activity reads.
 */
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {

    private FlutterEngine engine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        engine = new FlutterEngine();
    }

    /** The activity's engine; null before onCreate. */
    public FlutterEngine getFlutterEngine() {
        return engine;
    }
}

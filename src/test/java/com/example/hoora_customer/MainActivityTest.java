/*
 * Adds an ImagePickerPlugin to MainActivity's Flutter engine and checks how the activity hands
 * events to it. After openPick, a new intent reaches the plugin as its result. After another
 * openPick, the first back press leaves the activity running and the second finishes it.
 */
package com.example.hoora_customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import io.flutter.plugins.imagepicker.ImagePickerPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void thePluginGetsTheBackPressFirstAndTheNewIntents() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ImagePickerPlugin plugin = new ImagePickerPlugin();
        activity.getFlutterEngine().getPlugins().add(plugin);

        plugin.openPick();
        // newIntent delivers the intent to the running activity, and the plugin's result is that
        // same intent, checked by its action.
        controller.newIntent(new Intent("picked"));
        assertEquals("picked", plugin.getResult().getAction());

        // A new pick is opened, so the back press below has something the plugin can handle.
        plugin.openPick();
        activity.onBackPressed();
        assertFalse("the plugin handled it", activity.isFinishing());
        // The second back press finds nothing to handle it, so the activity finishes.
        activity.onBackPressed();
        assertTrue("nothing handled it", activity.isFinishing());
    }
}

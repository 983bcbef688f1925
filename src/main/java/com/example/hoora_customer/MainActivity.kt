/*
 * Offers back presses and new intents to the engine's image picker plugin, when one is registered,
 * alongside the Flutter activity's default handling.
 */
package com.example.hoora_customer

import android.content.Intent
import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugins.imagepicker.ImagePickerPlugin

class MainActivity : FlutterActivity()
{
    override fun onBackPressed() {
        val pm = flutterEngine?.plugins
        val imagePicker = pm?.get(ImagePickerPlugin::class.java) as? ImagePickerPlugin
        // The plugin may handle the back press itself
        if (imagePicker?.onBackPressed() == true) return
        // Reached when the engine, plugin or result is null, or the plugin returns false.
        super.onBackPressed()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val pm = flutterEngine?.plugins
        (pm?.get(ImagePickerPlugin::class.java) as? ImagePickerPlugin)?.onNewIntent(intent)
    }
}

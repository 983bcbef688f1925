package com.example.hoora_customer

import android.content.Intent
import io.flutter.embedding.android.d_2
import nd.g_2

class MainActivity : d_2()
{
    override fun onBackPressed() {
        val pm = J()?.r()
        // A null at any step here falls through to the default back handling.
        val imagePicker = pm?.a(g_2::class.java) as? g_2
        // The plugin may handle the back press itself
        if (imagePicker?.g() == true) return
        super.onBackPressed()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A null at any step here skips forwarding the intent.
        val pm = J()?.r()
        (pm?.a(g_2::class.java) as? g_2)?.j(intent)
    }
}

/*
 * Stand-in for the host app's image-picker plugin (a Flutter plugin, not rebuilt here), with the members
 * MainActivity calls. While a pick is open it takes the back press (closing the pick) and the intent
 * that comes back to the activity is its result.
 */
package io.flutter.plugins.imagepicker;

import android.content.Intent;

public class ImagePickerPlugin {

    private boolean pickOpen;
    private Intent result;

    public void openPick() {
        pickOpen = true;
    }

    /** Back press: closes an open pick and says it was handled. */
    public boolean onBackPressed() {
        boolean handled = pickOpen;
        pickOpen = false;
        return handled;
    }

    /** A new intent for the activity: the result of the open pick. */
    public void onNewIntent(Intent intent) {
        result = intent;
        pickOpen = false;
    }

    public Intent getResult() {
        return result;
    }
}

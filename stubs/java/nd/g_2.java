/*
 * Stand-in for the host app's image-picker plugin (a Flutter plugin, not rebuilt here), under the minified
 * name MainActivity calls. While a pick is open it takes the back press (closing the pick) and the intent
 * that comes back to the activity is its result.
 */
package nd;

import android.content.Intent;

public class g_2 {

    private boolean pickOpen;
    private Intent result;

    public void openPick() {
        pickOpen = true;
    }

    /** Back press: closes an open pick and says it was handled. */
    public boolean g() {
        boolean handled = pickOpen;
        pickOpen = false;
        return handled;
    }

    /** A new intent for the activity: the result of the open pick. */
    public void j(Intent intent) {
        result = intent;
        pickOpen = false;
    }

    public Intent getResult() {
        return result;
    }
}

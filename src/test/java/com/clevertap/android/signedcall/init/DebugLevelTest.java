/*
 * Sets each log level in turn and checks, per level, which of one debug line and one verbose line
 * reach the "[SignedCall]" tag. It also checks whether the SIP page bridge reports public logging.
 * The results are encoded as a three-character string per level.
 */
package com.clevertap.android.signedcall.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.util.Log;

import com.clevertap.android.signedcall.components.media.SCJSInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Job 15, debug level: setDebugLevel filters SCCallingLogger's lines and sets the SIP page's logging flags. */
@RunWith(RobolectricTestRunner.class)
public class DebugLevelTest {

    @Test
    public void theLevelFiltersTheLogAndTheSipPagesLoggingFlag() {
        Application app = RuntimeEnvironment.getApplication();
        // The bridge is used only to read its two logging flags.
        SCJSInterface bridge = new SCJSInterface(app, null);
        // The level is INFO before any call to setDebugLevel.
        assertEquals(SignedCallAPI.LogLevel.INFO, SignedCallAPI.getDebugLevel());
        int[] levels = {SignedCallAPI.LogLevel.OFF, SignedCallAPI.LogLevel.INFO,
                SignedCallAPI.LogLevel.DEBUG, SignedCallAPI.LogLevel.VERBOSE};
        // per level: debug lines, verbose lines, and the page's public logging
        String[] expected = {"---", "d-p", "d-p", "dvp"};
        for (int i = 0; i < levels.length; i++) {
            // The log is cleared so that each level is judged only by the lines it produced.
            ShadowLog.clear();
            SignedCallAPI.setDebugLevel(levels[i]);
            SignedCallAPI.getLogger().debug("[SignedCall]", "a debug line");
            SignedCallAPI.getLogger().verbose("[SignedCall]", "a verbose line");
            String seen = (logged(Log.DEBUG) ? "d" : "-") + (logged(Log.VERBOSE) ? "v" : "-")
                    + (bridge.isPublicLoggingEnabled() ? "p" : "-");
            assertEquals("level " + levels[i], expected[i], seen);
            // Private logging stays off at every level, VERBOSE included.
            assertFalse(bridge.isPrivateLoggingEnabled());
        }
    }

    private static boolean logged(int type) {
        // This is true if any entry under the tag has the given priority.
        return ShadowLog.getLogsForTag("[SignedCall]").stream().anyMatch(item -> item.type == type);
    }
}

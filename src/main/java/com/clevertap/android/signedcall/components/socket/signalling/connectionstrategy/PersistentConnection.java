package com.clevertap.android.signedcall.components.socket.signalling.connectionstrategy;

import android.content.Context;

import com.clevertap.android.signedcall.init.SignedCallAPI;
import com.clevertap.android.signedcall.utils.SignedCallUtils;

/**
 * Keeps the signalling socket open between calls; chosen when the init config allows a persistent
 * socket connection.
 */
public class PersistentConnection implements SignallingConnectionStrategy {

    /** Records that the signalling socket is to be kept open. */
    public PersistentConnection(Context context) {
        SignedCallUtils.keepSignallingSocketConnectionOpen(context, true);
        SignedCallAPI.getLogger().verbose("[SignedCall]", "Signalling connection strategy: persistent");
    }
}

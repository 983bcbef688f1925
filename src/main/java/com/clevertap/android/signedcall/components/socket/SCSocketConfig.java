/*
 * Immutable bundle of the four socket collaborators, fixed in the constructor. SCSocketFactory
 * hands the signalling pair to SigSockHandler.getInstance and the calling pair to
 * CallingSocketHandler.getInstance. Both handlers are singletons, so only the config given on each
 * type's first request is used, and the emitters and observers of any later config are ignored.
 */
package com.clevertap.android.signedcall.components.socket;

import com.clevertap.android.signedcall.components.socket.calling.CallSockEmitter;
import com.clevertap.android.signedcall.components.socket.calling.CallSockEventsObserver;
import com.clevertap.android.signedcall.components.socket.signalling.SigSockEmitter;
import com.clevertap.android.signedcall.components.socket.signalling.SigSockEventsObserver;

/**
 * Holds the emitters and event observers of the signalling and calling sockets, which
 * SCSocketFactory hands to the socket handlers it builds.
 */
public class SCSocketConfig {
    private final SigSockEmitter sigSockEmitter;
    private final SigSockEventsObserver sigSockEventsObserver;
    private final CallSockEmitter callSockEmitter;
    private final CallSockEventsObserver callSockEventsObserver;

    /**
     * Values are stored as given, with no null check. CallSockEmitter tells its own observer of
     * local hangups, while the handler reports hangups from the other party to the observer passed
     * here; only when they are the same object does a crossing hangup get ignored.
     */
    public SCSocketConfig(SigSockEmitter sigSockEmitter, SigSockEventsObserver sigSockEventsObserver,
                          CallSockEmitter callSockEmitter, CallSockEventsObserver callSockEventsObserver) {
        this.sigSockEmitter = sigSockEmitter;
        this.sigSockEventsObserver = sigSockEventsObserver;
        this.callSockEmitter = callSockEmitter;
        this.callSockEventsObserver = callSockEventsObserver;
    }

    public SigSockEmitter getSigSockEmitter() {
        return sigSockEmitter;
    }

    public SigSockEventsObserver getSigSockEventsObserver() {
        return sigSockEventsObserver;
    }

    public CallSockEmitter getCallSockEmitter() {
        return callSockEmitter;
    }

    public CallSockEventsObserver getCallSockEventsObserver() {
        return callSockEventsObserver;
    }
}

package com.clevertap.android.signedcall.components.socket;

import com.clevertap.android.signedcall.components.socket.calling.CallingSocketHandler;
import com.clevertap.android.signedcall.components.socket.signalling.SigSockHandler;
import com.clevertap.android.signedcall.pubsub.SCPubSubStore;

/**
 * Builds the socket handlers. Both handlers are singletons, so the config and store are used only
 * the first time each type is asked for.
 */
public class SCSocketFactory {

    public enum SocketType {
        SIGNALLING,
        CALLING
    }

    /**
     * @return a SigSockHandler for SIGNALLING or a CallingSocketHandler for CALLING; callers cast
     * the result to the handler type they asked for
     */
    public static Object getSocketInstance(SocketType socketType, SCSocketConfig socketConfig, SCPubSubStore store) {
        switch (socketType) {
            case SIGNALLING:
                return SigSockHandler.getInstance(socketConfig.getSigSockEmitter(),
                        socketConfig.getSigSockEventsObserver(), store);
            case CALLING:
                return CallingSocketHandler.getInstance(socketConfig.getCallSockEmitter(),
                        socketConfig.getCallSockEventsObserver(), store);
            default:
                throw new IllegalArgumentException("Unknown socket type: " + socketType);
        }
    }
}

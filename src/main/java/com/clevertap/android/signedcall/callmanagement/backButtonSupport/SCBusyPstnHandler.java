package com.clevertap.android.signedcall.callmanagement.backButtonSupport;

import com.clevertap.android.signedcall.SCCoreHandlers;
import com.clevertap.android.signedcall.components.media.SIPHandler;
import com.clevertap.android.signedcall.init.SignedCallAPI;
import com.clevertap.android.signedcall.models.CallConfig;
import com.clevertap.android.signedcall.pubsub.SCPubSubEvent;
import com.clevertap.android.signedcall.pubsub.SCPubSubEventService;
import com.clevertap.android.signedcall.pubsub.SCPubSubState;
import com.clevertap.android.signedcall.utils.SocketIOManager;

import org.json.JSONObject;

/**
 * Lazy singleton using double-checked locking. The volatile field keeps other threads from seeing
 * a half-built instance.
 */
public class SCBusyPstnHandler {
    private static volatile SCBusyPstnHandler instance;

    private SCBusyPstnHandler() {}

    public static SCBusyPstnHandler getInstance() {
        if (instance == null) {
            synchronized (SCBusyPstnHandler.class) {
                if (instance == null) {
                    instance = new SCBusyPstnHandler();
                }
            }
        }
        return instance;
    }

    private void restoreMute(SIPHandler sipHandler) {
        if (SCCallStateManager.isMuted()) {
            sipHandler.mute();
        }
    }

    /**
     * Toggles PSTN hold. Leaving hold unmutes the SIP audio, then re-applies the user's own mute,
     * so releasing hold never unmutes a user who muted; while the other party's hold lasts the
     * audio stays muted. The remote side is sent the new hold state, which is the opposite of the
     * state read before the toggle.
     */
    private void switchHoldState() {
        try {
            SCCoreHandlers handlers = SignedCallAPI.getInstance().getCoreState().getCoreHandlers();
            if (handlers != null && handlers.getSipHandler() != null){
                boolean isCallOnHold = SCCallStateManager.isIsHoldDueToPSTN();
                if (isCallOnHold) {
                    SCCallStateManager.setHoldDueToPSTN(false);
                    if (!SCCallStateManager.isIsPutOnHold()) {
                        handlers.getSipHandler().unMute();
                        restoreMute(handlers.getSipHandler());
                    }
                } else {
                    SCCallStateManager.setHoldDueToPSTN(true);
                    handlers.getSipHandler().mute();
                }
                emitHoldOnSigSock(!isCallOnHold);
            }
        } catch (Exception e) {
            SignedCallAPI.getLogger().debug("[SignedCall]",
                    "Error while switching the Hold<->UnHold state: "
                            + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /**
     * The cuid sent is the other party's: the caller for incoming calls, the callee for outgoing
     * calls. Any other direction sends a null cuid. Nothing is published when the socket is absent
     * or disconnected, and errors are swallowed.
     */
    public void emitHoldOnSigSock(Boolean hold) {
        CallConfig config = SCPubSubState.callConfig;

        if (config == null || config.getCallDirection() == null) {
            return;
        }
        try {

            String remoteCuid = null;
            if ("incoming".equals(config.getCallDirection())) {
                remoteCuid = config.getFrom().getCuid();
            } else if ("outgoing".equals(config.getCallDirection())) {
                remoteCuid = config.getTo().getCuid();
            }

            if (SocketIOManager.getSocket() != null && SocketIOManager.getSocket().connected()) {
                SCPubSubEventService pubSubEventService = SignedCallAPI.getInstance().getCoreState().getPubSubStore().getPubSubEventService();
                if (pubSubEventService != null){
                    JSONObject data = new JSONObject();
                    data.put("hold",hold);
                    data.put("cuid",remoteCuid);
                    data.put("callJwt",config.getCallJwt());
                    pubSubEventService.publish(SCPubSubEvent.EMIT_HOLD_UNHOLD,data);
                }
            }
        } catch (Exception ignore) {

        }
    }

    public void handlePstnCallDuringVoIP() {
        switchHoldState();
    }

    /**
     * Uses a flag separate from PSTN hold and emits nothing on the signalling socket. As with PSTN
     * hold, releasing it re-applies the user's mute, and the audio stays muted while a PSTN hold
     * lasts.
     */
    public void putOnHold(Boolean putOnHold) {
        try {
            SCCoreHandlers handlers = SignedCallAPI.getInstance().getCoreState().getCoreHandlers();
            if (handlers != null && handlers.getSipHandler() != null){
                if (putOnHold) {
                    SCCallStateManager.setPutOnHold(true);
                    handlers.getSipHandler().mute(); // mute audio
                } else {
                    SCCallStateManager.setPutOnHold(false);
                    if (!SCCallStateManager.isIsHoldDueToPSTN()) {
                        handlers.getSipHandler().unMute();
                        restoreMute(handlers.getSipHandler());
                    }
                }
            }
        } catch (Exception ignore) {
            // Ignore the exception
        }
    }
}

/*
 * Plain mutable holder for the handlers the SDK core shares, reached through
 * SCCoreState.getCoreHandlers(). Every setter replaces its reference with no checks, and every
 * getter returns null until its setter has run.
 */
package com.clevertap.android.signedcall;

import com.clevertap.android.signedcall.callmanagement.SCControllerManager;
import com.clevertap.android.signedcall.components.media.SIPHandler;
import com.clevertap.android.signedcall.components.socket.calling.CallingSocketHandler;
import com.clevertap.android.signedcall.components.socket.signalling.SignallingSocketHandler;
import com.clevertap.android.signedcall.utils.SCAnnotationsHandler;

/**
 * Holds the handlers the SDK core works with; kept in {@link SCCoreState}.
 */
public class SCCoreHandlers {

    private SCAnnotationsHandler annotationsHandler;
    private CallingSocketHandler callingSocketHandler;
    private SignallingSocketHandler signallingSocketHandler;
    private SCControllerManager controllerManager;
    /**
     * The handler that carries a call through its phases, from signalling set-up to post-call
     * cleanup.
     */
    private ISCVoIPCallLifeCycle voIPCallLifecycleHandler;
    /**
     * Volatile, so a SIP handler set on one thread is seen by the next read on any thread. The
     * other five fields are plain and get no such guarantee, so set them before other threads read
     * them.
     */
    private volatile SIPHandler sipHandler;

    public SCAnnotationsHandler getAnnotationsHandler() {
        return annotationsHandler;
    }

    public void setAnnotationsHandler(SCAnnotationsHandler annotationsHandler) {
        this.annotationsHandler = annotationsHandler;
    }

    public CallingSocketHandler getCallingSocketHandler() {
        return callingSocketHandler;
    }

    public void setCallingSocketHandler(CallingSocketHandler callingSocketHandler) {
        this.callingSocketHandler = callingSocketHandler;
    }

    public SignallingSocketHandler getSignallingSocketHandler() {
        return signallingSocketHandler;
    }

    public void setSignallingSocketHandler(SignallingSocketHandler signallingSocketHandler) {
        this.signallingSocketHandler = signallingSocketHandler;
    }

    public SCControllerManager getControllerManager() {
        return controllerManager;
    }

    public void setControllerManager(SCControllerManager controllerManager) {
        this.controllerManager = controllerManager;
    }

    public ISCVoIPCallLifeCycle getVoIPCallLifecycleHandler() {
        return voIPCallLifecycleHandler;
    }

    public void setVoIPCallLifecycleHandler(ISCVoIPCallLifeCycle voIPCallLifecycleHandler) {
        this.voIPCallLifecycleHandler = voIPCallLifecycleHandler;
    }

    public SIPHandler getSipHandler() {
        return sipHandler;
    }

    /**
     * Each SIPHandler is bound to one call's WebView, so a handler set here drives that call's
     * page only; null clears it.
     */
    public void setSipHandler(SIPHandler sipHandler) {
        this.sipHandler = sipHandler;
    }
}

/*
 * Shared SDK state: it keeps the application context through BaseCoreState and adds references to
 * stores, managers, socket config, session and handlers, each filled by its setter and null until
 * then. The session config, the core handlers and the signalling strategy are volatile, so a
 * replacement is seen by other threads. De-duplicators sit in a concurrent map keyed by event
 * class.
 */
package com.clevertap.android.signedcall;

import android.content.Context;

import com.clevertap.android.signedcall.callmanagement.backButtonSupport.SCBackButtonManager;
import com.clevertap.android.signedcall.components.socket.SCSocketConfig;
import com.clevertap.android.signedcall.components.socket.signalling.connectionstrategy.SignallingConnectionStrategy;
import com.clevertap.android.signedcall.pubsub.SCPubSubStore;
import com.clevertap.android.signedcall.reporting.internal.SCSubscriberWithTimeout;
import com.clevertap.android.signedcall.utils.ActionCacheManager;
import com.clevertap.android.signedcall.utils.DataStore;
import com.clevertap.android.signedcall.validation.deduplicator.DeDuplicator;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SDK core state built by SignedCallFactory: the shared stores, managers and handlers.
 */
public class SCCoreState extends BaseCoreState {

    private DataStore dataStore;
    private ActionCacheManager actionCacheManager;
    private SCBackButtonManager backButtonManager;
    /**
     * Volatile, so the handlers object set at init is seen by threads that read it later without
     * locking.
     */
    private volatile SCCoreHandlers coreHandlers;
    private SCPubSubStore pubSubStore;
    /**
     * CallingSocketHandler.connect falls back to this session when it is given none, so a session
     * set here is the one the next call socket uses.
     */
    private volatile SignedCallSessionConfig sessionConfig;
    private SCSocketConfig socketConfig;
    private SCSubscriberWithTimeout subscriberWithTimeout;
    private volatile SignallingConnectionStrategy signallingConnectionStrategy;
    /**
     * ConcurrentHashMap takes neither null keys nor null values, which is why setDeDuplicator
     * filters both.
     */
    private final Map<Class<?>, DeDuplicator<?>> deDuplicators = new ConcurrentHashMap<>();

    public SCCoreState(Context context) {
        super(context);
    }

    public DataStore getDataStore() {
        return dataStore;
    }

    public void setDataStore(DataStore dataStore) {
        this.dataStore = dataStore;
    }

    public ActionCacheManager getActionCacheManager() {
        return actionCacheManager;
    }

    public void setActionCacheManager(ActionCacheManager actionCacheManager) {
        this.actionCacheManager = actionCacheManager;
    }

    public SCBackButtonManager getBackButtonManager() {
        return backButtonManager;
    }

    public void setBackButtonManager(SCBackButtonManager backButtonManager) {
        this.backButtonManager = backButtonManager;
    }

    public SCCoreHandlers getCoreHandlers() {
        return coreHandlers;
    }

    public void setCoreHandlers(SCCoreHandlers coreHandlers) {
        this.coreHandlers = coreHandlers;
    }

    /**
     * The de-duplicator registered for the given event type, or null if none was set.
     */
    @SuppressWarnings("unchecked")
    public <T> DeDuplicator<T> getDeDuplicator(Class<T> type) {
        // The cast holds because setDeDuplicator only stores a DeDuplicator<T> under its Class<T>.
        // An unregistered type gives null, while a null type makes ConcurrentHashMap.get throw
        // NullPointerException.
        return (DeDuplicator<T>) deDuplicators.get(type);
    }

    public <T> void setDeDuplicator(Class<T> type, DeDuplicator<T> deDuplicator) {
        // A null type is ignored rather than passed to the map, which would throw.
        if (type == null) {
            return;
        }
        // Null unregisters the type. For example, after setDeDuplicator(X.class, d) and then
        // setDeDuplicator(X.class, null), getDeDuplicator(X.class) returns null.
        if (deDuplicator == null) {
            deDuplicators.remove(type);
        } else {
            deDuplicators.put(type, deDuplicator);
        }
    }

    public SCPubSubStore getPubSubStore() {
        return pubSubStore;
    }

    public void setPubSubStore(SCPubSubStore pubSubStore) {
        this.pubSubStore = pubSubStore;
    }

    public SignedCallSessionConfig getSessionConfig() {
        return sessionConfig;
    }

    public void setSessionConfig(SignedCallSessionConfig sessionConfig) {
        this.sessionConfig = sessionConfig;
    }

    public SCSocketConfig getSocketConfig() {
        return socketConfig;
    }

    public void setSocketConfig(SCSocketConfig socketConfig) {
        this.socketConfig = socketConfig;
    }

    public SCSubscriberWithTimeout getSubscriberWithTimeout() {
        return subscriberWithTimeout;
    }

    public void setSubscriberWithTimeout(SCSubscriberWithTimeout subscriberWithTimeout) {
        this.subscriberWithTimeout = subscriberWithTimeout;
    }

    /**
     * Keeps the signalling connection strategy (persistent or intermittent) chosen at init.
     */
    public void setSignallingConnectionStrategy(SignallingConnectionStrategy strategy) {
        // Volatile write, so the strategy chosen at init is visible to any thread that reads it
        // later.
        this.signallingConnectionStrategy = strategy;
    }
}

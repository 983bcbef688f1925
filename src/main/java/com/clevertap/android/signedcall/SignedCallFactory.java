package com.clevertap.android.signedcall;

import android.content.Context;

import com.clevertap.android.signedcall.callmanagement.SCCallController;
import com.clevertap.android.signedcall.callmanagement.SCControllerManager;
import com.clevertap.android.signedcall.callmanagement.backButtonSupport.SCBackButtonManager;
import com.clevertap.android.signedcall.components.media.SIPHandler;
import com.clevertap.android.signedcall.components.socket.SCSocketConfig;
import com.clevertap.android.signedcall.components.socket.SCSocketFactory;
import com.clevertap.android.signedcall.components.socket.calling.CallSockEmitter;
import com.clevertap.android.signedcall.components.socket.calling.CallSockEventsObserver;
import com.clevertap.android.signedcall.components.socket.calling.CallingSocketHandler;
import com.clevertap.android.signedcall.components.socket.signalling.SigSockEmitter;
import com.clevertap.android.signedcall.components.socket.signalling.SigSockEventsObserver;
import com.clevertap.android.signedcall.components.socket.signalling.SignallingSocketHandler;
import com.clevertap.android.signedcall.components.socket.signalling.connectionstrategy.IntermittentConnection;
import com.clevertap.android.signedcall.components.socket.signalling.connectionstrategy.PersistentConnection;
import com.clevertap.android.signedcall.components.socket.signalling.connectionstrategy.SignallingConnectionStrategy;
import com.clevertap.android.signedcall.enums.VoIPCallStatus;
import com.clevertap.android.signedcall.events.SCSystemEvent;
import com.clevertap.android.signedcall.init.SignedCallAPI;
import com.clevertap.android.signedcall.pubsub.Mutations;
import com.clevertap.android.signedcall.pubsub.SCPubSubEventService;
import com.clevertap.android.signedcall.pubsub.SCPubSubState;
import com.clevertap.android.signedcall.pubsub.SCPubSubStore;
import com.clevertap.android.signedcall.reporting.VoIPEventMediator;
import com.clevertap.android.signedcall.reporting.internal.SCSubscriberWithTimeout;
import com.clevertap.android.signedcall.tasks.SCTaskInvoker;
import com.clevertap.android.signedcall.utils.ActionCacheManager;
import com.clevertap.android.signedcall.utils.CallIdCache;
import com.clevertap.android.signedcall.utils.DataStore;
import com.clevertap.android.signedcall.utils.SCAnnotationsHandler;
import com.clevertap.android.signedcall.validation.deduplicator.DeDuplicator;
import com.clevertap.android.signedcall.validation.deduplicator.DeDuplicatorFactory;

/**
 * Factory class for creating and managing SignedCall SDK components.
 * 
 * <p>This factory is responsible for:
 * 
 * <h3>Core State Creation:</h3>
 * <ul>
 *   <li>Creating and configuring SCCoreState with all required dependencies</li>
 *   <li>Setting up PubSub architecture and event services</li>
 *   <li>Initializing data stores and action cache managers</li>
 * </ul>
 * 
 * <h3>Socket Handler Management:</h3>
 * <ul>
 *   <li>Creating signalling socket handlers for server communication</li>
 *   <li>Setting up call socket handlers for media setup</li>
 *   <li>Configuring socket event observers and emitters</li>
 * </ul>
 * 
 * <h3>Call Controller Setup:</h3>
 * <ul>
 *   <li>Initializing call management controllers</li>
 *   <li>Setting up call lifecycle handlers</li>
 * </ul>
 * 
 * <h3>Connection Strategy Configuration:</h3>
 * <ul>
 *   <li>Setting up persistent and intermittent connection strategies</li>
 * </ul>
 * 
 * <h3>Event Processing Setup:</h3>
 * <ul>
 *   <li>Configuring VoIP event mediators</li>
 *   <li>Setting up deduplication services</li>
 * </ul>
 * 
 * <p><b>Usage:</b>
 * <pre>{@code
 * // Create core state (done during SDK initialization)
 * SCCoreState coreState = SignedCallFactory.getCoreState(applicationContext);
 * 
 * // Initialize socket handlers
 * SignedCallFactory.initSigSockHandler();
 * 
 * // Configure connection strategy
 * SignedCallFactory.initSignallingConnectionStrategy(context, true); // Use persistent connections
 * 
 * // Store the session configuration.
 * SignedCallFactory.initSignedCallSessionConfig(sessionConfig);
 * }</pre>
 * 
 * <p>The factory follows the Factory pattern to ensure consistent initialization
 * of all SDK components with proper dependency injection and configuration.
 */
public class SignedCallFactory {

    /**
     * Does nothing when the core state or its handlers are missing. In that case the SIPHandler is
     * held only by the lifecycle handler.
     */
    static void addSIPHandlerToCoreState(SIPHandler sipHandler) {
        SignedCallAPI sdkInstance = SignedCallAPI.getInstance();
        SCCoreState coreState = sdkInstance.getCoreState();
        SCCoreHandlers coreHandlers = null;
        if (coreState != null) {
            coreHandlers = coreState.getCoreHandlers();
        }
        if(coreHandlers != null) {
            coreHandlers.setSipHandler(sipHandler);
            coreState.setCoreHandlers(coreHandlers);
        }
    }

    /**
     * Creates and initializes the complete SCCoreState with all required components.
     * 
     * @param context Application context for component initialization
     * @return Fully configured SCCoreState instance
     */
    public static SCCoreState getCoreState(Context context) {

        // Builds a new core state and handler set on every call. Callers register the result with
        // SignedCallAPI, which the other factory methods read it from.
        SCCoreState coreState = new SCCoreState(context);
        SCCoreHandlers coreHandlers = new SCCoreHandlers();
        
        // Initialize data store and action cache manager
        DataStore dataStore = DataStore.getInstance();
        coreState.setDataStore(dataStore);
        ActionCacheManager actionCacheManager = ActionCacheManager.getInstance();
        coreState.setActionCacheManager(actionCacheManager);
        
        // Initialize annotations handler and pub-sub services
        coreHandlers.setAnnotationsHandler(SCAnnotationsHandler.getInstance());
        SCPubSubEventService pubSubEventService = SCPubSubEventService.getInstance();
        Mutations pubSubMutations = new Mutations(pubSubEventService);
        // The store must exist before the lifecycle handler, because that handler subscribes to
        // phase events in its constructor.
        SCPubSubStore pubSubStore = new SCPubSubStore(pubSubEventService, pubSubMutations);
        coreState.setPubSubStore(pubSubStore);
        // Setup timeout subscriber
        SCSubscriberWithTimeout subscriberWithTimeout = SCSubscriberWithTimeout.get(pubSubEventService);
        coreState.setSubscriberWithTimeout(subscriberWithTimeout);
        
        // Create call lifecycle components
        CallIdCache callIdCache = CallIdCache.getInstance(40000L);
        SCTaskInvoker taskInvoker = new SCTaskInvoker();
        // One task invoker and one call-id cache serve all phases of this lifecycle handler.
        SCVoIPCallLifecycleHandler voIPCallLifecycleHandler = new SCVoIPCallLifecycleHandler(context,
                pubSubStore, taskInvoker, callIdCache);
        coreHandlers.setVoIPCallLifecycleHandler(voIPCallLifecycleHandler);
        // The back button manager receives the same lifecycle handler instance that is stored in
        // the core handlers.
        SCBackButtonManager backButtonManager = new SCBackButtonManager(pubSubEventService, voIPCallLifecycleHandler);

        coreState.setBackButtonManager(backButtonManager);
        
        // Setup de-duplicators for various event types
        DeDuplicator<VoIPCallStatus> voIPCallStatusDeDuplicator =
                DeDuplicatorFactory.getInstance(VoIPCallStatus.class, 40000L);
        // Built with the same argument, 40000L, as the call-id cache.
        coreState.setDeDuplicator(VoIPCallStatus.class, voIPCallStatusDeDuplicator);
        
        DeDuplicator<SCSystemEvent> systemEventDeDuplicator =
                DeDuplicatorFactory.getInstance(SCSystemEvent.class, 40000L);
        // The VoIP status deduplicator stored above is the same instance handed to the event
        // mediator below.
        coreState.setDeDuplicator(SCSystemEvent.class, systemEventDeDuplicator);
        
        // Initialize VoIP event reporting
        new VoIPEventMediator(pubSubEventService, dataStore, voIPCallStatusDeDuplicator).init();
        
        // Create signalling socket components
        SigSockEventsObserver sigSockEventsObserver = new SigSockEventsObserver(context, coreHandlers,
                pubSubStore, dataStore, actionCacheManager);
        // Each observer is created before its emitter because the emitter constructor takes it.
        SigSockEmitter sigSockEmitter = new SigSockEmitter(context, sigSockEventsObserver, pubSubEventService);
        
        // Create call socket components
        CallSockEventsObserver callSockEventsObserver = new CallSockEventsObserver(pubSubStore);
        CallSockEmitter callSockEmitter = new CallSockEmitter(context, callSockEventsObserver);
        
        // Configure socket setup and store in core state
        SCSocketConfig socketConfig = new SCSocketConfig(sigSockEmitter, sigSockEventsObserver, callSockEmitter, callSockEventsObserver);
        coreState.setSocketConfig(socketConfig);
        
        // Create and configure calling socket handler
        CallingSocketHandler callingSocketHandler = (CallingSocketHandler) SCSocketFactory.getSocketInstance(SCSocketFactory.SocketType.CALLING, socketConfig, pubSubStore);
        // The handler gets the core state before the handlers are attached at the end of this
        // method.
        callingSocketHandler.setCoreState(coreState);
        coreHandlers.setCallingSocketHandler(callingSocketHandler);
        
        // Initialize call management components
        SCControllerManager controllerManager = new SCControllerManager();
        SCCallController callController = new SCCallController(dataStore, pubSubEventService);
        // The call controller shares the data store and event service used by the rest of the core
        // state.
        controllerManager.initializeCallManager(callController);
        coreHandlers.setControllerManager(controllerManager);
        
        // Finalize core state configuration
        coreState.setCoreHandlers(coreHandlers);
        // No signalling handler exists yet; initSigSockHandler adds it once this state is
        // registered with SignedCallAPI.
        return coreState;
    }

    /**
     * Initializes the signalling socket handler and adds it to the core handlers.
     */
    public static void initSigSockHandler() {
        // Works on the core state already registered with SignedCallAPI. Does nothing if the
        // state, handlers, socket config or store is missing.
        SignedCallAPI sdkInstance = SignedCallAPI.getInstance();
        SCCoreState coreState = sdkInstance.getCoreState();
        if (coreState != null) {
            SCCoreHandlers coreHandlers = coreState.getCoreHandlers();
            SCSocketConfig socketConfig = coreState.getSocketConfig();
            SCPubSubStore pubSubStore = coreState.getPubSubStore();
            
            if (coreHandlers != null && socketConfig != null && pubSubStore != null) {
                // Create and configure signalling socket handler
                SignallingSocketHandler signallingSocketHandler = (SignallingSocketHandler) SCSocketFactory.getSocketInstance(SCSocketFactory.SocketType.SIGNALLING, socketConfig, pubSubStore);
                
                // Replaces any previously set signalling handler.
                coreHandlers.setSignallingSocketHandler(signallingSocketHandler);
                
                // Update core state with new handlers
                coreState.setCoreHandlers(coreHandlers);
            }
        }
    }

    /**
     * Initializes the signalling connection strategy based on configuration.
     * 
     * @param persistent Whether to use persistent socket connections
     */
    public static void initSignallingConnectionStrategy(Context context, boolean persistent) {
        SignedCallAPI sdkInstance = SignedCallAPI.getInstance();
        SCCoreState coreState = sdkInstance.getCoreState();
        SignallingConnectionStrategy connectionStrategy;
        // A persistent connection needs the context; an intermittent one does not.
        if (persistent) {
            connectionStrategy = new PersistentConnection(context);
        } else {
            connectionStrategy = new IntermittentConnection();
        }
        // Without a core state the strategy is built and then discarded.
        if (coreState != null){
            coreState.setSignallingConnectionStrategy(connectionStrategy);
        }
    }

    /**
     * Updates the session configuration and stores it in the core state.
     * 
     * @param sessionConfig The new session configuration to be applied
     */
    public static void initSignedCallSessionConfig(SignedCallSessionConfig sessionConfig) {
        SignedCallAPI sdkInstance = SignedCallAPI.getInstance();
        SCCoreState coreState = sdkInstance.getCoreState();
        // Both the static SCPubSubState copy and the core state copy are set only when a core
        // state exists. connectCallSock reads the static one.
        if (coreState != null){
            SCPubSubState.sessionConfig = sessionConfig;
            coreState.setSessionConfig(sessionConfig);
        }
    }

}

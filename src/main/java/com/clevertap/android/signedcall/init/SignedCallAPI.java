package com.clevertap.android.signedcall.init;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import com.clevertap.android.sdk.CleverTapAPI;
import com.clevertap.android.sdk.CleverTapInstanceConfig;
import com.clevertap.android.sdk.PushPermissionResponseListener;
import com.clevertap.android.sdk.interfaces.SCDomainListener;
import com.clevertap.android.sdk.pushnotification.PushConstants;
import com.clevertap.android.sdk.task.CTExecutorFactory;
import com.clevertap.android.sdk.task.Task;
import com.clevertap.android.signedcall.BaseCoreState;
import com.clevertap.android.signedcall.ISCVoIPCallLifeCycle;
import com.clevertap.android.signedcall.SCCallingLogger;
import com.clevertap.android.signedcall.SCCoreState;
import com.clevertap.android.signedcall.SCStorageHelper;
import com.clevertap.android.signedcall.SignedCallFactory;
import com.clevertap.android.signedcall.SignedCallSessionConfig;
import com.clevertap.android.signedcall.callmanagement.SCCallController;
import com.clevertap.android.signedcall.enums.CallStatus;
import com.clevertap.android.signedcall.enums.SCCallState;
import com.clevertap.android.signedcall.enums.SignallingChannel;
import com.clevertap.android.signedcall.events.PushSignedCallSystemEventTask;
import com.clevertap.android.signedcall.events.SCEpochStore;
import com.clevertap.android.signedcall.events.SCSystemEvent;
import com.clevertap.android.signedcall.events.SCSystemEventInfo;
import com.clevertap.android.signedcall.events.SCSystemEventUtils;
import com.clevertap.android.signedcall.events.SignedCallTaskManager;
import com.clevertap.android.signedcall.exception.BaseException;
import com.clevertap.android.signedcall.exception.CallException;
import com.clevertap.android.signedcall.exception.InitException;
import com.clevertap.android.signedcall.fcm.FcmPushService;
import com.clevertap.android.signedcall.fcm.FcmUtil;
import com.clevertap.android.signedcall.interfaces.OutgoingCallResponse;
import com.clevertap.android.signedcall.interfaces.SCVoIPCallStatusListener;
import com.clevertap.android.signedcall.interfaces.SignedCallInitResponse;
import com.clevertap.android.signedcall.models.CallConfig;
import com.clevertap.android.signedcall.models.SCCallRequest;
import com.clevertap.android.signedcall.network.Http;
import com.clevertap.android.signedcall.pubsub.SCPubSubEvent;
import com.clevertap.android.signedcall.pubsub.SCPubSubState;
import com.clevertap.android.signedcall.reporting.internal.SCSubscriberWithTimeout;
import com.clevertap.android.signedcall.utils.ActionCacheManager;
import com.clevertap.android.signedcall.utils.DataStore;
import com.clevertap.android.signedcall.utils.SCAnnotationsHandler;
import com.clevertap.android.signedcall.utils.SignedCallUtils;
import com.clevertap.android.signedcall.utils.SocketIOManager;
import com.clevertap.android.signedcall.utils.SocketJobServiceUtil;
import com.clevertap.android.signedcall.validation.IValidator;
import com.clevertap.android.signedcall.validation.SignedCallValidator;
import com.clevertap.android.signedcall.validation.ValidationResult;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SignedCallAPI provides the core functionality for initializing and managing voice calls using the CleverTap Signed Call SDK.
 *
 * This class handles SDK initialization, call management, socket connectivity and integration with CleverTap user profiles
 * and push notification services.
 *
 */
public class SignedCallAPI {

    private static SignedCallAPI instance;
    private final SCAnnotationsHandler annotationsHandler;
    private final IValidator validator;
    private final Http.BackoffCriteriaFailedListener backoffCriteriaFailedListener;
    private final DataStore dataStore;
    private PushPermissionResponseListener pushPermissionResponseListener;
    private CleverTapAPI cleverTapAPI;
    /**
     * The int default of 0 equals LogLevel.INFO until setDebugLevel is called.
     */
    private static int debugLevel;
    private static final SCCallingLogger logger = new SCCallingLogger();
    private SCCoreState coreState;

    /**
     * True means a new call() may start. It is static and public, so it is shared by every
     * instance and by all code that reads it.
     */
    public static boolean canProcessCallRequest = true;

    /**
     * Constructor initializes the SDK components required for handling calls,
     * validation, and backoff logic during retries.
     */
    public SignedCallAPI() {
        // Get the singleton instance of the annotation handler to manage call/init metadata
        this.annotationsHandler = SCAnnotationsHandler.getInstance();

        // Initialize validator for init config, call requests, etc.
        this.validator = new SignedCallValidator();

        // Initialize the DataStore singleton
        this.dataStore = DataStore.getInstance();

        // Set a listener that's triggered if the backoff strategy fails (e.g., exponential backoff limit reached)
        this.backoffCriteriaFailedListener = attempts -> {
            // coreState is read when the listener fires, not when it is built. It stays null until
            // preSetup or getCoreState(context) has run, and in that case no reinit happens.
            getLogger().debug("[SignedCall]", "Session timeout, reinitializing the SDK");
            BaseCoreState state = this.coreState;
            // If coreState is available (which includes context), use it to reinitialize the SDK
            if (state != null) {
                reinitializeSdk(state.getContext());
            } else {
                // Log if context is unavailable for reinitialization, so you know why the SDK might not have restarted
                getLogger().debug("[SignedCall]", "context is not available to reinitializing the SDK");
            }
        };
    }

    /* Internal method to initialize the SDK
    *  @param context           Application context used for initialization
    *  @param initConfiguration Configuration object needed to initialize the Signed Call SDK
    *  @param cleverTapAPI      Instance of CleverTapAPI to associate with the SDK
    *  @param initCallback      Callback to receive initialization success or failure
    */
    private void _init(Context context, SignedCallInitConfiguration initConfiguration, CleverTapAPI cleverTapAPI, SignedCallInitResponse initCallback) {

        // Get CleverTap account ID for registering custom SDK version and account linking
        final String ctAccountId = cleverTapAPI.getAccountId();
        // With a null or empty account ID nothing is registered and initCallback is never invoked;
        // the failure is only logged.
        if (ctAccountId != null && !ctAccountId.isEmpty()) {
            cleverTapAPI.setCustomSdkVersion("ctscsdkversion", 5);
            // Everything after this point runs inside callbacks. Init proceeds only once a device
            // push token is delivered, and then only after the CleverTap ID is fetched.
            cleverTapAPI.setRequestDevicePushTokenListener(new CleverTapAPI.RequestDevicePushTokenListener() {
                @Override
                public void onDevicePushToken(String fcmToken, PushConstants.PushType pushType) {
                    // Handle FCM token retrieval
                    if (fcmToken != null && !fcmToken.isEmpty()) {
                        getLogger().verbose("[SignedCall]", "Device Token is available");
                        // Get CleverTap cleverTapId for identifying the user
                        cleverTapAPI.getCleverTapID(clevertapId -> {
                            try {
                                // A missing CleverTap ID stops init with a log only; the callback
                                // is not notified.
                                if (clevertapId == null || clevertapId.isEmpty()) {
                                    getLogger().debug("[SignedCall]", "CleverTapId is null, can't initialize the Signed Call SDK");
                                    return;
                                }
                                //Prepare init payload for SDK initialization
                                JSONObject initPayload = initConfiguration.getInitJson();
                                // These three keys are added to the JSON returned by getInitJson,
                                // so the init request carries the push token, the account ID and
                                // the GUID.
                                initPayload.put("fcmToken", fcmToken); // Push token
                                initPayload.put("ctAccountId", ctAccountId); // CleverTap account ID
                                initPayload.put("guid", clevertapId); // CleverTap GUID

                                // Save configuration to persistent store
                                saveInitConfigToDataStore(initConfiguration);

                                // Pre-setup for Signed Call SDK internals
                                preSetup(context);

                                // Keep the signalling socket connection open
                                SignedCallUtils.keepSignallingSocketConnectionOpen(context, true);

                                // Proceed with handshake or direct initialization
                                handleHelloEndpoint(context, initConfiguration, cleverTapAPI, initCallback);
                            } catch (JSONException e) {
                                getLogger().debug("[SignedCall]", "Failure while initializing the SDK: " + e.getLocalizedMessage());
                                e.printStackTrace();
                            }
                        });
                    } else {
                        getLogger().debug("[SignedCall]", "fcmToken is null, can't initialize the Signed Call SDK");
                    }
                }

                // The context, config and callback are kept in DataStore so reinitializeSdk can
                // later replay the same initialization without the caller passing them again.
                private void saveInitConfigToDataStore(SignedCallInitConfiguration initConfig) {
                    dataStore.setContext(context);
                    dataStore.setInitConfiguration(initConfig);
                    dataStore.setSignedCallInitResponse(initCallback);
                }
            });
        } else {
            logger.debug("CleverTap's Account Id is missing from CleverTapAPI instance, unable to initialise the Signed Call SDK");
        }
    }

    /**
     * Disables the Signed Call SDK when the domain is unavailable
     * Cleans up socket connections and  pending jobs
     * @param context Application context used for SDK cleanup
     */
    private void disableSdk(Context context) {
        logger.verbose("[SignedCall]", "Domain is unavailable, disabling the SDK until the new domain becomes available!");
        // Once disabled, call() fails with CallFeatureNotAvailable and disconnectSignallingSocket
        // does nothing until the service is enabled again.
        setEnabled(context, false);
        SocketIOManager.resetSocketConfiguration();
        SocketJobServiceUtil.cancelJobService(context);
    }

    /**
     * Returns the current debug log level used by the Signed Call SDK.
     *
     * Debug levels help control the verbosity of logging output.
     * Common values may include:
     *  LogLevel.OFF (no logs),
     *  LogLevel.INFO (basic logs),
     *  LogLevel.DEBUG (detailed logs),
     *  LogLevel.VERBOSE (full internal flow).
     *
     * @return An integer representing the current debug level.
     */
    public static int getDebugLevel() {
        return debugLevel;
    }

    /**
     * Formats a given domain by prefixing it with "https://".
     * This method is typically used to convert a domain like "example.com"
     * into a proper HTTPS URL: "https://example.com".
     *
     * @param domain The domain string to be formatted.
     * @return The domain with the "https://" protocol prepended.
     */
    private String getFormattedDomain(String domain) {
        return "https://" + domain;
    }

    /**
     * Returns the singleton instance of SignedCallAPI.
     * Creates a new instance if one doesn't already exist.
     * This ensures only one instance of the SDK is used throughout the app.
     */
    public static SignedCallAPI getInstance() {
        // The instance is created on first access and reused afterwards.
        if (instance == null) {
            instance = new SignedCallAPI();
        }
        return instance;
    }

    /**
     * Returns the shared SCCallingLogger instance used for logging across the SDK.
     *
     * @return Logger instance for SDK-wide logging
     */
    public static SCCallingLogger getLogger() {
        return logger;
    }

    /**
     * Handles failure during call initiation and reports it through the annotation handler.
     *
     * @param exception The BaseException that resulted in call failure
     * @param callback  The callback to notify about the failure
     */
    private void handleCallFailure(BaseException exception, OutgoingCallResponse callback) {
        annotationsHandler.sendCallAnnotation(callback, 2, exception);
    }

    /**
     * Handles the fetching and handling of the hello endpoint for SDK initialization.
     * Decides whether to use a regional or default hello endpoint based on stored preferences.
     *
     * @param context The application context
     * @param config  SDK initialization configuration
     * @param cleverTapAPI  CleverTap API instance
     * @param initCallback    Initialization response callback
     */
    private void handleHelloEndpoint(Context context, SignedCallInitConfiguration config, CleverTapAPI cleverTapAPI, SignedCallInitResponse initCallback) {
        // When the regional flag is set, the domain listener is never registered. Init then uses
        // whatever hello endpoint is already stored, and domain changes are not tracked.
        boolean useRegionalHello = SCStorageHelper.getBoolean(context, "regionalHelloEndpoint", false);
        if (useRegionalHello) {
            handleInitialization(context, config, initCallback);
        } else {
            cleverTapAPI.setSCDomainListener(new SCDomainListener() {
                @Override
                public void onSCDomainAvailable(String domain) {
                    String helloEndpoint = getFormattedDomain(domain) + "/hello";
                    if (needForSdkResetToRefreshHelloEndpoint(context, helloEndpoint)) {
                        processSdkResetToRefreshHelloEndpoint(context, helloEndpoint);
                    } else {
                        setHelloEndpoint(context, helloEndpoint);
                        // Proceed with other initialization if needed
                        handleInitialization(context, config, initCallback);
                    }
                }

                @Override
                public void onSCDomainUnavailable() {
                    disableSdk(context);
                }
            });
        }
    }

    /**
     * Prepares the SDK for initialization and performs it if valid.
     *
     * @param context The application context
     * @param config  Initialization configuration
     * @param initCallback    Initialization result callback
     */
    private void handleInitialization(Context context, SignedCallInitConfiguration config, SignedCallInitResponse initCallback) {
        // Cached actions and socket settings are cleared before the init request, so the new
        // session does not start from state left by the old one.
        prepareSdkForInitialization();
        performInitialization(context, config, initCallback);
    }

    /**
     * Finalizes and prepares a call request by invoking lifecycle handlers.
     *
     * @param request  The call request object
     * @param callback Callback for call response
     */
    private void initiateCallRequest(SCCallRequest request, OutgoingCallResponse callback) {
        dataStore.setOutgoingCallResponse(callback);
        SCCoreState state = getCoreState();
        if (state != null) {
            ISCVoIPCallLifeCycle handler = state.getCoreHandlers().getVoIPCallLifecycleHandler();
            if (handler != null) {
                handler.onCallRequestInitiated(request, state);
            }
        }
    }

    /**
     * Attempts to delay call initiation until socket reconnects or times out.
     *
     * @param onSuccess Callback to execute when socket is authenticated
     * @param onFailure Callback to execute on failure or timeout
     */
    private void invalidateSocketReconnection(SCSubscriberWithTimeout.SuccessCallback onSuccess,
                                              SCSubscriberWithTimeout.FailureCallback onFailure) {
        // Assumes coreState is already set. No null check is made here.
        SCCoreState state = getCoreState();
        // The subscriber is registered before the reconnect is forced, so an authentication that
        // completes quickly is not missed. If ON_SIGSOCK_AUTHENTICATED does not arrive within the
        // 5-second timeout, onFailure runs instead.
        state.getSubscriberWithTimeout().subscribe(SCPubSubEvent.ON_SIGSOCK_AUTHENTICATED, onSuccess, onFailure, 5L);
        getLogger().debug("[SignedCall]", "Invalidating the socket reconnection to process the outgoing call request");
        SocketIOManager.disconnectAndReconnect();
    }

    /**
     * Checks if a new hello endpoint is different from the cached one,
     * indicating the need to reset the SDK to refresh the endpoint.
     *
     * @param context       The application context
     * @param helloEndpoint The new hello endpoint to validate
     * @return true if a reset is needed, false otherwise
     */
    private boolean needForSdkResetToRefreshHelloEndpoint(Context context, String helloEndpoint) {
        String cachedHelloEndpoint = getCachedHelloEndpoint(context);
        return cachedHelloEndpoint != null && !cachedHelloEndpoint.equals(helloEndpoint);
    }

    /**
     * Performs the core initialization using the handler and annotations handler.
     *
     * @param context The application context
     * @param config  Configuration for initialization
     * @param callback Callback to notify result
     */
    private void performInitialization(Context context, SignedCallInitConfiguration config, SignedCallInitResponse callback) {
        SCInitHandler.handleInitialization(context, config, callback, this.annotationsHandler);
    }

    /**
     * Pre-initializes SDK state such as coreState, static resources, and cancels any JobService.
     * Must be called before actual initialization begins.
     *
     * @param context The application context
     */
    private void preSetup(Context context) {
        // setCoreState must run before preloadBrandLogo, because getSignedCallConfig returns null
        // until coreState exists.
        setCoreState(context);
        SignedCallUtils.preloadBrandLogo(context, getSignedCallConfig());
        // Any scheduled socket job is cancelled here, so no stale job runs alongside the socket
        // set up by the new init or push.
        SocketJobServiceUtil.cancelJobService(context);
    }

    /**
     * Clears cached actions and resets the socket configuration before initialization.
     */
    private void prepareSdkForInitialization() {
        ActionCacheManager.getInstance().resetCache();
        SocketIOManager.resetSocketConfiguration();
    }

    /**
     * Initializes the outgoing call request by validating the input data,
     * creating a SCCallRequest object, and verifying network and socket connectivity.
     *
     * @param context     The application context
     * @param cuidJson    JSON containing the sender's CUID for call authentication
     * @param callId      The unique identifier for the call
     * @param receiverJson JSON payload containing details of the receiver
     * @param response    Callback to be executed on success or failure of the call initiation
     */
    private void processCallRequest(Context context, JSONObject cuidJson, String callId, JSONObject receiverJson, OutgoingCallResponse response) {
        // Convert the JSON data into a structured SCCallRequest object for further processing
        SCCallRequest callRequest = SCCallRequest.fromJson(callId, cuidJson, receiverJson);

        // Validate the call request data to ensure all mandatory fields and correct formatting
        ValidationResult validationResult = validator.validateCallRequest(context, callRequest);

        if (!validationResult.isSuccess()) {
            // If validation fails, extract the exception and handle the failure using the callback
            BaseException exception = validationResult.getBaseException();
            handleCallFailure(exception, response);
            return;
        }
        // If validation is successful, move to check if the device has a working internet connection
        // for making the outgoing call.
        validateNetworkForCallRequest(context, callRequest, response);
    }

    /**
     * Updates the hello endpoint and triggers a reset of the SDK if needed.
     *
     * @param context       The application context
     * @param helloEndpoint The new endpoint URL
     */
    private void processSdkResetToRefreshHelloEndpoint(Context context, String helloEndpoint) {
        // The new endpoint is stored before the busy check. A reset that is deferred until the
        // call ends therefore already sees the new endpoint.
        setHelloEndpoint(context, helloEndpoint);
        if (!DataStore.getInstance().isClientBusyOnVoIP()) {
            logger.verbose("[SignedCall]", "Domain of helloEndpoint has been changed, resetting the SDK!");
            reinitializeSdk(context);
        } else {
            logger.verbose("[SignedCall]", "Caching the request of SDK reset due to ongoing call, will process once the call gets ended");
            // This persisted flag marks the pending reset so it can be processed after the call.
            // logout removes it together with the session keys.
            SCStorageHelper.putBoolean(context, "needSdkResetForDomain", true);
        }
    }

    /**
     * Shows pre-permission prompt for push notifications if needed before initialization.
     *
     * @param context          Application context
     * @param pushPrimerPayload JSON payload for custom priming UI
     * @param config           SDK init config
     * @param cleverTapAPI     CleverTap instance
     * @param initCallback     Callback for result
     */
    private void promptPushPrimer(Context context, JSONObject pushPrimerPayload, SignedCallInitConfiguration config,
                                  CleverTapAPI cleverTapAPI, SignedCallInitResponse initCallback) {
        // A listener from an earlier init attempt is removed first, so repeated init calls do not
        // leave several listeners that would each start _init on one grant.
        if (pushPermissionResponseListener != null) {
            cleverTapAPI.unregisterPushPermissionNotificationResponseListener(pushPermissionResponseListener);
        }

        // A grant runs the full _init path; a denial reports
        // NotificationPermissionRequiredException through initCallback.
        pushPermissionResponseListener = isGranted -> {
            if (isGranted) {
                _init(context, config, cleverTapAPI, initCallback);
            } else {
                annotationsHandler.sendInitAnnotations(initCallback, 2,
                        InitException.NotificationPermissionRequiredException);
            }
        };
        // The listener is registered before the primer is shown, so the user's answer always
        // reaches it.
        cleverTapAPI.registerPushPermissionNotificationResponseListener(pushPermissionResponseListener);
        cleverTapAPI.promptPushPrimer(pushPrimerPayload);
    }

    public static void setDebugLevel(int debugLevel) {
        SignedCallAPI.debugLevel = debugLevel;
    }

    /**
     * Stores a newly fetched hello endpoint in preferences.
     *
     * @param context       The application context
     * @param helloEndpoint The hello endpoint URL to store
     */
    @SuppressLint("RestrictedApi")
    private void setHelloEndpoint(Context context, String helloEndpoint) {
        logger.verbose("[SignedCall]", "Setting hello endpoint to prefs: " + helloEndpoint);
        SCStorageHelper.putString(context, "helloEndpoint", helloEndpoint);
    }

    /**
     * Validates the network conditions required for an outgoing call request.
     *
     * This method asynchronously checks if the device has:
     * 1. Active internet access using {@link SignedCallUtils#hasInternetAccess(Context)}
     * 2. Adequate network bandwidth using {@link SignedCallUtils#isNetworkBandwidthGood()}
     *
     * Based on the result of the checks:
     * - If there's no internet, it annotates a {@link BaseException#NoInternetException}.
     * - If the bandwidth is insufficient, it annotates a {@link CallException#BadNetworkException}.
     * - Otherwise, it forwards the call request to {@link #validateSocketForCallRequest} for further processing.
     *
     * @param context  The Android application context.
     * @param request  The outgoing call request object containing call details like callId, CUID etc.
     * @param response Callback interface for handling call success or failure after annotations.
     *
     */
    private void validateNetworkForCallRequest(Context context, SCCallRequest request, OutgoingCallResponse response) {
        // Atomic flags to track connectivity and bandwidth status
        AtomicBoolean hasInternetConnection = new AtomicBoolean(false);
        AtomicBoolean hasGoodNetworkBandwidth = new AtomicBoolean(false);

        // Retrieve CleverTap instance config for threading
        CleverTapInstanceConfig cleverTapConfig = getInstance().getCleverTapConfig();

        // Without a config no task can be built. The call slot is freed and the callback gets
        // CallFeatureNotAvailable, as for a call before init.
        if (cleverTapConfig == null) {
            getLogger().debug("[SignedCall]", "cleverTapInstanceConfig is null, can't initiate the call request");
            canProcessCallRequest = true;
            handleCallFailure(CallException.CallFeatureNotAvailable, response);
            return;
        }

        // Create a background task to perform network checks on IO thread
        final Task<Void> task = CTExecutorFactory.executors(cleverTapConfig).ioTask();

        // After network checks complete, decide next steps
        task.addOnSuccessListener(result -> {
            // Internet is checked before bandwidth, so with no connection the caller gets
            // NoInternetException, never BadNetworkException.
            if (!hasInternetConnection.get()) {
                annotationsHandler.sendCallAnnotation(response, 2, BaseException.NoInternetException);
                return;
            }

            if (!hasGoodNetworkBandwidth.get()) {
                annotationsHandler.sendCallAnnotation(response, 2, CallException.BadNetworkException);
                return;
            }
            // Network is valid, proceed to socket check
            validateSocketForCallRequest(request, response);
        });

        // Execute the network checks on a background thread
        task.execute("networkValidationForVoIPCall", () -> {
            hasInternetConnection.set(SignedCallUtils.hasInternetAccess(context));
            hasGoodNetworkBandwidth.set(SignedCallUtils.isNetworkBandwidthGood());
            return null;
        });
    }

    /**
     * Validates the signalling socket connection before proceeding with an outgoing call request.
     *
     * The method handles three possible socket states:
     * 1. Connected: Directly initiates the call request.
     * 2. Reconnecting: Waits and retry mechanism before invoking the success callback.
     * 3. Disconnected: Invokes the failure callback to indicate the call cannot proceed.
     *
     * @param request      The outgoing call request object containing call details.
     * @param outgoingCallResponse Callback interface to handle success or failure after socket validation.
     */
    private void validateSocketForCallRequest(SCCallRequest request, OutgoingCallResponse outgoingCallResponse) {

        SCSubscriberWithTimeout.SuccessCallback onSocketReady = () -> initiateCallRequest(request, outgoingCallResponse);

        SCSubscriberWithTimeout.FailureCallback onSocketFailure = () -> {
            handleCallFailure(CallException.SignallingSocketConnectionRequiredException, outgoingCallResponse);
        };

        // The states are checked in order connected, reconnecting, other. Only a reconnecting
        // socket gets the delayed path; any other non-connected state fails at once.
        if (SocketIOManager.isSocketConnected()) {
            getLogger().verbose("[SignedCall]", "Socket is connected. Initiating call request");
            onSocketReady.onSuccess();
        } else if (SocketIOManager.isSocketReconnecting()) {
            getLogger().debug("[SignedCall]", "Socket is in a reconnection state due to network loss/switch. " +
               "Processing the outgoing call request with some delay!");
            invalidateSocketReconnection(onSocketReady, onSocketFailure);
        } else {
            getLogger().debug("[SignedCall]", "Socket is not connected. Unable to process outgoing call request.");
            onSocketFailure.onFailure();
        }
    }

    /**
     * Initiates an outgoing call request with the provided CUID, call ID, and receiver payload.
     *
     * This method performs the following checks:
     * 1. Verifies if the Signed Call SDK is enabled.
     * 2. Checks if the SDK is allowed to process a new call request.
     * 3. Delegates to {@link #processCallRequest} for further processing.
     *
     * @param context       The Android application context.
     * @param senderCuid    The sender's CleverTap Unified ID (CUID) used for call authentication.
     * @param callId        The unique identifier for the outgoing call request.
     * @param receiverJson  A JSON object containing the recipient's details (e.g., CUIDs).
     * @param callback      An callback to receive call-related responses (success, failure, etc).
     */
    public void call(Context context, String senderCuid, String callId,
                     JSONObject receiverJson, OutgoingCallResponse callback) {

        // Check if the Signed Call Service is enabled in the SDK
        if (!isEnabled(context)) {
            handleCallFailure(CallException.CallFeatureNotAvailable, callback);
            return;
        }

        // Ensure no other call request is being processed
        if (!canProcessCallRequest()) {
            handleCallFailure(CallException.CanNotProcessCallRequest, callback);
            return;
        }
        // Block further call requests until current processing is complete
        canProcessCallRequest = false;
        try {
            // Build the sender CUID payload required for the call request
            JSONObject cuidJson = new JSONObject();
            cuidJson.put("cuid", senderCuid);
            // Start processing the call request
            processCallRequest(context, cuidJson, callId, receiverJson, callback);
        } catch (JSONException ignored) {}
    }

    /**
     * Returns the processing state of call request.
     * @return A boolean indicating whether the call request can be processed or not
     */
    public Boolean canProcessCallRequest() {
        return canProcessCallRequest;
    }

    /**
     * Disconnects the signalling socket connection and disables its reconnection state.
     *
     * NOTE: Signalling socket is the one which helps in exchanging call-related events/annotations (SDP offer, candidate etc)
     * between two or more parties.
     *
     * @param context Application context.
     */
    public void disconnectSignallingSocket(Context context) {
        SCCoreState state = getCoreState();

        // Both a core state and an enabled service are required. Otherwise the keep-open setting
        // is left unchanged and the socket is not touched.
        if (state != null && isEnabled(context)) {
            // Keep-open is turned off before disconnecting, so the socket is not reopened after
            // this deliberate disconnect.
            SignedCallUtils.keepSignallingSocketConnectionOpen(context, false);
            state.getCoreHandlers().getSignallingSocketHandler().disconnectSocket();
        } else {
            getLogger().debug("[SignedCall]", "Invalid operation as Signed Call CoreState is not instantiated yet.");
        }
    }

    /**
     * Returns a listener which is triggered when the backoff criteria fail.
     *
     * @return BackoffCriteriaFailedListener instance
     */
    public Http.BackoffCriteriaFailedListener getBackoffCriteriaFailedListener() {
        return backoffCriteriaFailedListener;
    }

    /**
     * Retrieves the cached helloEndpoint from SharedPreferences.
     *
     * @param context The application context
     * @return The cached hello endpoint, or fallback one, if not found
     */
    public String getCachedHelloEndpoint(Context context) {
        // The stored "helloEndpoint" is read, with "fallbackHelloEndpoint" used when it is
        // missing.
        return SCCacheUtils.getStringWithFallback(context, "helloEndpoint", "fallbackHelloEndpoint");
    }

    /**
     * Returns the call controller responsible for managing call actions.
     *
     * @return SCCallController instance from SCCoreState
     */
    public SCCallController getCallController() {
        // Requires coreState to be set; this method does no null check.
        return getCoreState().getCoreHandlers().getControllerManager().getCallController();
    }

    /**
     * Retrieves the CleverTapAPI instance associated with this SignedCallAPI.
     *
     * @return The CleverTapAPI instance.
     */
    public CleverTapAPI getCleverTapApi() {
        return cleverTapAPI;
    }

    /**
     * Retrieves the CleverTapInstanceConfig associated with the active CleverTapAPI instance.
     *
     * @return The CleverTapInstanceConfig object, or null if CleverTapAPI or its internal state is unavailable.
     */
    @SuppressLint("RestrictedApi")
    public CleverTapInstanceConfig getCleverTapConfig() {
        // Returns null when either the CleverTap instance or its core state is missing. Callers
        // such as logout and the network check stop on null.
        return cleverTapAPI != null && cleverTapAPI.getCoreState() != null
                ? cleverTapAPI.getCoreState().getConfig()
                : null;
    }

    /**
     * Returns the SCCoreState object containing internal SDK components and dependencies.
     *
     * @return SCCoreState instance
     */
    public SCCoreState getCoreState() {
        return coreState;
    }

    /**
     * Retrieves the SignedCallSessionConfig associated with the current SC session.
     *
     * @return The SignedCallSessionConfig object, or null if CoreState is not instantiated yet.
     */
    public SignedCallSessionConfig getSignedCallConfig() {
        return getCoreState() != null ? getCoreState().getSessionConfig() : null;
    }

    /**
     * Handles incoming FCM (Firebase Cloud Messaging) push messages and processes VoIP call-related actions.
     * This method listens for push messages, extracts payload information, and initiates call logic
     * if the push contains VoIP-specific data such as "incoming-call" or "cancel".
     *
     * @param context The application context used for setup and service interactions.
     * @param bundle  The network payload of the push message, containing the call data.
     */
    public void handleFcmMessage(Context context, Bundle bundle) {
        try {
            // Pre-setup necessary configurations before handling the push message.
            preSetup(context);

            // Log debug information to track the VoIP push handling
            getLogger().debug("[SignedCall]", "VoIP Push Handling");

            // Reset any expired call IDs to ensure fresh handling of incoming calls.
            FcmUtil.getInstance().resetExpiredCallId();

            // Check if the network bundle contains an action to handle
            if (bundle.containsKey("action")) {
                String action = bundle.getString("action");

                // Check if the bundle contains a payload to process
                if (bundle.containsKey("payload")) {
                    // The payload is tagged with the FCM channel and the incoming direction before
                    // CallConfig is built from it. A "payload" that is not valid JSON throws and
                    // ends in the catch below.
                    JSONObject payloadJson = new JSONObject(bundle.getString("payload"));
                    payloadJson.put("signallingChannel", SignallingChannel.FCM);
                    payloadJson.put("callDirection", "incoming");

                    // If the call ID from FCM is the same as the one in the config, no action is needed
                    if (SignedCallUtils.isExistingVoipCallIdSame(payloadJson, SCPubSubState.callConfig)) {
                        getLogger().debug("[SignedCall]", "VoIP call ID in FCM push is the same as in the callConfig. No action needed.");
                        return;
                    }

                    Intent fcmPushIntent = null;
                    // Create a call configuration object using the parsed JSON payload
                    CallConfig callConfig = CallConfig.createInstance(payloadJson, null);

                    // A payload that CallConfig cannot parse is logged and dropped, and no service
                    // is started.
                    if (callConfig != null) {
                        // Handle specific actions for "incoming-call" and "cancel"
                        switch (action) {
                            case "incoming-call":
                                // For an incoming call action, create the corresponding FCM push service intent
                                fcmPushIntent = FcmPushService.getIntent(context, "incoming-call", callConfig);
                                break;
                            case "cancel":
                                // For a cancel action, create the corresponding FCM push service intent
                                fcmPushIntent = FcmPushService.getIntent(context, "cancel", callConfig);
                                break;
                            default:
                                // No action handling required for other cases
                                break;
                        }
                        // Start the service to process the call action
                        if (fcmPushIntent != null) {
                            context.startService(fcmPushIntent);
                        }
                    } else {
                        getLogger().debug("[SignedCall]", "Failure while parsing the incoming call's FCM push payload");
                    }
                }
            }
        } catch (Exception e) {
            // Log any errors while processing the push message
            getLogger().debug("[SignedCall]", "Failed to parse the incoming call payload: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /**
     * Initializes the SignedCallAPI with the provided configuration.
     *
     * @param context           The application context.
     * @param initConfiguration The initialization configuration for the Signed Call SDK.
     * @param cleverTapAPI      The CleverTapAPI instance.
     * @param initCallback      Callback to receive the initialization response.
     */
    @SuppressLint("NewApi")
    public void init(Context context, SignedCallInitConfiguration initConfiguration,
                     CleverTapAPI cleverTapAPI, SignedCallInitResponse initCallback) {

        // The CleverTap instance is stored before validation, so even an init that fails
        // validation replaces the previously held instance.
        setCleverTapApi(cleverTapAPI);
        // Validate the initialization configuration (e.g., checks null values, mandatory fields).
        ValidationResult result = validator.validateInitConfiguration(context, initConfiguration, cleverTapAPI);

        if (!result.isSuccess()) {
            // If validation fails, report the error through the callback and stop further processing.
            BaseException error = result.getBaseException();
            annotationsHandler.sendInitAnnotations(initCallback, 2, error);
            return;
        }

        // Check if both the device and the application target an API level above 32.
        if (SignedCallUtils.isDeviceAndApplicationTargetsAbove(context, Build.VERSION_CODES.S_V2)) {

            // Retrieve push primer payload from the config (used to prompt the user).
            JSONObject pushPrimerPayload = initConfiguration.getPushPrimerPayload();

            // If notification permission is not required, proceed to normal initialization.
            if (!initConfiguration.isNotificationPermissionRequired()) {
                // The order is: permission not required, then init directly; primer payload given,
                // then prompt; otherwise init only if permission is already granted.
                _init(context, initConfiguration, cleverTapAPI, initCallback);
                return;
            }

            // If push primer payload is provided, attempt to prompt a push permission dialog.
            if (pushPrimerPayload != null) {
                promptPushPrimer(context, pushPrimerPayload, initConfiguration, cleverTapAPI, initCallback);
                return;
            }

            // If permission is not granted and not prompted, notify callback with error.
            if (!SignedCallUtils.isPushPermissionGranted(context)) {
                annotationsHandler.sendInitAnnotations(initCallback, 2,
                        InitException.NotificationPermissionRequiredException);
            } else {
                // Permission already granted, proceed with initialization.
                _init(context, initConfiguration, cleverTapAPI, initCallback);
            }

        } else {
            // For lower API levels, directly proceed with initialization.
            _init(context, initConfiguration, cleverTapAPI, initCallback);
        }
    }

    /**
     * Checks whether the Signed Call Service is enabled in the app.
     *
     * @param context The application context.
     * @return true if the Signed Call Service is enabled, false otherwise.
     */
    public Boolean isEnabled(Context context) {
        // A null context reads as disabled, and so does a flag that was never stored.
        return context != null ? SCStorageHelper.getBoolean(context, "isSCServiceEnabled", false) : false;
    }

    /**
     * Performs logout operations by clearing stored session data, cache values, and resetting socket states.
     *
     * Logout steps:
     * 1. Clear all stored session values from SharedPreferences.
     * 2. Reset PubSubState instance configuration.
     * 3. Reset the socket configuration.
     * 4. Cancel any JobService in progress.
     * 5. Reset the call flags.
     *
     * @param context Application context
     */
    public void logout(Context context) {
        CleverTapInstanceConfig cleverTapConfig = getCleverTapConfig();

        if (cleverTapConfig == null) {
            logger.debug("[SignedCall]", "CleverTap config is null, can't perform logout");
            return;
        }

        // Run logout steps asynchronously on the IO thread
        CTExecutorFactory.executors(cleverTapConfig).ioTask().execute("logout", () -> {
            try {
                // These keys are cleared in one edit and written at once, so a crash right after
                // logout does not leave a half-cleared session.
                SharedPreferences.Editor editor = SCStorageHelper.getPreferences(context).edit();
                editor.remove("activeSession");
                editor.remove("signedCallInitConfig");
                editor.remove("signallingJwt");
                editor.remove("needSdkResetForDomain");
                editor.remove("signed_call_never_ask_again");
                editor.remove("isSCServiceEnabled");
                editor.remove("keepSignallingSocketOpened");
                SCStorageHelper.persistImmediately(editor);

                SCPubSubState.resetInstanceConfigState();
                SocketIOManager.resetSocketConfiguration();
                SocketJobServiceUtil.cancelJobService(context);
                // A delay of 0 makes the call flags reset as soon as the handler runs, so new
                // calls are allowed again after logout.
                resetCallFlags(0);
            } catch (Exception e) {
                logger.debug("[SignedCall]", "Exception while logging out from the SDK: " + e.getLocalizedMessage());
                e.printStackTrace();
            }
            return null;
        });
    }

    /**
     * Pushes a system event related to a Signed Call lifecycle action to CleverTap.
     *
     * @param event     The system event type to be reported (e.g., call started, call ended).
     * @param info      Encapsulates details associated with the call event such as call ID, reason codes, etc.
     * @param timestamp Epoch time at which the event occurred.
     */
    public void pushSCSystemEvent(SCSystemEvent event, SCSystemEventInfo info, long timestamp) {
        try {
            Context context = DataStore.getInstance().getAppContext();

            if (context == null) {
                getLogger().debug("application context can't be null to record the system event");
                return;
            }

            String callId = info.getCallId();
            String eventName = event.getName();

            // Check for duplication
            if (!getCoreState(context).getDeDuplicator(SCSystemEvent.class).shouldProcessEvent(callId, event, timestamp)) {
                getLogger().verbose("[SignedCall]", "Duplicate system event detected: " + eventName + " for callId: " + callId + " at timestamp: " + timestamp);
                return;
            }

            // Extract necessary configuration data
            SignedCallSessionConfig sessionConfig = getSignedCallConfig();

            if (sessionConfig == null) {
                getLogger().debug("[SignedCall]", "SignedCall config can't be null to record the system event");
                return;
            }

            String ctAccountId = sessionConfig.getCtAccountId();
            String scAccountId = sessionConfig.getAccountId();
            // Ensure essential identifiers are not null
            if (ctAccountId == null || scAccountId == null) {
                logger.debug("[SignedCall]", "SC system event details are null! dropping further processing");
                return;
            }

            // Construct event payload for analytics or logging
            JSONObject eventPayload = new JSONObject();
            eventPayload.put("ct_account_id", ctAccountId);
            eventPayload.put("sc_account_id", scAccountId);
            eventPayload.put("guid", sessionConfig.getCleverTapId());
            eventPayload.put("cuid", sessionConfig.getCuid());
            eventPayload.put("call_id", info.getCallId());
            eventPayload.put("context", info.getCallContext());
            eventPayload.put("epoch", timestamp);
            eventPayload.put("platform", "android");
            eventPayload.put("sdk_version", "0.0.5.7");
            if (info.getSignallingChannel() != null) {
                eventPayload.put("channel", info.getSignallingChannel().getChannelName());
            }

            // Include extra metadata for SC_END events
            if (event.equals(SCSystemEvent.SC_END)) {
                // For SC_END events, getCallStatus() is assumed to be non-null.
                String callStatus = info.getCallStatus().getName();
                eventPayload.put("call_status", callStatus);
                if (SCPubSubState.duplicateCallFlag != null)
                    eventPayload.put("dup_flag", SCPubSubState.duplicateCallFlag);

                // Add decline reason if call was declined
                if (callStatus.equals(CallStatus.CALL_DECLINED.getName())) {
                    CallStatus.DeclineReason reason = info.getDeclineReason();
                    if (reason != null) {
                        eventPayload.put("reason", reason.getReason());
                        eventPayload.put("reason_code", reason.getReasonCode());
                        // Add current_call_id only for busy reasons
                        if (reason == CallStatus.DeclineReason.USER_BUSY_ON_PSTN || reason == CallStatus.DeclineReason.USER_BUSY_ON_VOIP) {
                            // With no current call config, this puts null, so "current_call_id" is
                            // omitted from the payload.
                            eventPayload.put("current_call_id", SCPubSubState.callConfig != null ? SCPubSubState.callConfig.getCallId() : null);
                        }
                    }
                } else if (callStatus.equals(CallStatus.CALL_CANCELLED.getName())) {
                    // Add cancel reason if call was cancelled
                    CallStatus.CancelReason reason = info.getCancelReason();
                    if (reason != null) {
                        eventPayload.put("reason", reason.getReason());
                        eventPayload.put("reason_code", reason.getReasonCode());
                    }
                }
                // The epoch map is skipped for declined calls that carry a decline reason
                boolean isDeclineWithReason = callStatus.equals(CallStatus.CALL_DECLINED.getName()) && info.getDeclineReason() != null;

                if (!isDeclineWithReason) {
                    // Add epochMap for all other scenarios
                    SCEpochStore epochStore = SCPubSubState.getEpochStore();
                    if (epochStore != null) {
                        Map<String, Long> epochMap = epochStore.getEpochMap();
                        if (epochMap != null) {
                            for (Map.Entry<String, Long> entry : epochMap.entrySet()) {
                                // Epoch entries become top-level keys of the payload. An entry
                                // with the same name as a field set above replaces that field.
                                eventPayload.put(entry.getKey(), entry.getValue());
                            }
                        }
                    }
                }
            }

            // Add refresh info only for SC_INCOMING and SC_OUTGOING events
            if (event == SCSystemEvent.SC_INCOMING || event == SCSystemEvent.SC_OUTGOING) {
                SCSystemEventUtils.addRefreshInfoToEventProps(context, eventPayload);
            }

            // Execute async task to push the event
            PushSignedCallSystemEventTask pushSystemEventTask =
                    new PushSignedCallSystemEventTask(context, sessionConfig, event, eventPayload);
            logger.verbose("[SignedCall]", "Raising the system event for " + event + ": \n" + eventPayload);
            // Execute the system event task asynchronously using the task manager
            SignedCallTaskManager.getInstance().postAsyncSafely("ProcessSignedCallSystemEvents", pushSystemEventTask);
        } catch (JSONException e) {
            logger.debug("[SignedCall]", "Problem process push system event! dropping further processing");
            e.printStackTrace();
        }
    }

    /**
     * Registers a VoIP call status listener for broadcasting call-related status updates in the host app.
     *
     * @param callStatusListener The listener to receive call status callbacks.
     */
    public void registerVoIPCallStatusListener(SCVoIPCallStatusListener callStatusListener) {
        dataStore.setVoipCallStatusListener(callStatusListener);
    }

    /**
     * Reinitializes the Signed Call SDK by clearing existing credentials and preferences,
     * and performing reinitialization with the previously stored configuration.
     *
     * @param context The application context
     */
    public void reinitializeSdk(Context context) {
        // Reinit needs both a context and the config saved by an earlier init. Without either it
        // logs and stops, and no stored state is touched.
        if (context == null) {
            getLogger().debug("[SignedCall]", "Application context is required to reinitialize the SDK");
            return;
        }

        DataStore dataStore = DataStore.getInstance();
        SignedCallInitConfiguration initConfig = dataStore.getInitConfiguration();

        if (initConfig == null) {
            getLogger().debug("[SignedCall]", "initConfiguration is not available to reinitialize the SDK");
            return;
        }

        // Clear existing session and credentials
        SCStorageHelper.remove(context, "activeSession");
        // The session and auth endpoint are removed so the fresh init cannot reuse credentials
        // from the old session.
        SCStorageHelper.remove(context, "authEndpoint");

        // Disable SDK and reset socket configuration
        setEnabled(context, false);
        SocketIOManager.resetSocketConfiguration();

        // Perform fresh initialization
        performInitialization(context, initConfig, DataStore.getInstance().getSignedCallInitResponse());
    }

    /**
     * Resets the call flags and configurations after the current call ends, allowing new calls to be processed.
     *
     * @param delay The delay before resetting the call flags.
     */
    public void resetCallFlags(int delay) {
        // All four resets run together after the delay, so the busy state, the call state and the
        // cache change at the same moment that new calls are allowed.
        SignedCallUtils.delayedHandler(delay, () -> {
            DataStore.getInstance().setClientBusyOnVoIP(Boolean.FALSE);
            SignedCallAPI.canProcessCallRequest = true;
            DataStore.getInstance().setCallState(SCCallState.NO_CALL);
            ActionCacheManager.getInstance().resetCache();
        });
    }

    /**
     * Associates a CleverTapAPI instance with this SignedCallAPI instance.
     *
     * @param cleverTapAPI The CleverTapAPI instance to associate.
     */
    public void setCleverTapApi(CleverTapAPI cleverTapAPI) {
        this.cleverTapAPI = cleverTapAPI;
    }

    /**
     * Sets the CoreState for SC lifecycle managements if not already initialized
     */
    void setCoreState(Context context) {
        // coreState is created once. Later calls with another context keep the first instance.
        if (getCoreState() == null) {
            coreState = SignedCallFactory.getCoreState(context);
            getLogger().verbose("[SignedCall]", "CoreState is set");
        }
    }

    /**
     * Enables or disables the Signed Call Service in the SDK.
     *
     * @param context The application context.
     * @param enabled true to enable the Signed Call Service, false to disable.
     */
    public void setEnabled(Context context, boolean enabled) {
        // With a null context the stored state is left unchanged.
        if (context != null) {
            SCStorageHelper.putBoolean(context, "isSCServiceEnabled", enabled);
        }
    }

    /**
     * A null context returns the current coreState unchanged, which is null if none was created
     * yet.
     */
    public SCCoreState getCoreState(Context context) {
        // Lazily initialize the SCCoreState to ensure it's only created once
        if (context != null && coreState == null) {
            // This creates coreState the same way as setCoreState, so either path yields the
            // single shared instance.
            coreState = SignedCallFactory.getCoreState(context);
        }
        return coreState;
    }

    /**
     * Annotation to represent different logging levels in the SDK.
     *
     * Use these constants to control the verbosity of logs printed to the console.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface LogLevel {

        /**
         * Basic logs: Useful for general app flow and normal logging.
         */
        int INFO = 0;

        /**
         * No logs: Disables all SDK logging output.
         */
        int OFF = -1;

        /**
         * Detailed logs: Helpful for debugging and deeper investigation.
         */
        int DEBUG = 2;

        /**
         * Verbose logs: Highly detailed, may include internal flow; not recommended for production.
         */
        int VERBOSE = 3;
    }
}

package com.clevertap.android.signedcall.reporting.internal;

import com.clevertap.android.signedcall.init.SignedCallAPI;
import com.clevertap.android.signedcall.pubsub.SCPubSubEvent;
import com.clevertap.android.signedcall.pubsub.SCPubSubEventListener;
import com.clevertap.android.signedcall.pubsub.SCPubSubEventService;
import com.clevertap.android.signedcall.utils.SCTimeoutHandler;

// This class is used to subscribe to a event and run a callback when the event is triggered and setup a timeout to run a callback if the event is not triggered within the timeout
// This is a generic class that can be used to any pubsub subscription with timeout
public class SCSubscriberWithTimeout {
    private final SCPubSubEventService pubSubEventService; // Event service for pub-sub

    // Private constructor to enforce static factory method usage
    private SCSubscriberWithTimeout(SCPubSubEventService pubSubEventService) {
        this.pubSubEventService = pubSubEventService;
    }

    // Factory method to get an instance of the class
    public static SCSubscriberWithTimeout get(SCPubSubEventService pubSubEventService) {
        return new SCSubscriberWithTimeout(pubSubEventService);
    }

    // Method to handle successful event receipt and cancel the timeout
    private void handleSuccessAndCancelTimeout(SCTimeoutHandler timeoutHandler, SuccessCallback onSuccess) {
        // The success callback runs before the timeout is cancelled.
        onSuccess.onSuccess(); // Execute success callback
        timeoutHandler.cancelTimeout(); // Cancel the timeout handler
    }

    // Method to handle timeout for an event
    private void handleTimeout(SCTimeoutHandler timeoutHandler, SCPubSubEvent eventName, SCPubSubEventListener listener, FailureCallback failureCallback, long timeoutSeconds) {
        // On timeout, the failure callback runs before the listener is removed. A late event is
        // therefore ignored only after failure has been reported.
        timeoutHandler.scheduleTimeout(timeoutSeconds, () -> { // Schedule a timeout
            failureCallback.onFailure(); // Execute failure callback
            SignedCallAPI.getLogger().debug("[SignedCall]", "Subscription " + eventName + " is failed due to timeout!");
            pubSubEventService.unsubscribe(eventName, listener); // Unsubscribe the listener
        });
    }

    // Method to subscribe to a expected event with success and failure callbacks and a timeout
    public void subscribe(SCPubSubEvent eventName, SuccessCallback onSuccess, FailureCallback failureCallback, long timeoutSeconds) {
        // Each subscription gets its own timeout handler, so cancelling one never affects another
        // pending subscription.
        SCTimeoutHandler timeoutHandler = new SCTimeoutHandler(); // Create a new timeout handler
        // Create a new event listener
        SCPubSubEventListener listener = new SCPubSubEventListener() {
            @Override
            public Class<?> getSubscriberClass() {
                return SCSubscriberWithTimeout.class; // Return the class of the subscriber
            }

            @Override
            public void onEventTriggered(SCPubSubEvent event, Object... args) {
                // Unsubscribing first means a later publish of the same event does not run the
                // success callback again.
                pubSubEventService.unsubscribe(eventName, this); // Unsubscribe the listener
                SignedCallAPI.getLogger().debug("[SignedCall]", "Subscription " + event + " is successful before timeout. Cancelling timeout!");
                handleSuccessAndCancelTimeout(timeoutHandler, onSuccess); // Handle success and cancel timeout
            }
        };
        // The listener is registered before the timeout is scheduled.
        pubSubEventService.subscribe(eventName,listener); // Subscribe the listener to the event
        // Handle timeout for the event
        handleTimeout(timeoutHandler, eventName, listener, failureCallback,timeoutSeconds);
    }


    // Interface for success callback
    public interface SuccessCallback {
        void onSuccess();
    }

    // Interface for failure callback
    public interface FailureCallback {
        void onFailure();
    }
}

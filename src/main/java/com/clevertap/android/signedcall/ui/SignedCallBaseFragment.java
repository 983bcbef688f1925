/*
 * Base class for the incoming, outgoing and ongoing call screens hosted in a FragmentActivity.
 * Each time the view is created, init reads the parcelled CallConfig from the arguments and pulls
 * shared services from the SignedCallAPI core state, and then the subclass's layout is inflated.
 * Subclasses move between screens with updateViewFragment, which swaps the fragment in the
 * activity's container. They end a screen with closeScreen, which finishes the task, runs a
 * per-screen reset and then drops the held references. Besides its own fields, the class shares
 * state through the DataStore singleton's timers and the static SCPubSubState call request.
 */
package com.clevertap.android.signedcall.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.clevertap.android.signedcall.ISCVoIPCallLifeCycle;
import com.clevertap.android.signedcall.R;
import com.clevertap.android.signedcall.SCCoreState;
import com.clevertap.android.signedcall.SignedCallSessionConfig;
import com.clevertap.android.signedcall.callmanagement.backButtonSupport.SCBackButtonManager;
import com.clevertap.android.signedcall.init.SignedCallAPI;
import com.clevertap.android.signedcall.interfaces.CallNotificationAction;
import com.clevertap.android.signedcall.models.CallConfig;
import com.clevertap.android.signedcall.models.SCCallRequest;
import com.clevertap.android.signedcall.pubsub.SCPubSubEventService;
import com.clevertap.android.signedcall.pubsub.SCPubSubState;
import com.clevertap.android.signedcall.receivers.CallNotificationActionReceiver;
import com.clevertap.android.signedcall.utils.ActionCacheManager;
import com.clevertap.android.signedcall.utils.CallNotificationHandler;
import com.clevertap.android.signedcall.utils.DataStore;
import com.clevertap.android.signedcall.utils.SignedCallUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;

/**
 * Subclasses supply the layout id, view setup and branding; only getFragmentView is called in this
 * class.
 */
abstract public class SignedCallBaseFragment extends Fragment {

    /**
     * Null when the fragment has no arguments or no "callConfig" entry, so subclasses must check
     * it before use.
     */
    protected CallConfig callConfig;
    protected String callDirection;
    protected SCPubSubEventService pubSubEventService;
    protected SignedCallSessionConfig config;
    protected ActionCacheManager actionCacheManager;
    protected SCBackButtonManager backButtonManager;
    /**
     * Both weak references are set by init and set to null by cleanup(false), so any read must go
     * through the null-checking getters.
     */
    protected WeakReference<Context> context;
    protected WeakReference<FragmentActivity> activity;
    private OnBackPressedCallback onBackPressedCallback;
    protected Context appContext;
    protected ISCVoIPCallLifeCycle voIPCallLifecycleHandler;
    protected SCCoreState coreState;
    /**
     * Taken from the singleton when the fragment is constructed, not in init.
     */
    protected DataStore dataStore = DataStore.getInstance();
    protected CallNotificationHandler callNotificationHandler;
    /**
     * Set only by closeScreen, and only when the activity could still be reached.
     */
    protected boolean isFinishing = false;

    /**
     * @noinspection SameReturnValue
     */
    abstract int getFragmentView();
    abstract void initViews();
    abstract void setBranding();

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // init runs before inflation and on every view creation, so a recreated view gets fresh
        // references and a fresh call config.
        init();
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(getFragmentView(), container, false);
    }

    private String getInitiatorImage() {
        // Relies on init having set callConfig; missing custom meta-data gives a null image.
        CallConfig.CustomMetaData callData = callConfig.getCustomMetaData();
        String initiatorImage = null;
        if(callData != null) {
            initiatorImage = callData.getInitiatorImage();
        }
        return  initiatorImage;
    }

    private String getReceiverImage() {
        // Reads the shared pub-sub call request rather than this fragment's arguments, so the
        // image follows whatever request is current when this is called.
        SCCallRequest callRequest = SCPubSubState.callRequest;
        String receiverImage = null;
        SCCallRequest.CallOptions callOptions;
        if(callRequest != null) {
            callOptions = callRequest.getCallOptions();
            if(callOptions != null) {
                receiverImage = callOptions.getReceiverImage();
            }
        }
        return receiverImage;

    }

    /**
     * fragmentTag must not be null, since a switch on a null String throws. Incoming shows the
     * initiator image from the call config and outgoing the receiver image from the pub-sub call
     * request. Ongoing picks by showReceiverImage, and any other tag returns null.
     */
    protected String getUserImage(final String fragmentTag, final boolean showReceiverImage) {
        String userImage = null;
        switch (fragmentTag) {
            case SCFragmentTag.INCOMING:
                userImage = getInitiatorImage();
                break;
            case SCFragmentTag.OUTGOING:
                userImage = getReceiverImage();
                break;
            case SCFragmentTag.ONGOING:
                userImage = showReceiverImage ? getReceiverImage() : getInitiatorImage();
                break;
        }
        return userImage;
    }

    /**
     * SOURCE retention keeps the annotation out of the class file; the constants are compile-time
     * Strings, which is what lets them serve as case labels in the switches.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface SCFragmentTag {
        String INCOMING = "incoming";
        String OUTGOING = "outgoing";
        String ONGOING = "ongoing";
    }

    private SCPubSubEventService getPubSubEventService() {
        // Each link of the chain is null-checked, so a missing core state or pub-sub store yields
        // null instead of throwing.
        return coreState != null && coreState.getPubSubStore() != null ? coreState.getPubSubStore().getPubSubEventService() : null;
    }
    private ISCVoIPCallLifeCycle getVoIPLifeCycleHandler() {
        return coreState != null && coreState.getCoreHandlers() != null ? coreState.getCoreHandlers().getVoIPCallLifecycleHandler() : null;
    }

    /**
     * Never throws: any setup failure closes the screen and reports the call as ended, so the user
     * is not left on a half-built screen.
     */
    private void init() {
        try {
            activity = new WeakReference<>(getActivity());
            Bundle args = getArguments();
            context = new WeakReference<>(getContext());
            if (args != null) {
                callConfig = args.getParcelable("callConfig");
                if (callConfig != null) {
                    callDirection = callConfig.getCallDirection();
                }
            }
            // Core state may be null; then the action cache falls back to its singleton, while the
            // back-button manager, lifecycle handler and event service stay null.
            coreState = SignedCallAPI.getInstance().getCoreState();
            if (coreState != null)
                actionCacheManager = coreState.getActionCacheManager();
            else {
                actionCacheManager = ActionCacheManager.getInstance();
            }
            backButtonManager = coreState != null ? coreState.getBackButtonManager() : null;
            config = SignedCallAPI.getInstance().getSignedCallConfig();
            voIPCallLifecycleHandler = getVoIPLifeCycleHandler();
            pubSubEventService = getPubSubEventService();
            // Without an attached activity, appContext and callNotificationHandler stay null, and
            // reset later skips the notification removals that depend on the handler.
            if (getFragmentActivity() != null) {
                appContext = getFragmentActivity().getApplicationContext();
                callNotificationHandler = CallNotificationHandler.getInstance(appContext);
            }

        } catch (Exception e) {
            try {
                // A null tag skips reset, because the screen type is not known reliably once setup
                // has failed.
                closeScreen(null);
                if (coreState != null)
                    coreState.getCoreHandlers()
                            .getVoIPCallLifecycleHandler()
                            .onCallEndedPhase();
            } catch (Exception ex) {
                // The cleanup failure is caught on its own so the original setup failure below is
                // still logged.
                SignedCallAPI.getLogger()
                        .debug("[SignedCall]", "Exception caught during call-cleanup: " + ex);
            }
            SignedCallAPI.getLogger()
                    .debug("[SignedCall]", "Failure while setting up the call screen resources: " + e);
        }
    }

    protected void setup(final CallNotificationAction callNotificationAction) {
        // The listener is held on the receiver class, so the last fragment to call setup is the
        // one that gets notification actions.
        CallNotificationActionReceiver.setCallNotificationActionListener(callNotificationAction);
    }

    private void loadFragment(Fragment fragment, Bundle bundle, String tag) {
        // A null fragment, which updateViewFragment produces for an unknown tag, or a released
        // activity means nothing is loaded.
        if (fragment != null && getFragmentActivity() != null) {
            fragment.setArguments(bundle);
            FragmentManager fragmentManager = getFragmentActivity().getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            // Pending transactions are flushed first only while the manager's state is not saved;
            // a switch while the screen is in the background must not throw for the saved state.
            if(!fragmentManager.isStateSaved()) {
                fragmentManager.executePendingTransactions();
            }
            ft.replace(R.id.fragment_container, fragment, tag);
            // Allowing state loss lets the switch commit after the activity has saved its state,
            // at the cost of that change not being restored.
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Registers a back-press callback that runs the given action and then releases the callback.
     */
    protected void handleBackPress(final Runnable runnable){
        if(getFragmentActivity() != null) {
            // Registering with the activity as lifecycle owner ties the callback to that
            // activity's lifecycle.
            onBackPressedCallback = new OnBackPressedCallback(true /* enabled by default */) {
                @Override
                public void handleOnBackPressed() {
                    runnable.run();
                    // Passing true drops only the callback, so the screen keeps its activity and
                    // context after a back press.
                    cleanup(true);
                }
            };
            getFragmentActivity().getOnBackPressedDispatcher().addCallback(getFragmentActivity(), onBackPressedCallback);
        }
    }
    /**
     * With keepReferences true the context and activity references are kept and only the back-press
     * callback is dropped. With false, as closeScreen passes, they are cleared and
     * getFragmentActivity returns null afterwards.
     */
    protected void cleanup(boolean keepReferences) {
        try {
            // Clearing the activity first makes getFragmentActivity return null, which turns later
            // screen operations into no-ops.
            if (!keepReferences) {
                appContext = null;
                context = null;
                activity = null;
            }
            if (onBackPressedCallback != null) {
                SignedCallUtils.runOnMainThread(
                        () -> onBackPressedCallback.remove()
                );
            }
        } catch (Exception e) {
            // Failures are only logged, so callers such as closeScreen always continue.
            SignedCallAPI.getLogger().debug("[SignedCall]", "Failed to complete cleanup in base UI");
        }

    }

    protected void executeCallEndedPhase(){
        // No-op when the lifecycle handler was unavailable at init, for example without a core
        // state.
        if (voIPCallLifecycleHandler != null) {
            voIPCallLifecycleHandler.onCallEndedPhase();
        }
    }

    /**
     * isFinishing is set only when the activity is still reachable. Reset runs only for a non-null
     * tag, before cleanup clears the activity that it needs.
     */
    public void closeScreen(String tag) {
        if (getFragmentActivity() != null){
            // Finishing with finishAndRemoveTask also removes the call task from the recent-apps
            // list.
            getFragmentActivity().finishAndRemoveTask();
            isFinishing = true;
        }
        if (tag != null)
            reset(tag);
        cleanup(false);
    }

    public FragmentActivity getFragmentActivity() {
        return activity != null ? activity.get(): null;
    }
    public Context getFragmentContext() {
        return context != null ? context.get(): null;
    }

    /**
     * TAG must not be null, because a switch on a null String throws; an unknown tag leaves
     * fragment null, and loadFragment then does nothing.
     */
    protected void updateViewFragment(String TAG, CallConfig callConfig) {
        if(activity != null) {
            SignedCallBaseFragment fragment = null;

            switch (TAG) {
                case SCFragmentTag.INCOMING:
                    fragment = new SignedIncomingCallFragment();
                    break;
                case SCFragmentTag.OUTGOING:
                    fragment = new SignedOutgoingCallFragment();
                    break;
                case SCFragmentTag.ONGOING:
                    fragment = new SignedOngoingCallFragment();
                    break;
            }


            Bundle bundle = new Bundle();
            // Stored under the same "callConfig" key that init reads, so the new fragment's init
            // picks it up.
            bundle.putParcelable("callConfig", callConfig);
            loadFragment(fragment, bundle, TAG);
        }
    }

    protected String getStringFromRes(int id) {
        // Returns an empty string once the activity is gone, so callers never receive null.
        return getFragmentActivity() != null ? getFragmentActivity().getString(id) : "";
    }
    private void reset(String tag) {
        // An unknown tag matches no case and nothing is reset.
        switch (tag) {
            case SCFragmentTag.INCOMING:
                // The incoming timer is cancelled so it cannot fire for a screen that has already
                // closed.
                if(dataStore.getIncomingTimer() != null) {
                    dataStore.getIncomingTimer().cancel();
                }
                    // Dismissing the notification needs the activity's application context, which
                    // is why closeScreen calls reset before cleanup clears the activity.
                    if (getFragmentActivity() != null) {
                        SignedCallUtils.dismissIncomingCallNotification(getFragmentActivity().getApplicationContext());
                    }
                break;
            case SCFragmentTag.OUTGOING:
                if(dataStore.getOutgoingTimer() != null) {
                    dataStore.getOutgoingTimer().cancel();
                }
                // The status handler is dropped so outgoing-call status updates no longer reach
                // this screen.
                dataStore.setOutgoingCallStatusHandler(null);
                if(callNotificationHandler != null) {
                    callNotificationHandler.removeNotification(SCFragmentTag.OUTGOING);
                }
                break;
            case SCFragmentTag.ONGOING:
                if(callNotificationHandler != null) {
                    callNotificationHandler.removeNotification(SCFragmentTag.ONGOING);
                }
                break;
        }
    }

}

/*
 * A full-screen call activity, shown over the lock screen, that picks which call fragment to
 * display from the CallConfig in its launching intent. onCreate stores a weak static reference to
 * itself, unsubscribes back-button events, sets window flags, and caches the audio manager and
 * current speaker state. It then shows the ongoing fragment if the call is already answered, and
 * otherwise the outgoing or incoming fragment by direction. Any failure during this setup finishes
 * the task and ends the call phase.
 */
package com.clevertap.android.signedcall.ui;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.clevertap.android.signedcall.R;
import com.clevertap.android.signedcall.SCCoreState;
import com.clevertap.android.signedcall.init.SignedCallAPI;
import com.clevertap.android.signedcall.models.CallConfig;
import com.clevertap.android.signedcall.pubsub.SCPubSubState;
import com.clevertap.android.signedcall.utils.CallNotificationHandler;
import com.clevertap.android.signedcall.utils.DataStore;

import java.lang.ref.WeakReference;

public class SignedCallActivity extends AppCompatActivity {

    /**
     * A weak reference lets the static holder point at the activity without keeping a destroyed
     * one alive.
     */
    private static WeakReference<SignedCallActivity> instance;
    /**
     * Static and set on every initialize; setBuiltInSpeaker relies on initialize having run first.
     */
    static AudioManager audioManager;

    private CallNotificationHandler callNotificationHandler;

    public static SignedCallActivity getInstance() {
        return instance != null ? instance.get() : null;
    }

    public static Intent getStartIntent(Context context, CallConfig callConfig) {
        Intent intent = new Intent(context, SignedCallActivity.class);
        intent.putExtra("callConfig", callConfig);
        return intent;
    }

    private void initialize() {
        //check current speaker state
        audioManager = DataStore.getInstance().getAudioManager();
        // Records the speaker state before setBuiltInSpeaker can turn the speaker off.
        DataStore.getInstance().setPreviousSpeakerStateOn(audioManager.isSpeakerphoneOn());
        callNotificationHandler = CallNotificationHandler.getInstance(getApplicationContext());
    }

    private void setup() {
        Window window = getWindow();
        // These flags let the screen show over the lock screen, wake the display and keep it on
        // for the whole call.
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signed_call_screen);
        // Registered before any setup, so getInstance returns this activity even if the setup
        // below fails.
        instance = new WeakReference<>(this);

        SignedCallAPI signedCallAPI = SignedCallAPI.getInstance();
        SCCoreState coreState = signedCallAPI.getCoreState(getApplicationContext());
        if (coreState != null && coreState.getBackButtonManager() != null) {
            coreState.getBackButtonManager().unSubscribeToAllEvents();
        }

        Intent intent = getIntent();
        if (intent != null) {
            try {
                setup();
                initialize();
                CallConfig callConfig = intent.getParcelableExtra("callConfig");
                // A missing callConfig throws here and takes the catch path, which finishes the
                // task and ends the call.
                String direction = callConfig.getCallDirection();
                Bundle bundle = new Bundle();
                bundle.putParcelable("callConfig", callConfig);
                // When the call is already answered, show the in-call screen
                if (SCPubSubState.isAnswered) {
                    replaceFragment(new SignedOngoingCallFragment(), bundle);
                } else {
                    SignedCallBaseFragment signedCallBaseFragment = null;
                    // A null direction leaves the container empty. Any direction other than
                    // "outgoing" or "incoming" leaves the fragment null; replaceFragment then
                    // fails on it and only logs, so no fragment is shown.
                    if (direction != null) {
                        switch (direction) {
                            case "outgoing":
                                signedCallBaseFragment = new SignedOutgoingCallFragment();
                                callNotificationHandler.showCallNotification(getApplicationContext(),
                                        callConfig, "outgoing");
                                // Outgoing calls start on the earpiece, in communication mode.
                                setBuiltInSpeaker();
                                break;
                            case "incoming":
                                signedCallBaseFragment = new SignedIncomingCallFragment();
                                // The "callAnswer" action comes from the Answer button on the
                                // incoming notification. The fragment receives an entry whose key
                                // and value are the same string resource, and the incoming
                                // notification is removed.
                                if ("callAnswer".equals(intent.getAction())) {
                                    bundle.putString(getString(R.string.sc_call_answer),
                                            getString(R.string.sc_call_answer));
                                    callNotificationHandler.removeNotification("incoming");
                                }
                                break;
                        }
                        replaceFragment(signedCallBaseFragment, bundle);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                SignedCallAPI.getLogger().debug("[SignedCall]",
                        "Exception while looking into the call screen configuration: " + e);
                // Finish the activity
                try {
                    // The activity finishes and leaves recents first, and then the call phase is
                    // ended; a failure in either is only logged.
                    finishAndRemoveTask();
                    if (coreState != null) {
                        coreState.getCoreHandlers().getVoIPCallLifecycleHandler().onCallEndedPhase();
                    }
                } catch (Exception ex) {
                    SignedCallAPI.getLogger().debug("[SignedCall]",
                            "Exception during call-cleanup: " + ex);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the reference only if it still points at this activity, so destroying an older
        // screen does not wipe a newer one's registration.
        if (getInstance() == this) {
            instance = null;
        }
    }

    private void setBuiltInSpeaker() {
        // Turns the speaker off if it is on and switches to communication mode, so call audio
        // plays through the earpiece.
        if (audioManager.isSpeakerphoneOn()) {
            audioManager.setSpeakerphoneOn(false);
        }
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
    }

    /**
     * Errors are logged rather than thrown. The commit itself runs asynchronously, and also after
     * the state is saved, so a call answered while the screen is in the background shows it.
     */
    public void replaceFragment(Fragment fragment, Bundle args) {
        try {
            fragment.setArguments(args);
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            // Replaces whatever is in fragment_container, so only one call fragment is shown at a
            // time.
            fragmentTransaction.replace(R.id.fragment_container, fragment);
            fragmentTransaction.commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
            SignedCallAPI.getLogger().debug("[SignedCall]",
                    "Exception while launching the call screen: " + e.getLocalizedMessage());
        }
    }
}

package com.clevertap.android.signedcall.pubsub;

/**
 * Events of the SDK's internal pub-sub bus. Payloads: EMIT_MAKE_CALL a JSONObject; EMIT_RINGING,
 * EMIT_ANSWER, EMIT_DECLINE, EMIT_CANCEL, EMIT_MISS an SCCallEmitterDetails; EMIT_HOLD_UNHOLD a
 * JSONObject; REPORT_VOIP_CALL_STATUS (CallConfig, VoIPCallStatus); ON_CALL_PUSH_RECEIVED_PHASE
 * (SignallingChannel, CallConfig); ON_CALL_SETUP_PHASE (CallConfig); the others none.
 */
public enum SCPubSubEvent {
    // signalling emits
    EMIT_MAKE_CALL,
    EMIT_RINGING,
    EMIT_ANSWER,
    EMIT_DECLINE,
    EMIT_CANCEL,
    EMIT_MISS,
    EMIT_HOLD_UNHOLD,

    // call lifecycle phases
    ON_CALL_PUSH_RECEIVED_PHASE,
    ON_CALL_SETUP_PHASE,
    ON_CALL_ENDED_PHASE,
    ON_SIGSOCK_AUTHENTICATED,
    DISCONNECT_CALLSOCK,

    // media
    VOICE_EXCHANGE_STARTED,
    VOICE_EXCHANGE_FAILED,

    // call screen
    UPDATE_UI_STATE_TO_CONNECTED,
    UPDATE_UI_STATE_TO_RECONNECTING,
    RESTORE_MUTE_ACTION,
    HANGUP_CALL,

    // reporting
    REPORT_VOIP_CALL_STATUS
}

package com.clevertap.android.signedcall.components.socket.signalling.connectionstrategy;

/**
 * How the signalling connection is kept: open all the time (persistent) or opened when needed
 * (intermittent). The strategy chosen at init is kept in the core state.
 */
public interface SignallingConnectionStrategy {
}

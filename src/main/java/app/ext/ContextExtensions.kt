/*
 * Extension on Settings that returns SharedSettings.getInstance(), whatever the receiver.
 */
package app.ext

fun Settings.getSharedInstance(): SharedSettings = SharedSettings.getInstance()

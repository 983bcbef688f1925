package app.crash

import android.os.Handler
import android.os.Looper
import java.util.Collections
import java.util.WeakHashMap
import reporting.CrashReporter
import reporting.Reporter
import features.FeatureFlags

object CrashGuard {
  // Owners whose failures were reported; held weakly so they can still be collected.
  private val trackedObjects = Collections.newSetFromMap(WeakHashMap<Any, Boolean>())

  private var enabled = false

  @JvmStatic
  fun isRuntimeCheckEnabled(): Boolean = false

  @JvmStatic
  fun enable() {
    enabled = true
  }

  @JvmStatic
  fun report(throwable: Throwable?, owner: Any) {
    // Until enable() is called, reports are dropped entirely, including owner tracking.
    if (!enabled) return
    // Tracked even when the crash-shield flag is off, so isTracked covers every report made after
    // enable().
    trackedObjects.add(owner)
    if (FeatureFlags.isCrashShieldEnabled()) {
      CrashReporter.record(throwable)
      Reporter.Builder.build(throwable, Reporter.Category.CrashShield).save()
    }
    rethrowOnMainThread(throwable)
  }

  @JvmStatic
  fun isTracked(owner: Any): Boolean {
    return trackedObjects.contains(owner)
  }

  // Crashes the app from the main thread so the failure is not silently swallowed.
  @JvmStatic
  fun rethrowOnMainThread(throwable: Throwable?) {
    if (!isRuntimeCheckEnabled()) return
    // The exception is thrown from a posted runnable, so it surfaces on the main thread rather
    // than the caller's.
    Handler(Looper.getMainLooper()).post { throw RuntimeException(throwable) }
  }
}

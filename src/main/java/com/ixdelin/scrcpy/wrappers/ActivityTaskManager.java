/*
 * Reports the package name of the focused task's top activity by reflectively querying the system
 * activity task service, returning null whenever the service, method or data is unavailable.
 * create() yields an instance with a null manager below API 29 or when the service lookup fails.
 * getFocusedPackage() resolves the API-specific method and the topActivity field on first use and
 * caches both. It is synchronized, so calls don't interleave while filling those caches or the
 * warning flag.
 */
package com.ixdelin.scrcpy.wrappers;

import android.content.ComponentName;
import android.os.Build;
import android.os.IInterface;

import com.ixdelin.scrcpy.util.Ln;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reflection wrapper around {@code IActivityTaskManager}.
 * Used to read the package of the focused root task's top activity.
 *
 * Method used:
 *   - API 29-30: getFocusedStackInfo()
 *   - API 31+: getFocusedRootTaskInfo()
 */
public final class ActivityTaskManager {

  private final IInterface manager;

  /**
   * Set on the first failure so repeated polling logs only one warning.
   */
  private boolean warned;
  private Method focusedMethod;      // cached after first lookup
  private Field topActivityField;    // cached after first lookup

  static ActivityTaskManager create() {
    // The activity_task service is only used from API 29
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      return new ActivityTaskManager(null);
    }
    try {
      return new ActivityTaskManager(
          ServiceManager.getService("activity_task", "android.app.IActivityTaskManager"));
    } catch (AssertionError e) {
      Ln.w("[neul] activity_task: " + e);
      // A lookup failure surfacing as AssertionError gives a manager-less instance instead of
      // propagating.
      return new ActivityTaskManager(null);
    }
  }

  private ActivityTaskManager(IInterface manager) {
    this.manager = manager;
  }

  /**
   * Current focused app package name
   */
  public synchronized String getFocusedPackage() {
    if (manager == null) {
      return null;
    }
    try {
      // Resolve + cache the correct method for this manager/API level.
      Method m = focusedMethod;
      if (m == null) {
        String name = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? "getFocusedRootTaskInfo" : "getFocusedStackInfo";
        m = manager.getClass().getMethod(name);
        focusedMethod = m;
      }

      Object rootTaskInfo = m.invoke(manager);
      if (rootTaskInfo == null) {
        return null;
      }

      // Resolve + cache the topActivity field reflection
      Field f = topActivityField;
      if (f == null) {
        // Resolved from the first returned object's class and reused for every later result.
        f = rootTaskInfo.getClass().getField("topActivity");
        topActivityField = f;
      }

      ComponentName topActivity = (ComponentName) f.get(rootTaskInfo);
      return topActivity != null ? topActivity.getPackageName() : null;

    } catch (ReflectiveOperationException | RuntimeException e) {
      // Only warn once
      if (!warned) {
        warned = true;
        Ln.w("[neul] focused app: " + e);
      }
      // Any reflection or cast failure degrades to "no focused package".
      return null;
    }
  }

}

/*
 * The library's debug log: while DebugConfig.enabled is on, each line goes to logcat and to the
 * callback.
 */
package cn.zenmerel.ch9347lib;

import android.util.Log;

import cn.zenmerel.ch9347lib.callback.DebugInfoCallback;

public class DebugLog {
    public static DebugInfoCallback callback;

    public static void log(String msg) {
        if (!DebugConfig.enabled) {
            return;
        }
        Log.d("CH9347Lib", msg);
        DebugInfoCallback current = callback;
        if (current != null) {
            current.onDebugInfo(msg);
        }
    }
}

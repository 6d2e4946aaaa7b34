/*
 * The library's debug log: while d.a is on, each line goes to logcat and to the callback b.
 */
package cn.zenmerel.ch9347lib;

import android.util.Log;

import cn.zenmerel.ch9347lib.callback.DebugInfoCallback;

public class c0 {
    public static DebugInfoCallback b;

    public static void a(String msg) {
        if (!d.a) {
            return;
        }
        Log.d("CH9347Lib", msg);
        DebugInfoCallback callback = b;
        if (callback != null) {
            callback.onDebugInfo(msg);
        }
    }
}

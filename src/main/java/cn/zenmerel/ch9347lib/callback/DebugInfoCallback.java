/*
 * Callback that receives debug text as one string per call.
 */
package cn.zenmerel.ch9347lib.callback;

import cn.zenmerel.ch9347lib.util.Copyright;

@Copyright
public interface DebugInfoCallback {
    void onDebugInfo(String info);
}

/*
 * The process-wide debug flag that setDebug assigns.
 */
package cn.zenmerel.ch9347lib;

public class DebugConfig {
    public static boolean enabled = false;
}

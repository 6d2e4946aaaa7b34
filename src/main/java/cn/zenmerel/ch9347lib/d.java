/*
 * The process-wide debug flag that setDebug assigns.
 */
package cn.zenmerel.ch9347lib;

public class d {
    public static boolean a = false;
}

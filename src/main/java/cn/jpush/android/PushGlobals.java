/*
 * Login state that ConnectingHelper.login sets; volatile so every thread sees each write.
 */
package cn.jpush.android;

public final class PushGlobals {
	/** 1 while logged in to the push server. */
	public static volatile int status;
}

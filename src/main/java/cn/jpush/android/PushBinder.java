package cn.jpush.android;

import android.os.Binder;

/** The binder that PushService hands to clients that bind to it. */
public class PushBinder extends Binder {
}

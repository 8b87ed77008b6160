/*
 * Routes messages posted to the push service's handler, including those from PushConnectThread, to
 * PushService methods on the handler's thread. It holds the service only weakly and drops every
 * message when the service is gone or its connection thread is missing or not alive. Most codes
 * call one service method and return. Codes 1009 and 7302 instead pass message.obj to the
 * connection thread's handlePacket with a handle: for 1009 the handle comes from
 * PushConnectThread.connHandle, and for 7302 it comes from the message data.
 */
package cn.jpush.android.service;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import cn.jpush.android.helpers.ConnectingHelper;
import cn.jpush.android.helpers.ServiceStarter;
import cn.jpush.android.util.Logger;
import cn.jpush.protocol.packet.response.RequestPacket;

import java.lang.ref.WeakReference;

public final class ServiceHandler extends Handler
{
  /**
   * Held weakly so that queued messages do not keep a destroyed service reachable.
   */
  private final WeakReference<PushService> serviceRef;
  /**
   * Filled once in the static block; entry 0 is the Bundle key under which the 73xx messages carry
   * the connection handle.
   */
  public static final String[] strings;

  static
  {
    // XOR-obfuscated string table
    String[] encoded = { "", "", "" };
    String[] decoded = new String[encoded.length];
    // Uses the same positional XOR with five cycling keys as PushConnectThread, but with different
    // keys.
    for (int index = 0; index < encoded.length; index++)
    {
      char[] chars = encoded[index].toCharArray();
      int pos = 0;
      while (pos < chars.length)
      {
        int key;
        switch (pos % 5)
        {
        case 0:
          key = 67;
          break;
        case 1:
          key = 8;
          break;
        case 2:
          key = 121;
          break;
        case 3:
          key = 56;
          break;
        default:
          key = 29;
          break;
        }
        chars[pos] = (char) (chars[pos] ^ key);
        pos++;
      }
      decoded[index] = new String(chars).intern();
    }
    strings = decoded;
  }

  public ServiceHandler(PushService service)
  {
    this.serviceRef = new WeakReference<>(service);
  }

  @Override
  public final void handleMessage(Message message)
  {
    super.handleMessage(message);
    new StringBuilder(strings[1]).append(message.toString());
    Logger.logVerbose();
    PushService service = this.serviceRef.get();
    if ((service == null) || (service.connectionThread == null) || (!service.connectionThread.isAlive()))
    {
      Logger.logWarn();
      return;
    }
    Context context = service.getApplicationContext();
    ConnectionThread thread;
    long handle;
    switch (message.what)
    {
    case 1001:
      Logger.logDebug();
      service.stopSelf();
      ConnectingHelper.sendConnectionChanged(context, ConnectState.STOPPED);
      return;
    case 1002:
      ServiceStarter.start(context, true, PushService.startConfig, PushService.startExtras, PushService.startOptions);
      return;
    case 1003:
      service.stopSelf();
      return;
    case 1004:
      service.sendHeartbeat(true);
      return;
    case 1005:
      service.sendHeartbeat(false);
      return;
    case 1006:
      // Cancels any pending refresh and task run, then schedules a refresh 3000 ms later, so a
      // burst of 1006 messages yields one refresh 3000 ms after the last one.
      removeMessages(1011);
      removeMessages(1010);
      sendEmptyMessageDelayed(1011, 3000L);
      return;
    case 1007:
      // Earlier 1010 messages are not removed, so each 1007 queues its own run 200 ms later,
      // unless a 1006 arrives first and cancels them.
      sendEmptyMessageDelayed(1010, 200L);
      return;
    case 1009:
      thread = service.connectionThread;
      // Uses the live static handle rather than one carried by the message.
      handle = PushConnectThread.connHandle.get();
      break;
    case 1010:
      service.runPendingTask(service.pendingTask);
      return;
    case 1011:
      service.refreshConnection();
      return;
    case 1022:
      service.onHeartbeatTimeout();
      return;
    case 7301:
      // If the Bundle has no entry under this key, getLong returns 0.
      service.onDisconnected(message.getData().getLong(strings[0]));
      return;
    case 7302:
      thread = service.connectionThread;
      handle = message.getData().getLong(strings[0]);
      break;
    case 7303:
      service.onHeartbeatResponse(message.getData().getLong(strings[0]));
      return;
    case 7304:
      service.onConnected(message.getData().getLong(strings[0]));
      return;
    case 7306:
      service.onConnectError(message.getData().getLong(strings[0]), message.arg2);
      return;
    case 7307:
      // Clears the flag that closeConnection raises around Close.
      PushConnectThread.closing.set(false);
      return;
    case 7501:
    case 7502:
      // Both codes send message.obj as a RequestPacket; any other type of obj throws
      // ClassCastException.
      service.connectionThread.sendRequest((RequestPacket) message.obj, 0);
      return;
    default:
      new StringBuilder(strings[2]).append(message.what);
      Logger.logVerbose();
      return;
    }
    // Reached only from 1009 and 7302, the two cases that break instead of returning.
    thread.handlePacket(handle, message.obj);
  }
}

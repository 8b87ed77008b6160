/*
 * Runs one push connection session on a worker thread. It creates a native connection handle,
 * fetches server info, opens the connection, registers if needed and logs in, then loops receiving
 * packets until it is stopped or a receive fails, and finally closes the handle. The handle and
 * the closing flag are static atomics shared with other classes, so a new run() overwrites the
 * handle of any earlier session. Results go back to the owning Handler as messages: 7301 (closed),
 * 7302 (packet), 7303 (command 19 code 2), 7304 (connected) and 7306 (login failure), each sent
 * with the current handle.
 */
package cn.jpush.android.service;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import cn.jpush.android.PushGlobals;
import cn.jpush.android.PushSettings;
import cn.jpush.android.helpers.ConnectingHelper;
import cn.jpush.android.helpers.PayloadFilter;
import cn.jpush.android.helpers.ResponseHelper;
import cn.jpush.android.util.Logger;
import cn.jpush.protocol.packet.body.MessageContent;
import cn.jpush.protocol.packet.body.MessageDispatcher;
import cn.jpush.protocol.packet.response.CommandResponse;
import cn.jpush.protocol.packet.response.MessageResponse;
import cn.jpush.protocol.packet.response.Response;
import cn.jpush.protocol.packet.response.ResponseParser;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public final class PushConnectThread implements Runnable
{
  /**
   * Text table built once in the static block; its entries serve only as log tags and log message
   * prefixes.
   */
  private static final String[] strings;
  /**
   * Native connection handle, where 0 means no open connection; it is static so that
   * ServiceHandler can read it for message 1009.
   */
  public static AtomicLong connHandle;
  /**
   * Raised only while PushProtocol.Close runs in closeConnection; ServiceHandler clears it on
   * message 7307.
   */
  public static AtomicBoolean closing;
  private Context context;
  private Handler handler;
  /**
   * Volatile because stop() is called from another thread while run() polls the flag in its
   * receive loop.
   */
  private volatile boolean stopped = false;
  /**
   * Passed to ConnectingHelper.register, which is only called when the device is not yet
   * registered.
   */
  private boolean registerEnabled;

  static
  {
    // XOR-obfuscated string table
    String[] encoded = {
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", ""
    };
    String[] decoded = new String[encoded.length];
    // Each char is XORed with one of five fixed keys, chosen by its position modulo 5; intern()
    // makes equal texts share one instance.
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
          key = 112;
          break;
        case 1:
          key = 17;
          break;
        case 2:
          key = 94;
          break;
        case 3:
          key = 114;
          break;
        default:
          key = 7;
          break;
        }
        chars[pos] = (char) (chars[pos] ^ key);
        pos++;
      }
      decoded[index] = new String(chars).intern();
    }
    strings = decoded;
    // Starts at 0, the no-connection value that closeConnection and the receive loop test for.
    connHandle = new AtomicLong(0L);
    closing = new AtomicBoolean(false);
  }

  public PushConnectThread(Context context, Handler handler, boolean registerEnabled)
  {
    this.context = context;
    this.handler = handler;
    this.registerEnabled = registerEnabled;
  }

  private void closeConnection()
  {
    Logger.debug(strings[1], new StringBuilder(strings[18]).append(connHandle.get()).toString());
    // Close is skipped when there is no handle, so a session that never got a handle, or one
    // already closed, does not call Close on 0.
    if (0L != connHandle.get())
    {
      try
      {
        // If Close throws, the reset below is skipped and the flag stays true until message 7307
        // clears it.
        closing.set(true);
        // Close returns the new handle value, which replaces the old one.
        connHandle.set(PushProtocol.Close(connHandle.get()));
        Logger.debug(strings[1], new StringBuilder(strings[17]).append(connHandle.get()).toString());
        closing.set(false);
      }
      catch (Exception e)
      {
        Logger.logException();
      }
      // Sends 7301 with the handle as it stands after Close, including when Close threw.
      ConnectingHelper.sendConnectionToHandler(Message.obtain(this.handler, 7301), connHandle.get());
      return;
    }
    Logger.logDebug();
  }

  public final void stop()
  {
    Logger.debug(strings[1], new StringBuilder(strings[19]).append(connHandle.get()).toString());
    this.stopped = true;
    // Asks the native layer to stop the current handle; the loop in run() sees the flag on its
    // next pass.
    PushProtocol.Stop(connHandle.get());
  }

  public final boolean isStopped()
  {
    return this.stopped;
  }

  @Override
  public final void run()
  {
    Logger.info(strings[1], new StringBuilder(strings[4]).append(Thread.currentThread().getId()).toString());
    // The new handle replaces any earlier value.
    connHandle.set(PushProtocol.InitConn());
    new StringBuilder(strings[15]).append(connHandle.get());
    Logger.logDebug();
    // The server info may be null; openConnection then receives null.
    SisInfo info = ConnectingHelper.sendSis(this.context);
    if (info != null)
      info.configure();
    // The flag is checked after the server info lookup, so a stop requested during that lookup
    // skips connecting.
    if (this.stopped)
    {
      Logger.logWarn();
    }
    else if (ConnectingHelper.openConnection(this, this.context, connHandle.get(), info))
    {
      // Registration is tried only when not already registered; a failed registration skips login
      // entirely.
      if ((!PushSettings.isRegistered()) && (!ConnectingHelper.register(this.context, connHandle.get(), this.registerEnabled)))
      {
        // When the stored retry interval is exactly 86400, message 1001 is posted after 100 ms,
        // and ServiceHandler handles it by stopping the service; any other value only logs.
        if (86400 == PushSettings.getRetryInterval())
        {
          Logger.logVerbose();
          this.handler.sendEmptyMessageDelayed(1001, 100L);
        }
        else
        {
          Logger.logVerbose();
        }
      }
      else
      {
        // 0 means success, a positive result is reported as 7306, and a negative result falls
        // through to closeConnection with no message.
        int loginResult = ConnectingHelper.login(this.context, connHandle.get());
        if (loginResult == 0)
        {
          // This return, like the one inside the loop, skips closeConnection at the end of run().
          if (0L == connHandle.get())
          {
            Logger.logWarn();
            return;
          }
          long receiveHandle = connHandle.get();
          Logger.verbose(strings[1], new StringBuilder(strings[8]).append(receiveHandle).toString());
          ConnectingHelper.sendConnectionToHandler(Message.obtain(this.handler, 7304), receiveHandle);
          // Each packet is copied out of this 8192-byte buffer at its exact length, so parsing and
          // dispatch see only the bytes received.
          byte[] buffer = new byte[8192];
          while (!this.stopped)
          {
            Logger.debug(strings[1], strings[13]);
            // Returns the byte count on success, or a value of 0 or less as a status.
            int received = PushProtocol.RecvPush(connHandle.get(), buffer, 86400);
            Logger.debug(strings[1], new StringBuilder(strings[6]).append(received).append(strings[11]).append(connHandle.get()).append(strings[12]).append(PushGlobals.status).toString());
            // If the handle became 0 during the wait, the loop returns without closing.
            if (0L == connHandle.get())
            {
              Logger.warn(strings[1], strings[14]);
              return;
            }
            // When this is true, the packet is not forwarded to the handler as 7302.
            boolean handled = false;
            if (received > 0)
            {
              byte[] data = new byte[received];
              System.arraycopy(buffer, 0, data, 0, received);
              // Data that cannot be parsed is dropped and the loop keeps reading.
              Response packet = ResponseParser.parse(data);
              if (packet == null)
              {
                Logger.logError();
                continue;
              }
              Logger.debug(strings[1], new StringBuilder(strings[9]).append(packet.getCommand()).toString());
              Logger.verbose(strings[1], packet.toString());
              switch (packet.getCommand())
              {
              // Command 19 falls through into the handled cases only for codes 2 and 10; any other
              // code breaks with handled false and is forwarded.
              case 19:
                {
                  CommandResponse command = (CommandResponse) packet;
                  if (command.getCode() != 10 && command.getCode() != 2)
                    break;
                }
                // codes 2 and 10 are not forwarded, like commands 3 and 25
              case 3:
              case 25:
                handled = true;
                break;
              // A message with null content is forwarded; otherwise it is forwarded only when
              // PayloadFilter.isFiltered returns false.
              case 100:
                {
                  MessageContent content = ((MessageResponse) packet).getContent();
                  if (content == null)
                  {
                    Logger.logError();
                    break;
                  }
                  handled = PayloadFilter.isFiltered(content.getType());
                  break;
                }
              default:
                break;
              }
              // Example: command 19 with code 5 leaves handled false, so 7302 is sent, and the
              // second switch below then logs a warning.
              if (!handled)
                ConnectingHelper.sendConnectionToHandler(Message.obtain(this.handler, 7302, packet), connHandle.get());
              // Packets that carry an error code are still forwarded when unhandled, but they skip
              // the per-command work below.
              if (packet.errorCode != 0)
              {
                Logger.warn(strings[1], new StringBuilder(strings[5]).append(packet.errorCode).append(strings[16]).append(packet.errorInfo).toString());
                continue;
              }
              switch (packet.getCommand())
              {
              case 3:
                ResponseHelper.handleResponse(this.context, this.handler, connHandle.get(), packet);
                continue;
              // Command 10 only logs a warning.
              case 10:
                Logger.logWarn();
                continue;
              case 19:
                {
                  long commandHandle = connHandle.get();
                  int code = ((CommandResponse) packet).getCode();
                  // Code 2 reports 7303 with the handle that was read before the check.
                  if (code == 2)
                  {
                    Logger.logDebug();
                    ConnectingHelper.sendConnectionToHandler(Message.obtain(this.handler, 7303), commandHandle);
                    continue;
                  }
                  // Code 10 leaves the switch and reaches the debug log at the end of the loop
                  // body, the same as a -994 result.
                  if (code == 10)
                    break;
                  new StringBuilder(strings[3]).append(code);
                  Logger.logWarn();
                  continue;
                }
              case 25:
                ResponseHelper.handleExtraResponse(this.context, this.handler, connHandle.get(), packet);
                continue;
              case 100:
                MessageDispatcher.dispatch(this.context, this.handler, packet, data);
                continue;
              default:
                new StringBuilder(strings[10]).append(packet.getCommand());
                Logger.logWarn();
                continue;
              }
            }
            else if (received != -994)
            {
              Logger.debug(strings[1], new StringBuilder(strings[0]).append(received).toString());
              break;
            }
            Logger.logDebug();
          }
          // The loop also exits through the error break, and only the stop case is logged here.
          if (this.stopped)
            Logger.debug(strings[1], new StringBuilder(strings[7]).append(connHandle.get()).toString());
        }
        else if (loginResult > 0)
        {
          // The handle is read once so that the log and the 7306 message use the same value.
          long failedHandle = connHandle.get();
          new StringBuilder(strings[2]).append(loginResult);
          Logger.logVerbose();
          ConnectingHelper.sendConnectionToHandler(Message.obtain(this.handler, 7306), failedHandle);
        }
      }
    }
    // Reached on every path except the two early returns on a zero handle.
    closeConnection();
  }
}

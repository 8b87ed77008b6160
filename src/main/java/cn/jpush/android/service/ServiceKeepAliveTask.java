/*
 * Starts every service component returned by ConfigUtil.getServiceComponents, at most once per
 * threshold seconds. The last start time is kept in PushSettings, so the limit holds across task
 * instances; a run within threshold seconds of the stored time only logs. A SecurityException from
 * any start is caught and logged, which also skips the remaining components.
 */
package cn.jpush.android.service;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;

import cn.jpush.android.PushSettings;
import cn.jpush.android.util.ConfigUtil;
import cn.jpush.android.util.Logger;

import java.util.List;

final class ServiceKeepAliveTask
  implements Runnable
{
  private static final String[] strings;
  /**
   * Measured in seconds and compared against the difference of two epoch-second values.
   */
  final long threshold;
  final PushService service;

  static
  {
    // XOR-obfuscated string table
    String[] encoded = { "", "", "", "", "" };
    String[] decoded = new String[encoded.length];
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
          key = 66;
          break;
        case 1:
          key = 75;
          break;
        case 2:
          key = 43;
          break;
        case 3:
          key = 14;
          break;
        default:
          key = 19;
          break;
        }
        chars[pos] = (char) (chars[pos] ^ key);
        pos++;
      }
      decoded[index] = new String(chars).intern();
    }
    strings = decoded;
  }

  ServiceKeepAliveTask(PushService service, long threshold)
  {
    this.service = service;
    this.threshold = threshold;
  }

  @Override
  public final void run()
  {
    try
    {
      long now = System.currentTimeMillis() / 1000L;
      long lastTime = PushSettings.getLastKeepAliveTime();
      new StringBuilder(strings[1]).append(now).append(strings[4]).append(lastTime);
      Logger.logDebug();
      // -1 means no start has been recorded. Math.abs makes a stored time in the future count as
      // recent too. Example: with a threshold of 300 and a last time of 1000, now 1200 gives 200,
      // which is within 300, so the task returns; now 1400 gives 400, so it proceeds.
      if ((-1L != lastTime) && (Math.abs(now - lastTime) <= this.threshold))
      {
        new StringBuilder(strings[0]).append(now - lastTime);
        Logger.logVerbose();
        return;
      }
      List<ComponentName> components = ConfigUtil.getServiceComponents(this.service.getApplicationContext());
      // The time is saved before any start, so the next run within the threshold is skipped even
      // if a start throws.
      PushSettings.setLastKeepAliveTime(now);
      // A null list is treated as empty.
      int count = components != null ? components.size() : 0;
      for (int i = 0; i < count; i++)
      {
        Intent intent = new Intent();
        intent.setComponent(components.get(i));
        // On API 12 and above, this flag lets the intent reach packages that are in the stopped
        // state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
          intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        this.service.startService(intent);
      }
    }
    catch (SecurityException e)
    {
      Logger.warn(strings[2], strings[3]);
      e.printStackTrace();
    }
  }
}

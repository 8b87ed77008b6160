/*
 * Receives the events of one download started by DownloadService and turns them into
 * notifications, status reports and follow-up actions. It holds the service and reads and updates
 * the service's currentTask, so that field must still hold the task being downloaded when each
 * callback runs. onProgress forwards byte counts to the service's progress notification unless the
 * callback is quiet. onActionChosen handles an ended attempt by its result code, possibly posting
 * a notification that restarts the download. onDownloadComplete records the path, reports a status
 * code, drops the task from the pending queue and then shows, installs or hands off the result
 * depending on the task kind.
 */
package cn.jpush.android.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import cn.jpush.android.api.NotificationHelper;
import cn.jpush.android.data.ApkDownloadTask;
import cn.jpush.android.data.FileDownloadTask;
import cn.jpush.android.data.MessageStore;
import cn.jpush.android.helpers.ConditionChecker;
import cn.jpush.android.helpers.MessageReporter;
import cn.jpush.android.util.ConfigUtil;
import cn.jpush.android.util.Logger;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

final class DownloadCallback
	implements DownloadListener {

    /**
     * Text used by this class's log messages, filled once when the class loads.
     */
    private static final String strings[];
    static {
        // encoded string table, each char XOR-ed with a key chosen by its position
        String encoded[] = { "", "", "" };
        String decoded[] = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char chars[] = encoded[n].toCharArray();
            int index = 0;
            while (index < chars.length) {
                int key;
                // The key cycles with period five, so position 5 reuses the key of position 0,
                // position 6 that of position 1, and so on.
                switch (index % 5) {
                case 0:
                    key = 15;
                    break;
                case 1:
                    key = 75;
                    break;
                case 2:
                    key = 90;
                    break;
                case 3:
                    key = 114;
                    break;
                default:
                    key = 68;
                    break;
                }
                chars[index] = (char) (chars[index] ^ key);
                index++;
            }
            // Interning makes equal decoded strings share one instance.
            decoded[n] = new String(chars).intern();
        }
        strings = decoded;
    }


    /**
     * Used both to cancel the progress notification and to post the result notification, so both
     * share one slot.
     */
    final int notificationId;
    final DownloadService service;
    /**
     * When true, progress updates are not shown; onHandleIntent sets it for rich media, files and
     * APKs whose condition is already met.
     */
    final boolean quiet;
    
    DownloadCallback(DownloadService service, boolean quiet, int notificationId)
    {
        this.service = service;
        this.quiet = quiet;
        this.notificationId = notificationId;
    }

    /**
     * Cancels the progress notification first. Retryable codes mark the task retried and report
     * 1011, then 1022 with the target app's state. Code 0 and rich-media tasks stop once handled
     * is set. Codes 1, 2 and 3 each post a notification with their own text, and any other code
     * posts nothing.
     */
    @Override
    public final void onActionChosen(int resultCode)
    {
        Intent intent;
        PendingIntent pendingintent;
        service.notificationManager.cancel(notificationId);
        if(ConnectionState.isRetryable(resultCode))
        {
            service.currentTask.retried = true;
            MessageReporter.report(service.currentTask.messageId, 1011, service);
            String targetApp = "";
            try
            {
                // For a task that is not an ApkDownloadTask the cast throws, and the catch leaves
                // targetApp as the empty string.
                targetApp = ((ApkDownloadTask)service.currentTask).targetApp;
            }
            catch(Exception exception) { }
            String appState = ConfigUtil.getAppState(service, targetApp);
            MessageReporter.reportWithDetail(service.currentTask.messageId, 1022, appState, service);
        }
        // Set before any early return so that dispatchPending passes this task to
        // ServiceInterface.processTask instead of queueing it again.
        service.currentTask.handled = true;
        if(resultCode == 0)
            return;
        if(service.currentTask.isRichMedia())
            return;
        // Codes 2 and 3 keep FLAG_INSISTENT; code 1 switches to FLAG_ONGOING_EVENT.
        int flags = Notification.FLAG_INSISTENT;
        String text;
        if(2 == resultCode)
        {
        	text = DownloadService.strings[9];
        } else
        if(3 == resultCode)
        {
        	text = DownloadService.strings[7];
        } else
        {
        	if (1 != resultCode)
            return;
        	
        	text = DownloadService.strings[8];
        	flags = Notification.FLAG_ONGOING_EVENT;
        }
        	String title = service.currentTask.title;
        	intent = new Intent();
            // Only for retryable codes does the intent target DownloadService, carrying the task
            // with downloadState -1 under the same key onHandleIntent reads, so tapping the
            // notification starts the download again; otherwise the intent is empty.
            if(ConnectionState.isRetryable(resultCode))
            {
                intent.setClass(service.getApplicationContext(), DownloadService.class);
                service.currentTask.downloadState = -1;
                intent.putExtra(DownloadService.strings[6], service.currentTask);
            }
            // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
            // request code, so the latest task state is delivered.
            pendingintent = PendingIntent.getService(service, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            Notification notification;
            // Notification.Builder exists from Honeycomb on; older releases get the fields set
            // directly.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {
                notification = (new Notification.Builder(service.getApplicationContext())).setContentTitle(title).setContentText(text).setContentIntent(pendingintent).setWhen(System.currentTimeMillis()).setSmallIcon(android.R.drawable.stat_sys_download_done).getNotification();
                notification.flags = flags;
            } else
            {
                notification = new Notification();
                notification.icon = android.R.drawable.stat_sys_download_done;
                notification.when = System.currentTimeMillis();
                notification.flags = flags;
                NotificationHelper.setLatestEventInfo(notification, service.getApplicationContext(), title, text, pendingintent);
            }
            if(notification != null)
                service.notificationManager.notify(notificationId, notification);
        
    }

    /**
     * The percentage is computed in float: 250 bytes of 1000 gives 0.25 * 100 = 25.
     */
    @Override
    public final void onProgress(long done, long total)
    {
        (new StringBuilder(strings[0])).append((int)((float)done / total * 100F)).append(strings[2]).append(done).append(strings[1]).append(total);
        Logger.debug();
        // Quiet callbacks skip the notification but still log.
        if(!quiet)
            service.updateProgressNotification(service.currentTask, notificationId, done, total);
    }

    /**
     * The task is marked downloaded and removed from pendingDownloads before anything else, so
     * dispatchPending no longer sees it. The reported code follows the task kind: APK with
     * condition met 1003, APK otherwise 1001, file 1004, rich media 1001. A cached result always
     * reports 1013, so a met APK served from cache reports 1013, not 1003.
     */
    @Override
    public final void onDownloadComplete(String path, boolean fromCache)
    {
    	service.currentTask.downloaded = true;
        DownloadService.pendingDownloads.remove(service.currentTask);
        int code = 1001;
        ApkDownloadTask apkdownloadtask;
        FileDownloadTask filedownloadtask;
        if(service.currentTask.isApk())
        {
            apkdownloadtask = (ApkDownloadTask)service.currentTask;
            apkdownloadtask.apkPath = path;
            apkdownloadtask.conditionMet = false;
            if(ConditionChecker.isMet(apkdownloadtask.conditionType, apkdownloadtask.conditionValue, service))
            {
                code = 1003;
                apkdownloadtask.conditionMet = true;
            } else
            {
                code = 1001;
            }
        } else
        if(service.currentTask.isFile())
        {
            filedownloadtask = (FileDownloadTask)service.currentTask;
            filedownloadtask.filePath = path;
            code = 1004;
        } else
        if(service.currentTask.isRichMedia())
        {
        	service.currentTask.localPath = path;
            code = 1001;
        }
        if(fromCache)
            code = 1013;
        MessageReporter.report(service.currentTask.messageId, code, service);
        if(!service.currentTask.isRichMedia())
            service.progressHandler.sendEmptyMessageDelayed(notificationId, 500L);
        service.currentTask.handled = true;
        if(service.currentTask.isRichMedia())
        {
            // Rich media is handed to ConfigUtil.handleRichMedia and nothing else happens here.
            ConfigUtil.handleRichMedia(service.getApplicationContext(), service.currentTask);
            
        } else {
        	String filePath = "";
            if(service.currentTask.isApk())
                filePath = ((ApkDownloadTask)service.currentTask).apkPath;
            else
            if(service.currentTask.isFile())
                filePath = ((FileDownloadTask)service.currentTask).filePath;
            // Anything that is not an APK with a path ends here: a file with a path gets a
            // notification built with conditionMet false, and every other case is only logged.
            if(!service.currentTask.isApk() || TextUtils.isEmpty(filePath))
            {
                if(service.currentTask.isFile() && !TextUtils.isEmpty(filePath))
                {
                    service.showTaskNotification(service.currentTask, false);
                } else
                {
                    (new StringBuilder(DownloadService.strings[4])).append(filePath);
                    Logger.debug();
                }
                return;
            }
            // Default app name, replaced by the task's own name when hasAppName is set.
            String appName = DownloadService.strings[3];
            ApkDownloadTask apkdownloadtask1 = (ApkDownloadTask)service.currentTask;
            if(apkdownloadtask1.hasAppName)
            	appName = apkdownloadtask1.appName;
            
            PackageInfo packageinfo = null;
            try
            {
                // The package name is read from the downloaded archive. A failure is only logged,
                // and the task's own packageName is used when the archive yields none.
                packageinfo = service.getPackageManager().getPackageArchiveInfo(filePath, PackageManager.GET_CONFIGURATIONS);
            }
            catch(Exception exception)
            {
                Logger.logException();
            }
            String packageName = "";
            if(packageinfo != null)
            {
                packageName = packageinfo.packageName;
            }
            if(TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(apkdownloadtask1.packageName))
                packageName = apkdownloadtask1.packageName;
            
            // The task is stored with the resolved names before deciding what to show.
            MessageStore.save(service, service.currentTask, packageName, appName);
            // The condition is checked again now. When met, the notification is built with
            // conditionMet true, so showTaskNotification uses ConfigUtil.buildTaskIntent.
            // Otherwise showNotification and autoInstall each act independently, both may apply,
            // and with neither set only a debug line is logged.
            if(ConditionChecker.isMet(apkdownloadtask1.conditionType, apkdownloadtask1.conditionValue, service.getApplicationContext()))
            {
                service.showTaskNotification(service.currentTask, true);
            } else
            {
                if(apkdownloadtask1.showNotification)
                    service.showTaskNotification(service.currentTask, false);
                if(apkdownloadtask1.autoInstall)
                    ConfigUtil.installApk(service.getApplicationContext(), filePath);
                if(apkdownloadtask1.showNotification || apkdownloadtask1.autoInstall)
                    return;
                Logger.debug();
            }
        }
    }

}

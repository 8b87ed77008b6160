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

final class DownloadCallback
	implements DownloadListener {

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
            decoded[n] = new String(chars).intern();
        }
        strings = decoded;
    }


    final int notificationId;
    final DownloadService service;
    final boolean quiet;
    
    DownloadCallback(DownloadService downloadservice, boolean flag, int i)
    {
        service = downloadservice;
        quiet = flag;
        notificationId = i;
    }

    @Override
    public final void onActionChosen(int i)
    {
        Intent intent;
        PendingIntent pendingintent;
        service.notificationManager.cancel(notificationId);
        if(ConnectionState.isRetryable(i))
        {
            service.currentTask.retried = true;
            MessageReporter.report(service.currentTask.messageId, 1011, service);
            String s1 = "";
            try
            {
                s1 = ((ApkDownloadTask)service.currentTask).targetApp;
            }
            catch(Exception exception) { }
            String s2 = ConfigUtil.getAppState(service, s1);
            MessageReporter.reportWithDetail(service.currentTask.messageId, 1022, s2, service);
        }
        service.currentTask.handled = true;
        if(i == 0)
            return;
        if(service.currentTask.isRichMedia())
            return;
        int j = 4;
        String s;
        if(2 == i)
        {
        	s = DownloadService.strings[9];
        } else
        if(3 == i)
        {
        	s = DownloadService.strings[7];
        } else
        {
        	if (1 != i)
            return;
        	
        	s = DownloadService.strings[8];
        	j = 2;
        }
        	String s4 = service.currentTask.title;
        	intent = new Intent();
            if(ConnectionState.isRetryable(i))
            {
                intent.setClass(service.getApplicationContext(), DownloadService.class);
                service.currentTask.downloadState = -1;
                intent.putExtra(DownloadService.strings[6], service.currentTask);
            }
            pendingintent = PendingIntent.getService(service, notificationId, intent, 0x8000000);
            Notification notification;
            if(Build.VERSION.SDK_INT >= 11)
            {
                notification = (new Notification.Builder(service.getApplicationContext())).setContentTitle(s4).setContentText(s).setContentIntent(pendingintent).setWhen(System.currentTimeMillis()).setSmallIcon(android.R.drawable.stat_sys_download_done).getNotification();
                notification.flags = j;
            } else
            {
                notification = new Notification();
                notification.icon = android.R.drawable.stat_sys_download_done;
                notification.when = System.currentTimeMillis();
                notification.flags = j;
                NotificationHelper.setLatestEventInfo(notification, service.getApplicationContext(), s4, s, pendingintent);
            }
            if(notification != null)
                service.notificationManager.notify(notificationId, notification);
        
    }

    @Override
    public final void onProgress(long l, long l1)
    {
        (new StringBuilder(strings[0])).append((int)((float)l / (float)l1 * 100F)).append(strings[2]).append(l).append(strings[1]).append(l1);
        Logger.debug();
        if(!quiet)
            service.updateProgressNotification(service.currentTask, notificationId, l, l1);
    }

    @Override
    public final void onDownloadComplete(String s, boolean flag)
    {
    	service.currentTask.downloaded = true;
        DownloadService.pendingDownloads.remove(service.currentTask);
        int i = 1001;
        ApkDownloadTask apkdownloadtask;
        FileDownloadTask filedownloadtask;
        if(service.currentTask.isApk())
        {
            apkdownloadtask = (ApkDownloadTask)service.currentTask;
            apkdownloadtask.apkPath = s;
            apkdownloadtask.conditionMet = false;
            if(ConditionChecker.isMet(apkdownloadtask.conditionType, apkdownloadtask.conditionValue, service))
            {
                i = 1003;
                apkdownloadtask.conditionMet = true;
            } else
            {
                i = 1001;
            }
        } else
        if(service.currentTask.isFile())
        {
            filedownloadtask = (FileDownloadTask)service.currentTask;
            filedownloadtask.filePath = s;
            i = 1004;
        } else
        if(service.currentTask.isRichMedia())
        {
        	service.currentTask.localPath = s;
            i = 1001;
        }
        int j = i;
        if(flag)
            j = 1013;
        MessageReporter.report(service.currentTask.messageId, j, service);
        if(!service.currentTask.isRichMedia())
            service.progressHandler.sendEmptyMessageDelayed(notificationId, 500L);
        service.currentTask.handled = true;
        if(service.currentTask.isRichMedia())
        {
            ConfigUtil.handleRichMedia(service.getApplicationContext(), service.currentTask);
            
        } else {
        	String s1 = "";
            boolean flag1 = service.currentTask.isApk();
            if(flag1)
                s1 = ((ApkDownloadTask)service.currentTask).apkPath;
            else
            if(service.currentTask.isFile())
                s1 = ((FileDownloadTask)service.currentTask).filePath;
            if(!service.currentTask.isApk() || TextUtils.isEmpty(s1))
            {
                if(service.currentTask.isFile() && !TextUtils.isEmpty(s1))
                {
                    service.showTaskNotification(service.currentTask, false);
                } else
                {
                    (new StringBuilder(DownloadService.strings[4])).append(s1);
                    Logger.debug();
                }
                return;
            }
            String s2 = DownloadService.strings[3];
            ApkDownloadTask apkdownloadtask1 = (ApkDownloadTask)service.currentTask;
            if(apkdownloadtask1.hasAppName)
            	s2 = apkdownloadtask1.appName;
            
            PackageInfo packageinfo = null;
            try
            {
                packageinfo = service.getPackageManager().getPackageArchiveInfo(s1, 16384);
            }
            catch(Exception exception)
            {
                Logger.logException();
            }
            String s3 = "";
            if(packageinfo != null)
            {
                s3 = packageinfo.packageName;
            }
            if(TextUtils.isEmpty(s3) && !TextUtils.isEmpty(apkdownloadtask1.packageName))
                s3 = apkdownloadtask1.packageName;
            
            MessageStore.save(service, service.currentTask, s3, s2);
            if(ConditionChecker.isMet(apkdownloadtask1.conditionType, apkdownloadtask1.conditionValue, service.getApplicationContext()))
            {
                service.showTaskNotification(service.currentTask, true);
            } else
            {
                if(apkdownloadtask1.showNotification)
                    service.showTaskNotification(service.currentTask, false);
                if(apkdownloadtask1.autoInstall)
                    ConfigUtil.installApk(service.getApplicationContext(), s1);
                if(apkdownloadtask1.showNotification || apkdownloadtask1.autoInstall)
                    return;
                Logger.debug();
            }
        }
    }

}

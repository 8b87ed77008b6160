/*
 * An IntentService that takes one download task per intent on its worker thread and shows its
 * progress and result notifications. onHandleIntent reads the task, checks storage and the task's
 * flags, puts it in the static pendingDownloads queue and starts a ConnectionState whose
 * DownloadCallback calls back into updateProgressNotification and showTaskNotification. The
 * notification, builder and RemoteViews are kept on the instance and built once, so later progress
 * calls only refresh content. pendingDownloads is shared static state that dispatchPending drains,
 * passing handled tasks to ServiceInterface.processTask and putting the rest back. onCreate looks
 * up optional layout and view ids that switch progress display to a custom RemoteViews layout.
 */
package cn.jpush.android.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.widget.RemoteViews;

import cn.jpush.android.AppResources;
import cn.jpush.android.api.NotificationHelper;
import cn.jpush.android.data.ApkDownloadTask;
import cn.jpush.android.data.DownloadTask;
import cn.jpush.android.helpers.ConditionChecker;
import cn.jpush.android.helpers.MessageReporter;
import cn.jpush.android.util.ConfigUtil;
import cn.jpush.android.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DownloadService extends IntentService {

	/**
	 * Package-visible because DownloadCallback reads entries 3 to 9 from it.
	 */
	static final String strings[];
	static {
		// encoded string table, each char XOR-ed with a key chosen by its position
		String encoded[] = {
			"", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "", ""
		};
		String decoded[] = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			char chars[] = encoded[n].toCharArray();
			int index = 0;
			while (index < chars.length) {
				int key;
				// Positions 1 and 3 share one key, so the cycle of five positions uses four
				// distinct values.
				switch (index % 5) {
				case 0:
					key = 39;
					break;
				case 1:
				case 3:
					key = 107;
					break;
				case 2:
					key = 64;
					break;
				default:
					key = 87;
					break;
				}
				chars[index] = (char) (chars[index] ^ key);
				index++;
			}
			decoded[n] = new String(chars).intern();
		}
		strings = decoded;
	}

	/**
	 * Static, so one Bundle is created by the first onCreate and passed to every ConnectionState
	 * from then on.
	 */
	private static Bundle extras = null;
	private ToastHandler messageHandler;
	DownloadTask currentTask;
	Notification notification;
	NotificationManager notificationManager;
	private RemoteViews remoteViews;
	private Notification.Builder notificationBuilder;
	/**
	 * A layoutId of 0 means no custom layout: progress then uses the plain title and text path,
	 * and onCreate keeps trying the lookup while it stays 0.
	 */
	private Integer titleViewId = Integer.valueOf(0);
	private Integer progressBarId = Integer.valueOf(0);
	private Integer iconViewId = Integer.valueOf(0);
	private Integer percentViewId = Integer.valueOf(0);
	private Integer layoutId = Integer.valueOf(0);
    /**
     * A concurrent queue because it is filled on the worker thread and drained by static callers
     * from other threads.
     */
    public static ConcurrentLinkedQueue<DownloadTask> pendingDownloads = new ConcurrentLinkedQueue<>();

    /**
     * Receives the delayed message that DownloadCallback.onDownloadComplete queues with the
     * notification id as its what.
     */
    Handler progressHandler = new ProgressHandler(this);


	public DownloadService()
	{
		// IntentService uses this name for its worker thread.
		super(strings[0]);
	}

 	/**
 	 * Polls until the queue is empty. Handled tasks go to ServiceInterface.processTask; the others
 	 * are collected and offered back only after the loop, since offering them inside it would make
 	 * poll return them again and the loop would never end. The requeued tasks keep their relative
 	 * order.
 	 */
 	public static void dispatchPending(Context context)
    {
        (new StringBuilder(strings[1])).append(pendingDownloads.size());
        Logger.debug();
        ArrayList arraylist = new ArrayList();
        DownloadTask downloadtask;
        do
        {
            downloadtask = pendingDownloads.poll();
            if(downloadtask == null)
                break;
            if(downloadtask.handled)
            {
                (new StringBuilder(strings[2])).append(downloadtask.messageId);
                Logger.debug();
                ServiceInterface.processTask(context, downloadtask);
            } else
            {
                Logger.verbose();
                arraylist.add(downloadtask);
            }
        } while(true);
        DownloadTask downloadtask1;
        for(Iterator iterator = arraylist.iterator(); iterator.hasNext(); pendingDownloads.offer(downloadtask1))
            downloadtask1 = (DownloadTask)iterator.next();

    }

    /**
     * Builds the progress notification once and refreshes it on each call, with a Builder from
     * Honeycomb on and direct field setup before. For 512 of 2048 bytes percent is 25. For the
     * first 0, 0 call from onHandleIntent, 0f / 0 is NaN and casting NaN to int gives 0, so the
     * bar starts at 0; text gets the percentage only when total is above 0.
     */
    final void updateProgressNotification(DownloadTask downloadtask, int notificationId, long done, long total)
    {
    	Intent intent;
    	String title;
        String text;
        int percent;
        
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
    		// Created only once and then reused, so icon, time and flags are fixed by the first
    		// call.
    		if (notification == null) {
                intent = new Intent();                
                notification = new Notification();
                notification.icon = android.R.drawable.stat_sys_download;
                notification.when = System.currentTimeMillis();
                notification.flags = Notification.FLAG_ONGOING_EVENT;
                notification.defaults |= Notification.DEFAULT_LIGHTS;
                PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                notification.contentIntent = contentIntent;
            }
            title = downloadtask.title;
            
            text = strings[21];
            percent = (int)((float)done / total * 100F);
            if(total > 0L)
                text = (new StringBuilder(text)).append(percent).append("").toString();
            
            // With a custom layout, RemoteViews gets title and icon once and percent and bar on
            // every call; otherwise the standard content is set with a fresh empty PendingIntent.
            if (layoutId != null && layoutId > 0) {
            	 if (remoteViews == null) {
            		 remoteViews = new RemoteViews(getPackageName(), layoutId);
                     remoteViews.setTextViewText(titleViewId, title);
                     remoteViews.setImageViewResource(iconViewId, AppResources.notificationIconId);
                 }
                 remoteViews.setTextViewText(percentViewId, percent + "");
                 remoteViews.setProgressBar(progressBarId, 100, percent, false);
                 notification.contentView = remoteViews;
            } else {
             	intent = new Intent();
                PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            	NotificationHelper.setLatestEventInfo(notification, this, title, text, pendingIntent);
    		}

            if(notification == null)
                return;
            
            notificationManager.notify(notificationId, notification);
    	} else {
    		// Created only once, marked ongoing with default lights; later calls only change
    		// content.
    		if(notificationBuilder == null) {
                notificationBuilder = (new Notification.Builder(getApplicationContext())).setSmallIcon(android.R.drawable.stat_sys_download).setWhen(System.currentTimeMillis()).setDefaults(Notification.DEFAULT_LIGHTS).setOngoing(true);
                intent = new Intent();
                PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                notificationBuilder.setContentIntent(contentIntent);
            }
            title = downloadtask.title;
            text = strings[21];
            percent = (int)((float)done / total * 100F);
            if(total > 0L)
                text = (new StringBuilder(text)).append(percent).append("").toString();
            
            if (layoutId != null && layoutId > 0) {
            	 if (remoteViews == null) {
            		 remoteViews = new RemoteViews(getPackageName(), layoutId);
                     remoteViews.setTextViewText(titleViewId, title);
                     remoteViews.setImageViewResource(iconViewId, AppResources.notificationIconId);
                 }
                 remoteViews.setTextViewText(percentViewId, percent + "");
                 remoteViews.setProgressBar(progressBarId, 100, percent, false);
            	 notificationBuilder.setContent(remoteViews);
            }else {
            	intent = new Intent();
            	PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                notificationBuilder.setContentTitle(title).setContentText(text).setContentIntent(pendingIntent);
            }
            // A new Notification is built from the builder's current state on each call and posted
            // under the same id, replacing the previous one.
            notificationManager.notify(notificationId, notificationBuilder.getNotification());
    	}
        
    }

    /**
     * An APK whose condition is not met gets an intent aimed at PushReceiver that carries the
     * task, with actionType chosen by whether it is silent; every other task gets
     * ConfigUtil.buildTaskIntent. The id comes from getNotificationId with 0, while onHandleIntent
     * uses 1 for progress. If no notification is built, an error is logged and nothing is posted.
     */
    final void showTaskNotification(DownloadTask downloadtask, boolean conditionMet)
    {
        Intent intent;
        boolean silent = downloadtask.isSilent();
        boolean broadcast;
        if(downloadtask.isApk() && !conditionMet)
        {
            broadcast = true;
            intent = new Intent();
            intent.putExtra(PushReceiver.mLog_strs[1], downloadtask);
            intent.setClass(getApplicationContext(), PushReceiver.class);
            intent.setAction(PushReceiver.mLog_strs[6]);
            if(downloadtask.isSilent())
                downloadtask.actionType = strings[18];
            else
                downloadtask.actionType = strings[19];
        } else
        {
            broadcast = false;
            intent = ConfigUtil.buildTaskIntent(getApplicationContext(), downloadtask, false);
        }
        int notificationId = NotificationHelper.getNotificationId(downloadtask, 0);
        Notification notification = NotificationHelper.buildNotification(getApplicationContext(), notificationId, intent, downloadtask, silent, broadcast);
        if(notification != null)
        {
            notificationManager.notify(notificationId, notification);
            return;
        } else
        {
            Logger.error();
            return;
        }
    }

    public static boolean hasPending()
    {
        return pendingDownloads.size() > 0;
    }

    /**
     * messageHandler runs on the main looper so onHandleIntent can show a toast from the worker
     * thread.
     */
    @Override
    public void onCreate()
    {
        Logger.debug();
        super.onCreate();
        messageHandler = new ToastHandler(this, getApplicationContext());
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if(extras == null)
            extras = new Bundle();
        try
        {
        	// Only runs while no layout has been found. The layout lookup asks for one name and
        	// the view lookup for four, and ids are copied only when the returned map is
        	// non-empty. Any exception is logged and the ids keep their previous values.
        	if (layoutId == 0) {
	        	 HashMap<String, Integer> layout = NotificationHelper.getResourceIds(strings[15], new String[]{
	        			 strings[10]
	        	 });
	        	 if (layout.size() > 0) {
		        	 layoutId = layout.get(strings[10]);
	        	 }
	     		
	     		HashMap<String, Integer> views = NotificationHelper.getResourceIds(strings[14], new String[]{
	     				strings[16],
	     				strings[12],
	     				strings[13],
	     				strings[11]
	     		});
	        	 if (views.size() > 0) {
		        	 titleViewId = views.get(strings[16]);
		        	 progressBarId = views.get(strings[12]);
		        	 iconViewId = views.get(strings[13]);
		        	 percentViewId = views.get(strings[11]);
	        	 }
	        }
        }
        catch(Exception exception)
        {
            Logger.logException();
        }
    }

    @Override
    public void onDestroy()
    {
        Logger.debug();
        super.onDestroy();
    }

    /**
     * Early exits in order: no task, external storage not mounted, which also shows a toast, and
     * task already downloaded. A retried task reports 1012 before continuing.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        Logger.debug();
        currentTask = (DownloadTask)intent.getSerializableExtra(strings[6]);
        if(currentTask == null)
        {
            Logger.warn();
            return;
        }
        if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            Logger.warn();
            messageHandler.sendEmptyMessage(0);
            return;
        }
        if(currentTask.downloaded)
        {
            Logger.debug();
            return;
        }
        if(currentTask.retried)
            MessageReporter.report(currentTask.messageId, 1012, this);
        // contains uses equals, so a task already queued is not added twice.
        if(!pendingDownloads.contains(currentTask))
            pendingDownloads.offer(currentTask);
        int notificationId = NotificationHelper.getNotificationId(currentTask, 1);
        DownloadTask downloadtask = currentTask;
        boolean quiet;
        // quiet is true for rich media, files and APKs whose condition is met, and false
        // otherwise; an APK with an unmet condition first gets a 0 percent progress notification.
        if(!downloadtask.isRichMedia())
        {
            boolean conditionMet = false;
            if(downloadtask.isApk())
            {
                ApkDownloadTask apkdownloadtask = (ApkDownloadTask)downloadtask;
                if(ConditionChecker.isMet(apkdownloadtask.conditionType, apkdownloadtask.conditionValue, this))
                    conditionMet = true;
                else
                    updateProgressNotification(downloadtask, notificationId, 0L, 0L);
            }
            quiet = conditionMet || downloadtask.isFile();
        } else
        {
            quiet = true;
        }
        // Lowers this worker thread's priority for the rest of the download started next.
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        new ConnectionState(this, currentTask, extras, new DownloadCallback(this, quiet, notificationId), 3000);
    }


}

/*
 * Robolectric tests for DownloadService against a local HTTP server whose /f/ path answers every
 * request with the three bytes abc and counts hits. run fills in a task, puts it in an intent and
 * drives the service once. Checks then read posted notifications, reports taken from PushConfig,
 * started activities and services, and files under the external download directory.
 */
package cn.jpush.android.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import cn.jpush.android.AppResources;
import cn.jpush.android.PushConfig;
import cn.jpush.android.api.NotificationHelper;
import cn.jpush.android.data.*;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	Context ctx = TestSupport.context();
	ShadowNotificationManager nm = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE));
	ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
	HttpServer server;
	AtomicInteger hits = new AtomicInteger();
	/**
	 * Collects every report text taken so far, so a later reported call can still match an earlier
	 * report.
	 */
	String reports = "";

	@Before
	public void setUp() throws Exception {
		AppResources.init(ctx);
		// Static state shared between tests is cleared: no connection thread instance and no
		// queued downloads.
		ConnectionThread.instance = null;
		DownloadService.pendingDownloads.clear();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/f/", x -> {
			hits.incrementAndGet();
			x.sendResponseHeaders(200, 3);
			x.getResponseBody().write("abc".getBytes());
			x.close();
		});
		server.start();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	<T extends DownloadTask> T run(T t, String id, String path) {
		// One id fills messageId, taskId and title, and the saved file name starts with it, e.g.
		// id a3 and c.apk give a3_c.apk.
		t.messageId = t.taskId = t.title = id;
		t.url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
		Intent intent = new Intent(ctx, DownloadService.class).putExtra(DownloadService.strings[6], t);
		// handleIntent runs the download on the test thread, so the fetch has finished when run
		// returns; work posted to the main looper still waits.
		Robolectric.buildIntentService(DownloadService.class, intent).create().handleIntent();
		return t;
	}

	boolean reported(String id, int code) {
		reports += PushConfig.takePendingReports(ctx);
		// Matches the id as a JSON string right before a result field, e.g. "a1","result":1001.
		return reports.contains("\"" + id + "\",\"result\":" + code);
	}

	PendingIntent click(DownloadTask t, int offset) {
		// Throws NullPointerException when no notification is posted at the id NotificationHelper
		// derives from the task and offset.
		return nm.getNotification(NotificationHelper.getNotificationId(t, offset)).contentIntent;
	}

	File file(String name) {
		return new File(ctx.getExternalFilesDir("download"), name);
	}

	@Test
	public void downloadsNotifyReportAndInstall() throws Exception {
		ApkDownloadTask apk = run(new ApkDownloadTask() {{ packageName = "p.q"; }}, "a1", "/f/a.apk");
		assertNotNull(click(apk, 1));
		// Result 1001 for the first apk, 1003 when the condition names this app's own package,
		// 1004 for a plain file.
		assertTrue(reported("a1", 1001));
		assertEquals("a1\np.q\n", MessageStore.getMessage(ctx, "a1"));
		run(new ApkDownloadTask() {{ conditionType = 1; conditionValue = ctx.getPackageName(); }}, "a2", "/f/b.apk");
		assertTrue(reported("a2", 1003));
		// With no notification and autoInstall set, the finished apk opens straight away as an
		// activity on the file's URI.
		run(new ApkDownloadTask() {{ showNotification = false; autoInstall = true; }}, "a3", "/f/c.apk");
		assertEquals(Uri.fromFile(file("a3_c.apk")), app.getNextStartedActivity().getData());
		FileDownloadTask f = run(new FileDownloadTask(), "f1", "/f/d.txt");
		assertTrue(reported("f1", 1004));
		DownloadTask rich = new DownloadTask();
		rich.type = DownloadTask.RICH_MEDIA;
		run(rich, "f2", "/f/e.html");
		// After a second of looper time the offset 1 notification for the first apk is gone and
		// offset 0 is posted.
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		assertNull(nm.getNotification(NotificationHelper.getNotificationId(apk, 1)));
		assertNotNull(click(apk, 0));
		assertEquals(Uri.fromFile(file("f1_d.txt")), shadowOf(click(f, 0)).getSavedIntent().getData());
		assertEquals(Uri.fromFile(file("f2_e.html")), shadowOf(click(rich, 0)).getSavedIntent().getData());
	}

	@Test
	public void installNotificationReportsAndInstalls() throws Exception {
		// Sending the offset 0 click reports 1015 once the looper runs, and starts an ACTION_VIEW
		// of the apk with the package-archive type.
		click(run(new ApkDownloadTask(), "i1", "/f/a.apk"), 0).send();
		ShadowLooper.idleMainLooper();
		assertTrue(reported("i1", 1015));
		Intent install = app.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(file("i1_a.apk")), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void retryOnlyWhenRetryable() throws Exception {
		// With the server stopped the fetch fails and is reported as 1011, and the offset 1 click
		// restarts DownloadService with an equal task.
		server.stop(0);
		DownloadTask t = run(new FileDownloadTask(), "u1", "/f/a");
		assertTrue(reported("u1", 1011));
		click(t, 1).send();
		Intent restart = app.getNextStartedService();
		assertEquals(DownloadService.class.getName(), restart.getComponent().getClassName());
		assertEquals(t, restart.getSerializableExtra(DownloadService.strings[6]));
		// setUp starts a new server, where /missing has no context and gets a 404 from HttpServer;
		// that failure leaves an offset 1 click with no component and no 1011 report.
		setUp();
		t = run(new FileDownloadTask(), "n1", "/missing");
		assertNull(shadowOf(click(t, 1)).getSavedIntent().getComponent());
		assertFalse(reported("n1", 1011));
	}

	@Test
	public void noStorageShowsToastAndFetchesNothing() {
		// With storage removed, one toast shows and the server is never hit.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		run(new FileDownloadTask(), "s1", "/f/a");
		ShadowLooper.idleMainLooper();
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals(0, hits.get());
	}

	@Test
	public void dispatchPendingHandsOnHandledTasks() {
		DownloadTask done = new DownloadTask(), open = new DownloadTask();
		done.messageId = "h";
		done.handled = true;
		open.messageId = "o";
		DownloadService.pendingDownloads.add(done);
		DownloadService.pendingDownloads.add(open);
		// Only the handled task is handed to a service start; the other stays queued.
		DownloadService.dispatchPending(ctx);
		assertEquals(done, app.getNextStartedService().getSerializableExtra(DownloadService.strings[6]));
		assertNull(app.getNextStartedService());
		assertArrayEquals(new Object[] { open }, DownloadService.pendingDownloads.toArray());
	}
}

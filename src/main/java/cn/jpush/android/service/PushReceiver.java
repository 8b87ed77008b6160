package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.AppResources;
import cn.jpush.android.api.NotificationHelper;
import cn.jpush.android.data.ApkDownloadTask;
import cn.jpush.android.data.DownloadTask;
import cn.jpush.android.data.MessageStore;
import cn.jpush.android.data.PushEntity;
import cn.jpush.android.helpers.ConditionChecker;
import cn.jpush.android.helpers.MessageReporter;
import cn.jpush.android.util.ConfigUtil;
import cn.jpush.android.util.Logger;
import cn.jpush.android.util.PushStarter;
import cn.jpush.android.util.StringUtils;

public class PushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null) {
			Logger.error(mLog_strs[48], mLog_strs[46]);
			return;
		}

		String action = null;
		try {
			action = intent.getAction();
			Logger.info(mLog_strs[48], mLog_strs[41] + action);

		} catch (NullPointerException npe) {
			Logger.error(mLog_strs[48], mLog_strs[27]);
			return;
		}
		if (action == null) {
			Logger.error(mLog_strs[48], mLog_strs[27]);
			return;
		}

		if (!AppResources.isInitialized(context.getApplicationContext())) {
			return;
		}

		if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
			PushStarter.start(context);
			ServiceInterface.startWithDelay(context, 500);
			return;
		} 
		
		if (action.equals(mLog_strs[38])) {
			String uri = intent.getDataString();	
			if (uri != null) {
				if (uri.trim().length() > 8
						&& uri.startsWith(mLog_strs[13])) {
					String mid = uri.substring(8);
					
					// Look up the stored notification info.
					String note = MessageStore.getMessage(context, mid);
					
					MessageReporter.sendReport(context,
							MessageKeyParser.parseClick(mid));
					ServiceInterface.sendPending(context.getApplicationContext(), mid);
					try {
						if (!TextUtils.isEmpty(note)) {
							String message_id = "", message_alias = "", link_url = "";

							String[] note_infos = note.split(MessageStore.SEPARATOR);

							if (note_infos.length <= 0) {
								return;
							}

							message_id = note_infos[0];

							MessageReporter
									.report(message_id, 1002, context);

							if (note_infos.length >= 2)
								message_alias = note_infos[1];
							if (note_infos.length >= 3)
								link_url = note_infos[2];

							Logger.verbose();
							
							if (!message_alias.equals(mLog_strs[20])
									&& !ConfigUtil.isTagMatched(context, mid,
											message_alias)) {
								Logger.debug();
								MessageReporter.report(message_id, 1100,
										context);
							}
							// Open the link, or the message itself when there is none
							NotificationHelper.notifyMessage(context,
									StringUtils.isEmpty(link_url) ? message_id : link_url);
						}
					} catch (Exception e) {
						e.getMessage();

						Logger.verbose();
					}
				} else {
					Logger.error(mLog_strs[48], mLog_strs[30] + uri);
				}
			} else {
				Logger.error(mLog_strs[48], action + mLog_strs[15]);
			}
		} else if (action.equals(mLog_strs[31])) {
			String uri = intent.getDataString();

			if (uri != null) {

				if (uri.trim().length() > 8
						&& uri.startsWith(mLog_strs[13])) {
					String mid = uri.substring(8);
					MessageReporter.sendReport(context,
							MessageKeyParser.parseReceipt(mid));
					ServiceInterface.sendPending(context.getApplicationContext(), mid);
				} else {
					Logger.error(mLog_strs[48], mLog_strs[30] + uri);
				}
			} else {
				Logger.error(mLog_strs[48], action + mLog_strs[15]);
			}

		} else if (action.equals(mLog_strs[22])) {
			ServiceInterface.resume(context);
		} else if (action.equals(mLog_strs[6])) {
			DownloadTask task = (DownloadTask) intent
					.getSerializableExtra(mLog_strs[1]);
			if (task == null) {
			} else if (!task.isValid()) {
			} else {
				MessageReporter.report(task.taskId, 1015, context);
				ApkDownloadTask apkTask = (ApkDownloadTask) task;
				String path = apkTask.apkPath;
				ConfigUtil.installApk(context, path);
			}
		} else if (action.startsWith(mLog_strs[26])) {

				int status = intent.getIntExtra(mLog_strs[44], 0);
				String logText = mLog_strs[47] + status;
				Logger.debug();
				if (status == 0
						&& (ServiceInterface.isServiceRunning(context) || !ConfigUtil
								.isDisabled(context))) {
					Logger.trace();
					return;
				}

				String text = intent.getStringExtra(mLog_strs[43]);
				if (!StringUtils.isEmpty(text)) {
					String content = intent.getStringExtra(mLog_strs[10]);
					PushEntity entity = ConditionChecker.parse(context, text,
							intent.getStringExtra(mLog_strs[3]), content,
							intent.getStringExtra(mLog_strs[37]));
					if (entity != null) {
						entity.fromReceiver = true;
						ConditionChecker.process(context, entity);
						abortBroadcast();
						return;
					}
					Logger.warn();
					return;
				}
				Logger.error(mLog_strs[48], mLog_strs[21]);
		} else if (action.startsWith(mLog_strs[50])) {
				
				// Show toast
				if (intent.getBooleanExtra(mLog_strs[23], false)) {
					String text = intent.getStringExtra(mLog_strs[42]);
					Toast toast;
					int toast_style = intent.getIntExtra(mLog_strs[49], -1);
					if (toast_style == -1) {
						String notice = intent.getStringExtra(mLog_strs[25]);
						toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
						View v = toast.getView();
						if (v instanceof LinearLayout) {
						    LinearLayout lv = (LinearLayout) v;
						    View v0 = lv.getChildAt(0);
						    if (v0 instanceof TextView) {
						        TextView tv = (TextView) v0;
						        if (!StringUtils.isEmpty(notice)) {
						            tv.setText(notice);
						        }
						        tv.setTextSize(13);
						    }
						}
					} else {
						if (StringUtils.isEmpty(text)) {
							return;
						}
						String front = mLog_strs[14];
						String on = mLog_strs[16];
						String noOn = mLog_strs[28];
						String tail = mLog_strs[18];
						switch (toast_style) {
						case 1:
							on = mLog_strs[36];
							noOn = mLog_strs[28];
							tail = mLog_strs[0];
							break;
						case 2:
							on = mLog_strs[4];
							noOn = mLog_strs[28];
							tail = mLog_strs[35];
							break;
						default:
							break;
						}
						String showMsg = front + text + on + noOn + tail + mLog_strs[11];
						
						SpannableStringBuilder style = new SpannableStringBuilder(showMsg);
						int start = front.length();
						int end = start + text.length();
						style.setSpan(new ForegroundColorSpan(0xFF3197FF), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						start = end + 2;
						end = start + on.length() - 2;
						style.setSpan(new ForegroundColorSpan(0xFF3197FF), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						start = end + noOn.length();
						end = start + tail.length();
						style.setSpan(new ForegroundColorSpan(0xFF3197FF), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						
						toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
						View v = toast.getView();
						if (v instanceof LinearLayout) {
						    LinearLayout lv = (LinearLayout) v;
						    View v0 = lv.getChildAt(0);
						    if (v0 instanceof TextView) {
						        TextView tv = (TextView) v0;
						        if (style != null) {
						            tv.setText(style);
						        }
						        tv.setTextSize(13);
						    }
						}
					}
					toast.show();
				} else {
					String linkUrl = intent.getStringExtra(mLog_strs[33]);
					if (!StringUtils.isEmpty(linkUrl)) {
						String receipt_code = intent.getStringExtra(mLog_strs[5]);
						String logText = mLog_strs[51] + receipt_code;
						Logger.debug();
						if (!"".equals(receipt_code)) {
							MessageReporter.report(linkUrl, 1000, context);
						} 
					}
					boolean justSend = ConfigUtil.isActionEnabled(context,
							mLog_strs[32], true);
					
					if (!justSend) {
						Logger.info(mLog_strs[48], mLog_strs[8]);
						ConfigUtil.reset(context);
						return;
					}
					Intent statusIntent = new Intent(mLog_strs[32]);
					statusIntent.putExtras(intent.getExtras());
					String pn = intent.getStringExtra(mLog_strs[9]);
					String category = null;
					if (StringUtils.isEmpty(pn)) {
						category = context.getPackageName();
					} else {
						category = pn;
					}
					statusIntent.addCategory(category);
					String logTemp = mLog_strs[7] + category;
					Logger.trace();
					
					context.sendBroadcast(statusIntent, 
							category + mLog_strs[2]);
				}
		} else if (action.equalsIgnoreCase(ConnectivityManager.CONNECTIVITY_ACTION)) {
			NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			boolean isNetworkConnected = false;
			if (info != null) {
				String logText = mLog_strs[24] + info.toString();
				Logger.debug();
				
				if (ConnectivityManager.TYPE_MOBILE_MMS == info.getType()
						|| ConnectivityManager.TYPE_MOBILE_SUPL == info.getType()) {
					Logger.debug();
				} else {			
					boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
					if (!noConnectivity) {
						if (NetworkInfo.State.CONNECTED == info.getState()) {
							Logger.debug();
							ServiceInterface.startConnection(context);
							ConnectionState.connected = true;
							if (DownloadService.hasPending()) {
								DownloadService.dispatchPending(context);
							}
							isNetworkConnected = true;
						}else if (NetworkInfo.State.DISCONNECTED != info.getState()) {
							String msg = mLog_strs[19] + info.getState() + mLog_strs[40];
							Logger.debug();
						}else {
							Logger.debug();
							ConnectionState.connected = false;
							ServiceInterface.stopConnection(context);
						}
					} else {
						Logger.debug();
						ConnectionState.connected = false;
						ServiceInterface.stopConnection(context);
					}
					ConfigUtil.setNetworkAvailable(context, isNetworkConnected);
				}
				
			} else {
				Logger.warn();
			}
		}

	}

	public static DownloadTask cachedMessage;

	public static final String[] mLog_strs;

	// Decode the string table: each char is XORed with a key picked by its position
	static {
		String[] encoded = {
			"", "", "", "\u0004\u0003", "\u0005\u0004\u0005", "\u0004\u0005", "\u0003\u0006", "", "", "\u0004\u0019", "\u0004\u0010", "", "",
			"", "", "", "\u0005\u0016\u0005", "", "", "", "", "", "\u0003\u0012", "\u0004\u0023", "", "\u0004\u0025",
			"\u0006\u0026", "", "", "", "", "\u0003\u0031", "\u0003\u0032", "\u0004\u0033", "", "", "\u0005\u0036\u0005", "\u0004\u0037", "\u0003\u0038",
			"", "", "", "\u0004\u0042", "\u0004\u0043", "\u0004\u0044", "", "", "", "", "\u0004\u0049", "\u0007\u0050", ""
		};
		String[] table = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			char[] chars = encoded[index].toCharArray();
			int pos = 0;
			while (pos < chars.length) {
				int key;
				switch (pos % 5) {
				case 0:
					key = 65;
					break;
				case 1:
				case 2:
					key = 36;
					break;
				case 3:
					key = 78;
					break;
				default:
					key = 118;
					break;
				}
				chars[pos] = (char) (chars[pos] ^ key);
				pos++;
			}
			table[index] = new String(chars).intern();
		}
		mLog_strs = table;
	}
}

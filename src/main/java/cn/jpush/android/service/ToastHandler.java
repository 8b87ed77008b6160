/*
 * Shows a long toast with a fixed message whenever any message reaches it; DownloadService sends
 * one when external storage is not mounted. The handler is bound to the given context's main
 * looper, so the toast shows on the main thread even though the sender runs on the IntentService
 * worker.
 */
package cn.jpush.android.service;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

final class ToastHandler extends Handler {

	private static final String toastMessage;
	static {
		// encoded message, each char XOR-ed with a key chosen by its position
		char ac[] = "".toCharArray();
		int index = 0;
		while (index < ac.length) {
			int key;
			switch (index % 5) {
			case 0:
				key = 37;
				break;
			case 1:
				key = 77;
				break;
			case 2:
				key = 12;
				break;
			case 3:
				key = 39;
				break;
			default:
				key = 43;
				break;
			}
			ac[index] = (char) (ac[index] ^ key);
			index++;
		}
		toastMessage = new String(ac).intern();
	}


	  private Context context;
	  final DownloadService service;
	  
	  public ToastHandler(DownloadService downloadService, Context context)
	  {
	      super(context.getMainLooper());
		  service = downloadService;
	      this.context = context;
	  }

	  @Override
	  public final void handleMessage(Message message)
	  {
	      super.handleMessage(message);
	      Toast.makeText(context, toastMessage, Toast.LENGTH_LONG).show();
	  }

}

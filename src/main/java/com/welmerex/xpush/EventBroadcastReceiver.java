/*
 * Handles the push subsystem's broadcasts. It starts, restarts or stops BackgroundService on boot,
 * on a repeating action, on user unlock and on media mount changes. It also turns push data into a
 * status-bar notification, and when that notification is tapped it opens the matching document,
 * page or push list. onReceive picks a branch by comparing the intent action with package-prefixed
 * action strings. The tonotification branch calls showNotification, whose notification or direct
 * broadcast sends the openmessage action back to this receiver. The static dialog field is shared
 * so that separate show and dismiss broadcasts act on one dialog, and several branches defer work
 * through a Handler so it runs after onReceive returns.
 */
package com.welmerex.xpush;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.welmerex.gaea.client.R;
import com.welmerex.gaea.client.base.AppActivityManager;
import com.welmerex.gaea.client.base.WelcomeActivity;
import com.welmerex.gaea.client.core.event.EventManager;
import com.welmerex.gaea.client.core.event.OpenPageEvent;
import com.welmerex.gaea.client.core.logic.SrvManager;
import com.welmerex.gaea.client.core.view.WinManagerModule;
import com.welmerex.gaea.client.core.view.Window;
import com.welmerex.gaea.client.html.HtmlPage;
import com.welmerex.gaea.client.html.activity.BaseActivity;
import com.welmerex.gaea.client.html.activity.PushMessageListActivity;
import com.welmerex.gaea.client.html.model.AttributeLink;
import com.welmerex.gaea.client.os.Global;
import com.welmerex.gaea.client.util.FileUtil;
import com.welmerex.gaea.client.view.WidgetItem;
import com.welmerex.xloc.location.Log;
import com.welmerex.xpush.manager.Services;
import com.welmerex.xpush.ui.WizardSubscribePage;
import com.welmerex.xpush.valueobj.DocInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class EventBroadcastReceiver extends BroadcastReceiver {

	/**
	 * Static so that the toshowdialog and todismissdialog branches, which may run on different
	 * receiver objects, reach the same dialog.
	 */
	static ProgressDialog wait;

	@Override
	public void onReceive(final Context context, final Intent intent) {
		// The start-action test uses endsWith on the package-prefixed string, so it matches that
		// whole string or any trailing part of it.
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
				|| (context.getApplicationInfo().packageName + ".com.welmerex.xpush.startBackgroundService")
						.endsWith(intent.getAction())) {
			// Keeps the application context rather than the short-lived receiver context for later
			// use by Services.
			Services.context = context.getApplicationContext();
			init(context);
			// The service start is deferred by 10 seconds (10 * 1000 ms); the empty message only
			// triggers handleMessage.
			Handler handler = new Handler() {

				@Override
				public void handleMessage(Message msg) {
					Intent i = new Intent("android.intent.action.RUN");
					i.setClass(context, BackgroundService.class);
					// setAction replaces the RUN action given to the constructor, so the service
					// receives "osboot".
					i.setAction("osboot");
					context.startService(i);
					Log.debugMessagePush("xpush----" + Intent.ACTION_BOOT_COMPLETED);
				}

			};
			Message msg = new Message();
			handler.sendMessageDelayed(msg, 10 * 1000);

		} else if ((context.getApplicationInfo().packageName + ".com.welmerex.xpush.repeating")
				.endsWith(intent.getAction())) {

			Calendar nowtime = Calendar.getInstance();

			// HOUR runs 0-11, so 12 is added after noon to get a 0-23 value; for example, 11 PM
			// gives HOUR 11 + 12 = 23.
			int _nowtime = nowtime.get(Calendar.HOUR);
			if (nowtime.get(Calendar.AM_PM) != Calendar.AM)
				_nowtime += 12;
			Log.debugMessagePush(
					"xpush----==onReceive=============EventBroadcastReceiver======> com.welmerex.xpush.repeating111\n nowtime==" + _nowtime);
			// From 23:00 through 06:59 the service is only told to release its wake lock; 6:30
			// gives 6, which is <= 6, while 7:00 gives 7 and falls to the else branch.
			if (_nowtime >= 23 || _nowtime <= 6) {
				Intent stopintent = new Intent("android.intent.action.RUN");
				stopintent.putExtra("relesseWakeLock", true);
				stopintent.setClass(context, BackgroundService.class);
				stopintent.setAction("osboot");
				context.startService(stopintent);

			} else {
				ActivityManager am = (ActivityManager) context.getSystemService(context.ACTIVITY_SERVICE);
				// Checks up to 100 running services; here a match needs both the BackgroundService
				// name and the app's ":remote" process.
				List<ActivityManager.RunningServiceInfo> sv = am.getRunningServices(100);
				int sz = sv.size();
				boolean service = false;
				int i;
				for (i = 0; i < sz; i++) {
					ActivityManager.RunningServiceInfo rs = sv.get(i);
					if (rs.service.toString().indexOf("com.welmerex.xpush.BackgroundService") > 0) {
						if ((context.getApplicationInfo().packageName + ":remote").equals(rs.process)) {
							service = true;
						}

					}

				}
				// Starts BackgroundService when it is absent; otherwise it starts
				// BGForPushService.
				if (!service) {
					Intent startintent = new Intent("android.intent.action.RUN");
					startintent.setClass(context, BackgroundService.class);
					startintent.setAction("osboot");
					context.startService(startintent);
				} else {
					Intent ipush = new Intent("android.intent.action.RUN");
					ipush.setClass(context, BGForPushService.class);
					context.startService(ipush);
				}

			}

		}else if ((context.getApplicationInfo().packageName + ".restartpusherver")
				.endsWith(intent.getAction())){
			
			// 停止连接，
			
			ActivityManager am = (ActivityManager) context.getSystemService(context.ACTIVITY_SERVICE);
			// Here either condition matches, so the first service whose name contains
			// BackgroundService, or which runs in ":remote", is stopped and its pid killed, and
			// then the loop ends.
			List<ActivityManager.RunningServiceInfo> sv = am.getRunningServices(100);
			int sz = sv.size();
			int i;
			for (i = 0; i < sz; i++) {
				ActivityManager.RunningServiceInfo rs = sv.get(i);
				if (rs.service.toString().indexOf("com.welmerex.xpush.BackgroundService") > 0
						|| (context.getApplicationInfo().packageName + ":remote").equals(rs.process)) {

					Intent stopintent = new Intent("android.intent.action.RUN");
					stopintent.setClass(context, BackgroundService.class);
					stopintent.setAction("osboot");
					context.stopService(stopintent);
					android.os.Process.killProcess(rs.pid);
					break;
				}
			}
			//发送启动连接。
			Intent startintent = new Intent("android.intent.action.RUN");
			// Runs whether or not a running service was found, so this branch also acts as a plain
			// start.
			startintent.setClass(context, BackgroundService.class);
			startintent.setAction("osboot");
			context.startService(startintent);
			
		} else if (Intent.ACTION_USER_PRESENT.equalsIgnoreCase(intent.getAction())) {
			Log.debugMessagePush("xpush----======" + "EventBroadcastReceiver======> " + Intent.ACTION_USER_PRESENT);
			// Only starts the service when nothing matches; as in the restart branch, either the
			// name or the ":remote" process counts as running.
			ActivityManager am = (ActivityManager) context.getSystemService(context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningServiceInfo> sv = am.getRunningServices(100);
			int sz = sv.size();
			int i;
			boolean service = false;
			for (i = 0; i < sz; i++) {
				ActivityManager.RunningServiceInfo rs = sv.get(i);
				if (rs.service.toString().indexOf("com.welmerex.xpush.BackgroundService") > 0
						|| (context.getApplicationInfo().packageName + ":remote").equals(rs.process)) {
					service = true;

				}
			}
			if (!service) {
				Intent startintent = new Intent("android.intent.action.RUN");
				startintent.setClass(context, BackgroundService.class);
				startintent.setAction("osboot");
				context.startService(startintent);
			}
		} else if ((context.getApplicationInfo().packageName + "com.fh.xpush.openmessage").endsWith(intent.getAction())) {
			// The extras choose the path: a docid opens that document, a maxid opens a stored
			// page, and with neither the push list is shown.
			Long docid = intent.getLongExtra("docid", -1);
			int maxid = intent.getIntExtra("maxid", -1);
			if (docid > -1) {
				DocInfo docInfo = new DocInfo();
				docInfo.title = intent.getStringExtra("title");
				docInfo.channelId = intent.getStringExtra("channel");
				// Reads the same extra as docid above.
				docInfo.docId = intent.getLongExtra("docid", -1);
				Services.docShow.openGaeaFormDoc(docInfo, context.getApplicationContext());
			} else if (maxid > -1) {

				// The single notification is cancelled before the page opens.
				cancelNotification(intent.getExtras(), context);
				final Intent to = intent;
				Handler handle = new Handler() {

					@Override
					public void handleMessage(Message msg) {
						openPage(to.getIntExtra("maxid", -1), to.getStringExtra("cookie"), context);
					}

				};
				// The 100 ms delay makes openPage run in a later looper pass, after onReceive has
				// returned.
				handle.sendEmptyMessageDelayed(1, 100);
			} else {
				cancelNotification(intent.getExtras(), context);
				// With no activity on screen, the app is launched through WelcomeActivity in a new
				// task, because a receiver context has no task of its own.
				if (AppActivityManager.getTopActivity() == null) {
					Intent i = new Intent(Intent.ACTION_MAIN);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.setClass(context.getApplicationContext(), WelcomeActivity.class);
					// With openlist false, istoConsumerList only closes open push list pages and
					// returns false, so the plain welcome start follows.
					if (istoConsumerList(false, AppActivityManager.getTopActivity())) {

						i.putExtra("showpushlist", true);
						context.startActivity(i);
						return;
					} else {
						context.startActivity(i);
					}
				}
				// This openPage polls until a non-welcome activity is on top before showing the
				// list.
				openPage(context);
			}
		} else if ((context.getApplicationInfo().packageName + "com.fh.xpush.openmessage.deleteall")
				.equals(intent.getAction())) {
			final Intent del = intent;
			// Deletion runs on a new thread. A non-negative docid only writes a log line, and any
			// other value removes all messages.
			new Thread(new Runnable() {

				@Override
				public void run() {
					cancelNotification(del.getExtras(), context);
					if (del.getLongExtra("docid", -1) >= 0) {

						Log.debugMessagePush("xpush----docid = " + del.getLongExtra("docid", -1));
					} else {
						Services.docMng.deleteAllMessage();
					}
				}

			}).start();

		} else if ((context.getApplicationInfo().packageName + "com.fh.xpush.tonotification").equals(intent.getAction())) {

			// The push data arrives as the intent extras and is passed unchanged.
			Bundle data = intent.getExtras();
			showNotification(data, context);
		} else if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)) {
			// Stops and then starts the service with the same intent, so a running service is
			// restarted when storage is mounted.
			Intent stopintent = new Intent("android.intent.action.RUN");

			stopintent.setClass(context, BackgroundService.class);
			stopintent.setAction("osboot");
			context.stopService(stopintent);
			stopintent.setClass(context, BackgroundService.class);
			stopintent.setAction("osboot");
			context.startService(stopintent);
		} else if (intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
			Intent stopintent = new Intent("android.intent.action.RUN");
			stopintent.setClass(context, BackgroundService.class);
			stopintent.setAction("osboot");
			context.stopService(stopintent);
		} else if ((context.getApplicationInfo().packageName + "com.fh.xpush.toshowdialog").equals(intent.getAction())) {

			// A new dialog is built when none exists or the existing one belongs to an activity
			// other than the top one; the old dialog is dismissed first.
			if (wait == null || !wait.getContext().equals(AppActivityManager.getTopActivity())) {
				if (wait != null) {
					wait.dismiss();
					wait = null;
				}
				// With no activity on top it falls back to the receiver context; such a dialog is
				// built but not shown below.
				wait = new ProgressDialog(AppActivityManager.getTopActivity() != null ? AppActivityManager.getTopActivity() : context);
				wait.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				wait.setCancelable(false);
				wait.setMessage("请稍等...");
			}
			
			// Shows the dialog only over an activity, and only if it is not already showing.
			if(AppActivityManager.getTopActivity()!=null && !wait.isShowing())
				wait.show();
		} else if ((context.getApplicationInfo().packageName + "com.fh.xpush.todismissdialog").equals(intent.getAction())) {
			if (wait != null) {

				// dismiss can throw IllegalArgumentException when the dialog's window is no longer
				// attached. The exception is ignored and the field is cleared in every case.
				try {

					wait.dismiss();
				} catch (IllegalArgumentException e) {
					e.getMessage();
				} finally {

					wait = null;
				}

			}
		}
	}

	/**
	 * Cancels by the id R.drawable.xpush_logo, which is also the id showNotification posts under,
	 * so a single notification slot exists. The bundle is not read.
	 */
	public void cancelNotification(Bundle data, Context context) {
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(ns);
		
		mNotificationManager.cancel(R.drawable.xpush_logo);
	}

	/**
	 * With a docid, the document is deleted or broadcast straight to openmessage without any
	 * notification. Without one, it builds and posts the single push notification.
	 */
	public void showNotification(Bundle data, Context context) {
		String ns = Context.NOTIFICATION_SERVICE;
		Long docid = data.getLong("docid", -1);
		int maxid = data.getInt("maxid", -1);

		if (docid > -1) {
			String dstPath = Global.getFileRootPath() + "xpush/docs/" + docid + "/metainfo.xml";
			File f_servicexml = new File(dstPath);
			// A metainfo.xml that is missing or has length 0 makes the document be deleted.
			if (!f_servicexml.exists() || (f_servicexml.exists() && f_servicexml.length() <= 0)) {
				Services.docMng.deleteDoc(docid);
			} else {
				Intent notificationIntent = new Intent(context.getApplicationInfo().packageName + "com.fh.xpush.openmessage");
				notificationIntent.replaceExtras(data);
				context.sendBroadcast(notificationIntent);
			}

		} else {
			NotificationManager mNotificationManager = (NotificationManager) context
					.getSystemService(ns);
			int icon = R.drawable.xpush_logo;
			CharSequence tickerText = context.getString(R.string.NoticificationMessage);
			long when = System.currentTimeMillis();
			Notification notification = new Notification(icon, tickerText, when);
			// The notification body comes from the xpushnotification layout.
			RemoteViews c = new RemoteViews(context.getPackageName(), R.layout.xpushnotification);
			notification.contentView = c;
			Intent notificationIntent = null;
			{
				notificationIntent = new Intent(context.getApplicationInfo().packageName + "com.fh.xpush.openmessage");

				// maxid is taken out of the tap extras, so the tap reaches the list path. For
				// example, maxid 42 gives request code 42, but the broadcast lacks maxid and
				// docid.
				if (maxid > -1) {
					data.remove("maxid");
				}
				notificationIntent.replaceExtras(data);
			}

			// The request code is maxid when present, otherwise docid as an int. With flags 0, an
			// existing PendingIntent with the same code and action is reused along with its old
			// extras.
			PendingIntent contentIntent = PendingIntent.getBroadcast(context, maxid > -1 ? maxid : docid.intValue(), notificationIntent, 0);
			notification.flags = 402653200;
			notification.contentIntent = contentIntent;
			notification.ledOnMS = 5 * 1000;
			notification.ledARGB = 1;

			// Global is initialised on demand, because the style setting below is read from it.
			if(Global.getOaSetInfo()==null)
				init(context);
			
			// The style string is parsed as an int: 0 vibrates, while 1 and any other number play
			// the default sound. A non-numeric value makes parseInt throw NumberFormatException.
			switch (Integer.parseInt(Global.getOaSetInfo().xpushNotificationStyle_)) {
			case 0:
				notification.defaults = Notification.DEFAULT_VIBRATE;
				break;
			case 1:
				notification.defaults = Notification.DEFAULT_SOUND;
				break;
			default:
				notification.defaults = Notification.DEFAULT_SOUND;
				break;
			}
			// With more than one stored message id the title shows the count, so 3 ids give a
			// three-message title; with zero or one id the pushed title is used.
			int[] list = Services.docMng.seleteMessageId();
			CharSequence tickTitle = new String();
			if (list != null && list.length > 1) {
				tickTitle = "您有" + list.length + "条新消息";
			} else {
				tickTitle = data.getCharSequence("title");
			}
			notification.setLatestEventInfo(context, tickTitle, 
					"",
					contentIntent);

			// The fixed id means each new notification replaces the previous one.
			final int HELLO_ID = R.drawable.xpush_logo;
			mNotificationManager.notify(HELLO_ID, notification);
		}

	}

	private void init(Context context) {
		// Sets up Services event handling, then Global with the given context.
		Services.initEventHandle();
		Global.getGlobal().init(context, 0, true);

	}

	private void initNotification(Context context) {

		// Each stored document carries a docid, so showNotification takes its document path for
		// every item.
		List<DocInfo> list = Services.docMng.getDocInfoList(" ", -1);
		if (list != null && list.size() > 0) {
			for (DocInfo doc : list) {
				Bundle data = new Bundle();
				data.putLong("docid", doc.docId);
				data.putCharSequence("title", doc.title);
				data.putCharSequence("channel", doc.channelId);
				showNotification(data, context);
			}
		}
	}

	/**
	 * Polls every 500 ms, after a first 10 ms, until an activity other than WelcomeActivity is on
	 * top and no WelcomeActivity remains in the stack. It then brings that task to the front and
	 * shows the push list or a hint toast.
	 */
	void openPage(final Context context) {

		Handler handler = new Handler() {

			public void handleMessage(Message msg) {

				{
					if (AppActivityManager.getTopActivity() != null
							&& !(AppActivityManager.getTopActivity() instanceof WelcomeActivity)) {
						// Wait until the welcome screen has left the activity stack
						for (Activity acti : AppActivityManager.getActivitys()) {
							if (acti instanceof WelcomeActivity) {
								sendEmptyMessageDelayed(0, 500);
								return;
							}
						}
						// Starting the top activity's own class with RESET_TASK_IF_NEEDED and
						// NEW_TASK brings its task forward from the receiver context.
						Intent it = new Intent(Intent.ACTION_VIEW, null, AppActivityManager.getTopActivity(), AppActivityManager.getTopActivity()
								.getClass());
						it.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(it);

						boolean tostart = true;
						for (Activity wind : AppActivityManager.getActivitys()) {

							// If a PushMessageListActivity exists, no new list is started; a toast
							// asks the user to open it unless it is already on top.
							if (wind instanceof PushMessageListActivity) {
								if (!(AppActivityManager.getTopActivity() instanceof PushMessageListActivity)) {

									Toast toast = Toast.makeText(context, "请进入“消息推送”页面查看！", Toast.LENGTH_LONG);
									// 可以控制toast显示的位置
									toast.setGravity(Gravity.CENTER, 0, 0);
									toast.show();
								}
								tostart = false;
								break;
							}
						}
						// istoConsumerList(true) first tries to open the specified app's own push
						// list page. PushMessageListActivity starts only when that returns false.
						if (tostart && !istoConsumerList(true, AppActivityManager.getTopActivity())) {
							Intent intent = new Intent(AppActivityManager.getTopActivity(), PushMessageListActivity.class);
							AppActivityManager.getTopActivity().startActivity(intent);
						}
					} else
						sendEmptyMessageDelayed(0, 500);

				}

			}
		};
		handler.sendEmptyMessageDelayed(0, 10);

	}

	void openPage(int pageid, String cookie, Context context) {

		// result[0] becomes the app id and result[1] the page markup; a null result opens nothing.
		String[] result = Services.docMng.seleteMessage(pageid);

		if (result != null) {
			OpenPageEvent event = new OpenPageEvent();

			{
				event.appId = result[0];
				event.xhtml_ = result[1];
			}

			event.isNewWindow_ = false;
			event.target_ = 1;
			final OpenPageEvent gaeaEvent = event;

			{
				// With no activity in the foreground, the receiver's context shows and starts, and the
				// page opened into the active window is named here, as no activity could start it.
				Context top = AppActivityManager.getTopActivity() != null ? AppActivityManager.getTopActivity() : context;
				// A known app gets the open-page event on module 0. For an unknown app a toast is
				// shown, and isHasApp has already started unsubscribing it.
				boolean ishasapp = isHasApp(gaeaEvent.appId,
						AppActivityManager.getTopActivity());
				if (ishasapp)
					EventManager.getInstance().postEvent(0, gaeaEvent, AppActivityManager.getTopActivity());
				else
					Toast.makeText(top, "应用不存在", Toast.LENGTH_LONG).show();

				// BaseActivity is started either way. From the receiver context it also gets
				// pageIndex as the active window's page count minus one, so 3 pages give index 2.
				Intent it = new Intent(Intent.ACTION_VIEW, null,
				top, BaseActivity.class);
				it.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
				if (top == context)
					it.putExtra("pageIndex", ((WinManagerModule) EventManager.getInstance().getModule((short) 0)).getActiveWindow().getHtmlPages().size() - 1);
				top.startActivity(it);
			}

		}

	}

	/**
	 * Matches the id against local service ids, ignoring case. A non-blank id that is not found
	 * triggers automatic unsubscription before false is returned, while a null or blank id returns
	 * false with no side effect.
	 */
	boolean isHasApp(String appid, Context context) {

		ArrayList<WidgetItem> installedAppList = new ArrayList<WidgetItem>();

		installedAppList = SrvManager.getLocalServiceList();
		if (appid != null && appid.trim().length() != 0) {
			for (int i = 0; i < installedAppList.size(); i++) {
				if (appid.equalsIgnoreCase(installedAppList.get(i).id)) {
					return true;
				}
			}

			WizardSubscribePage picker = new WizardSubscribePage(AppActivityManager.getTopActivity());

			picker.aotoUnSubscribes(AppActivityManager.getTopActivity(), appid);
		}
		return false;
	}

	/**
	 * For each local app with a push list URL, closes that app's open pushlist pages in every
	 * window. When openlist is set and the app is Global's specified app, it posts an event
	 * opening the list and returns true; otherwise it returns false, including for a null list.
	 */
	boolean istoConsumerList(boolean openlist, Context context) {

		ArrayList<WidgetItem> installedAppList = new ArrayList<WidgetItem>();

		installedAppList = SrvManager.getLocalServiceList();
		if (installedAppList != null) {
			int count = installedAppList.size();
			for (int i = 0; i < count; i++) {
				if (installedAppList.get(i).pushlistUrl != null) {

					String appid = installedAppList.get(i).id;
					WinManagerModule wmg = (WinManagerModule) EventManager.getInstance().getModule((short) 0);
					int winSize;
					// A missing module sets winSize to -1, so the window loop runs zero times and
					// wmg is never dereferenced.
					if (wmg != null)
						winSize = wmg.getWindowsCount();
					else
						winSize = -1;
					// Close any push list page of this app that is already open
					for (int z = winSize - 1; z >= 0; z--) {
						Window win = wmg.getWindows().get(z);
						if (win != null) {
							int pagesize = win.getHtmlPages().size();
							// Scans from the newest page down and closes only the first pushlist
							// page in each window, through a script:close link.
							for (int j = pagesize - 1; j >= 0; --j) {
								HtmlPage page = win.getHtmlPages().get(j);
								if (appid.equalsIgnoreCase(page.appid_) && "pushlist".equals(page.pageType_)) {
									AttributeLink link = new AttributeLink("script:close", (short) 1);
									page.handleLinkOpen(link, null, false, AppActivityManager.getTopActivity());
									break;
								}
							}
						}
					}

					if (openlist && appid.equalsIgnoreCase(Global.getGlobal().specifiedAppid_)) {
						OpenPageEvent event = new OpenPageEvent();
						event.appId = installedAppList.get(i).id;
						// The list markup is read from the file at pushlistUrl with an empty
						// parameter map.
						event.xhtml_ = FileUtil.readTxtFile(installedAppList.get(i).pushlistUrl, new HashMap<String, String>(), context);
						event.isNewWindow_ = false;
						event.target_ = 1;
						event.winType_ = "pushlist";
						EventManager.getInstance().postEvent(0, event, AppActivityManager.getTopActivity());
						return true;
					}

				}
			}
			return false;
		} else
			return false;
	}

}

/*
 * Keeps static registries of the app's activities and holds the shared EventManager and Global,
 * and installs bundled assets onto storage. initAppData(Context,int) should run first, because it
 * sets the manager fields and creates both activity lists. The main list works as a stack: index 0
 * is the home activity and the last element is the top one. installPreload walks the asset folder
 * "preload" and compares each app's config.xml version with the copy on disk. It copies through
 * the recursive copyAllDirectory. exitExMobi clears the push cookie, restores APNs, closes the
 * database and events, finishes activities and then kills the process.
 */
package com.welmerex.gaea.client.base;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;

import com.welmerex.gaea.client.core.event.EventManager;
import com.welmerex.gaea.client.core.logic.SrvManager;
import com.welmerex.gaea.client.core.mng.DataBaseManager;
import com.welmerex.gaea.client.os.AppConstant;
import com.welmerex.gaea.client.os.Global;
import com.welmerex.gaea.client.os.xml.DomElement;
import com.welmerex.gaea.client.os.xml.DomParser;
import com.welmerex.gaea.client.util.ApnAdapter;
import com.welmerex.gaea.client.util.FileUtil;
import com.welmerex.gaea.client.util.Log;
import com.welmerex.gaea.client.util.Utils;
import com.welmerex.gaea.client.view.WidgetItem;
import com.welmerex.xpush.manager.Services;
import com.welmerex.xpush.valueobj.SubscribeInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class AppActivityManager {
	// 项目入口方式
	/**
	 * @Desc welcome页面入口
	 * */
	public static final int WELCOMESTART = 1;
	/**
	 * @Desc 桌面页面入口
	 * */
	public static final int DESKTOPSTART = 2;
	/**
	 * @Desc base页面入口
	 * */
	public static final int BASESTART = 3;
	/**
	 * @Desc 用户桌面入口——生成个人定制的快捷方式
	 * */
	public static final int USERDESKTOPSTART = 4;

	/**
	 * eventManager_ and globalInfo_ stay null until initAppData(Context,int) assigns them, so
	 * their getters return null before that call.
	 */
	private static EventManager eventManager_ = null;

	/** 应用全局类 */
	private static Global globalInfo_ = null;

	/**
	 * actiList_ keeps insertion order, with index 0 as home and the last index as top; swActiList_
	 * is a separate list that goHome and removeAllSwActivity close.
	 */
	private static ArrayList<Activity> actiList_ = null;
	private static ArrayList<Activity> swActiList_ = null;

	/**
	 * 创建初始化application类
	 * */
	public static void initAppData(Context baseActivity, int ScreenH) {
		eventManager_ = EventManager.getInstance();
		globalInfo_ = Global.getGlobal();
		globalInfo_.checkAndCreateFiles();
		// Global.isInited chooses reLoad for an already initialised Global; otherwise a full init
		// with the given screen height runs.
		if (Global.isInited) {
			globalInfo_.reLoad(baseActivity);
		} else {
			globalInfo_.init(baseActivity, ScreenH, false);
		}
		eventManager_.init(baseActivity);

		// An existing actiList_ is kept so activities registered earlier stay tracked, while
		// swActiList_ below is replaced on every call and earlier entries are dropped without
		// being finished.
		if (null == actiList_)
			actiList_ = new ArrayList<Activity>(0);

		swActiList_ = new ArrayList<Activity>(0);

		ViewMeasure.init(baseActivity);
	}
	
	/**
	 * 安装预加载的应用
	 * */
	public static boolean initAppData(Context baseActivity){
		//sd卡下面传进去的应用号为预加载，要进行特殊处理
		return AppActivityManager.installPreload(baseActivity);
				
	}

	public static EventManager getEventManager() {
		return eventManager_;
	}

	public static Global getGlobalInfo() {
		return globalInfo_;
	}

	/**
	 * 加入activity。
	 * */
	public static void addActivity(Activity activity) {
		if (activity != null) {
			if (null == actiList_) {
				actiList_ = new ArrayList<Activity>(0);
			}
			actiList_.add(activity);
		}
	}

	/***
	 * 从集合移除对应的Activity对象
	 */
	public static void removeActivity(int actId) {
		// actId is a list index: an index at or beyond the size is ignored, but a negative one
		// reaches ArrayList.remove, which throws IndexOutOfBoundsException.
		if (null == actiList_ || actiList_.size() == 0 || (actId >= actiList_.size())) {
			return;
		}
		actiList_.remove(actId);
	}

	/***
	 * 从集合移除对应的Activity对象 并且关闭该Activity
	 */
	public static void removeActivity(Activity activity) {
		// Requires actiList_ to exist and activity to be non-null; the activity is finished only
		// if it is not already finishing.
		actiList_.remove(activity);

		if (!activity.isFinishing()) {
			activity.finish();
		}
	}

	public static void removeAllActivity() {
		if (null == actiList_ || actiList_.size() == 0) {
			return;
		}

		// 此处一定要从后向前移，不能从1开始移，因为此集合总是由1动态移动的。
		for (int i = actiList_.size() - 1; i >= 0; i--) {
			// Each entry is removed from the list and finished through removeActivity(Activity).
			Activity am = actiList_.get(i);
			removeActivity(am);
		}
	}
	/**
	 * 获取第一个activity ，作为客户端大应用的home页面
	 */
	public static Activity getHomeActivity() {
		// Index 0 is the first activity added since the list was created, treated as home.
		return (null == actiList_ || actiList_.size() == 0 ? null : actiList_
				.get(0));
	}
	
	/***
	 * 关闭rootActivity以外的activity以及所有swActivity
	 */
	public static void goHome() {
		if (null != actiList_ && actiList_.size() > 0) {
			// The loop stops at i > 0, so home stays open; for size 3 it finishes indexes 2 and 1.
			// Entries are finished but stay in both lists.
			for (int i = actiList_.size() - 1; i > 0; i--) {
				Activity ac = actiList_.get(i);
				ac.finish();
			}
		}
		
		if (null != swActiList_ && swActiList_.size() > 0) {
			for (int i = swActiList_.size() - 1; i >= 0; i--) {
				Activity ac = swActiList_.get(i);
				ac.finish();
			}
		}
	}

	/**
	 * 准备退出应用
	 */
	public static void doExit() {
		if (null != actiList_ && actiList_.size() > 0) {
			// Unlike goHome, this finishes home too, but the list keeps its entries until
			// clearActivity or removeAllActivity empties it.
			for (int i = actiList_.size() - 1; i >= 0; i--) {
				Activity ac = actiList_.get(i);
				ac.finish();
			}
		}
	}

	/**
	 * 杀进程前清空Activity
	 * */
	public static void clearActivity() {
		if (null == actiList_ || actiList_.size() == 0) {
			return;
		}
		actiList_.clear();
	}
	
	// 当前显示的页面
	public static Activity getTopActivity() {
		return (null == actiList_ || actiList_.size() == 0 ? null : actiList_
				.get(actiList_.size() - 1));
	}

	// 后台运行,或退到后台的页面
	public static Activity getLastActivity() {
		// For the list [A, B, C] this returns B; with fewer than two entries it returns null.
		return (null == actiList_ || actiList_.size() <= 1 ? null : actiList_
				.get(actiList_.size() - 2));
	}

	/**
	 * Returns the live shared list, not a copy, so callers' changes affect every method here.
	 */
	public static ArrayList<Activity> getActivitys() {
		return actiList_;
	}
	/***
	 * 向集合添加swActi
	 */
	public static void addSwActivity(Activity activity) {
		if (activity != null) {
			if (null == swActiList_) {
				swActiList_ = new ArrayList<Activity>(0);
			}
			swActiList_.add(activity);

		}
	}
	
	/***
	 * 从集合移除对应的swActivity   并且关闭该Activity
	 */
	
	public static void removeAllSwActivity(){
		if (null == swActiList_ || swActiList_.size() == 0) {
			return;
		}

		// Walking from the end keeps the index of each next element valid after removing the
		// current one.
		for (int i = swActiList_.size() - 1; i >= 0; i--) {
			Activity am = swActiList_.get(i);
			swActiList_.remove(am);

			if (!am.isFinishing()) {
				am.finish();
			}
		}
	}
	
	/**
	 * 复制预加载的文件到相关的目录
	 */
	public static boolean installPreload(Context baseActivity) {
		// 获得此应用中Preload目录下，所有的文件夹名称
		boolean res = true;
		String[] files = null;
		try {
			// Each top-level name under the asset folder "preload" is treated as one app,
			// installed to apps/<name> under Global's file root path.
			files = baseActivity.getAssets().list("preload");
		} catch (IOException e) {
			Log.e("AppActivityManager installPreload 1:" + e.getMessage());
			return false;
		}

		int sz = files.length;
		for (int i = 0; i < sz; i++) {
			String dir = files[i];

			String rootPath = Global.getFileRootPath() + "apps" + "/" + dir;
			File file = new File(rootPath);

			if (file.exists()) {
				// SD卡原版本与预加载版本
				WidgetItem iInfo = getServiceInfo(rootPath + "/config.xml",
						baseActivity);
				WidgetItem pInfo = getServiceInfo("preload/" + dir
						+ "/config.xml", baseActivity);

				// 其中之一为空，另一个不为空，说明配置文件被破坏了
				if ((iInfo == null || pInfo == null)
						|| (iInfo.srvVersion == null)) {
					if (iInfo == null && pInfo != null) {
						String path = "preload/" + dir;
						res = copyAllDirectory(baseActivity, path, rootPath);
						if (!res) {
							// 防止配置文件被复制出来使应用可用
							FileUtil.DeleteFile(rootPath + "/config.xml");
							Log.i("error when copying files");
							// break stops the remaining apps from being processed, and res stays
							// false for the caller.
							break;
						}
					}
				} else {
					// 如果预加载的版本比外部的新，则更新。
					int compRes = Utils.compareVersion(iInfo.srvVersion,
							pInfo.srvVersion);
					// A non-negative comparison keeps the installed copy; only a negative result
					// copies the preload directory over it.
					if (compRes >= 0) {
						continue;
					} else {
						String path = "preload/" + dir;
						res = copyAllDirectory(baseActivity, path, rootPath);
						if (!res) {
							// 防止配置文件被复制出来使应用可用
							FileUtil.DeleteFile(rootPath + "/config.xml");
							Log.i("error when copying files");
							break;
						}
					}
				}
			} else {
				String path = "preload/" + dir;
				res = copyAllDirectory(baseActivity, path, rootPath);
				if (!res) {
					// 防止配置文件被复制出来使应用可用
					FileUtil.DeleteFile(rootPath + "/config.xml");
					Log.i("error when copying files");
					break;
				}
			}
		}

		// res is true when nothing needed copying or the preload folder is empty; otherwise it is
		// the result of the last copy tried.
		return res;
	}

	/**
	 * 复制wrapper目录下的CaptureActivity.apk。
	 */
	public static void initWrapper(Context baseActivity) {
		String inWrapperPath = "wrapper/CaptureActivity.apk";
		// The copy runs only when this file is absent, so an existing apk is never overwritten,
		// even a broken one.
		String outWrapperPath = (Global.getFileRootPath_())
				 + "wrapper"
				+ "/" + "CaptureActivity.apk";

		InputStream in = null;
		OutputStream out = null;

		try {
			in = baseActivity.getAssets().open(inWrapperPath);
		} catch (Exception e) {
			return;
		}
		try {
			File outFile = new File(outWrapperPath);
			if (!outFile.exists()) {
				outFile = FileUtil.createFile(outWrapperPath);
				out = new FileOutputStream(outFile);

				byte[] buf = new byte[4096];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}

				in.close();
				out.close();
			}

		} catch (Exception e) {
			// 删除未复制完整的文件
			Log.e("init wrapper error because copy error");
			// Any failure during the copy deletes the output path so that no partial apk is left
			// behind.
			FileUtil.DeleteFile(outWrapperPath);
		} finally {
			try {
				in.close();
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
			}
		}
	}

	/**
	 * 复制所有文件
	 */
	public static boolean copyAllDirectory(Context baseActivity, String path,
			String rootPath) {
		// Recursion: a path whose asset listing is empty or fails is treated as a file. For
		// example, preload/app1 lists [config.xml, res], and config.xml lists nothing, so it is
		// streamed to rootPath/config.xml.
		boolean res = false;
		// apps目录下的文件
		String[] appfiles = null;
		try {
			appfiles = baseActivity.getAssets().list(path);
		} catch (IOException e) {
			appfiles = null;
			Log.e(" error when get file list:" + e.getMessage());
		}

		if (appfiles == null || appfiles.length == 0) {
			try {
				File outFile = new File(rootPath);
				if (!outFile.exists()) {
					outFile = FileUtil.createFile(rootPath);
				}
				// A target that already exists as a directory counts as success with nothing
				// copied.
				if (outFile.isDirectory())
					return true;

				InputStream in = null;
				OutputStream out = null;

				try {
					in = baseActivity.getAssets().open(path);
				} catch (Exception e) {
					// An asset that cannot be opened returns false, since res is still false here.
					return res;
				}
				out = new FileOutputStream(outFile);

				byte[] buf = new byte[4096];
				int len;
				try {
					while ((len = in.read(buf)) > 0) {
						out.write(buf, 0, len);
					}
				} finally {
					in.close();
					out.close();
				}
			} catch (Exception e) {
				Log.e("error when copying files:" + path + "  " + e.getMessage());
				return false;
			}

			return true;
		}
		File fi = new File(rootPath + "/");
		if (!fi.exists()) {
			fi.mkdirs();
		}

		int sz = appfiles.length;
		for (int i = 0; i < sz; i++) {
			String subdir = appfiles[i];
			String subPath = path + "/" + subdir;

			String subRootPath = rootPath + "/" + subdir;

			// The first child that fails stops the walk and returns false; otherwise res ends as
			// true from the last child.
			res = copyAllDirectory(baseActivity, subPath, subRootPath);

			if (!res)
				return false;
		}

		return res;
	}
	
	/**
	 * 退出应用
	 */
	public static void exitExMobi(Context c){
		// Teardown runs before the activities are removed, and the database is closed before
		// EventManager.exit is called.
		Services.docMng.deletePushCookie();
		// 恢复网络
		ApnAdapter.restoreAllApn(c);
		//把数据库给关了
		DataBaseManager.getInstance().closeDb();
		EventManager eventManager = EventManager.getInstance();
		eventManager.exit(c);
		// 关闭Activity
		removeAllActivity();
		removeAllSwActivity();

		try {
			// Leaves the Rhino JavaScript context for this thread; any exception, such as having
			// no entered context, is ignored.
			org.mozilla.javascript.Context.exit();
		} catch (Exception o) {
		}
		
		//无订阅情况下才真正的退出push
		List<SubscribeInfo> hassub = Services.channelMng.getSubscribedChannels();
		// Utils.IsPushServerStartting is called with true only when the channel list is null or
		// empty.
		if (hassub == null || hassub.size() <= 0) {
			Utils.IsPushServerStartting(c, true);
		}

		android.os.Process.killProcess(android.os.Process.myPid());
		ActivityManager am = (ActivityManager) c
				.getSystemService(Context.ACTIVITY_SERVICE);
		am.restartPackage(c.getPackageName());
		System.exit(0);
	}
	
	/**
	 * 根据文件路径加载配置文件。
	 */
	private static WidgetItem getServiceInfo(String path, Context mContext) {
		WidgetItem srvItem = null;
		// The same reader loads both storage paths and asset-relative "preload/..." paths; empty
		// or unparseable text yields null.
		String servicexml = FileUtil.getFileInputString(path, mContext);

		if (servicexml != null && servicexml.length() > 0) {

			// 解析XML文档
			DomElement element = DomParser.parseXmlText(servicexml);
			if (element != null) {
				// 根据本地xml和本地文件重新综合生成一个具体的服务
				srvItem = SrvManager.getServiceInfoFromXml(element, false);

				// The parsed element is released once SrvManager has built the WidgetItem from it.
				element.release();
			}
		}

		return srvItem;
	}
	
	/**
	 * 将内部存储中已安装的应用复制到sd卡
	 */
	@SuppressWarnings("unused")
	private static void copyInstalledApp(Context mContext){
		
		String oldroot = mContext.getFilesDir() + System.getProperty("file.separator");
		File oldfile=new File(oldroot);
		// Nothing happens unless both the internal files directory and its apps subdirectory
		// exist.
		if(!oldfile.exists()||!oldfile.isDirectory()){
			return;
		}
		String apps = oldroot + "apps/";
		File app = new File(apps);
		if(!app.exists()||!app.isDirectory()){
			return;
		}
		String mSdCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		// getProjectPackage is called right before AppConstant.projectName is read for the name of
		// the target folder.
		AppConstant.getProjectPackage(mContext);
		String newroot = mSdCardPath +System.getProperty("file.separator")+AppConstant.projectName +"/";
		// 复制应用
		FileUtil.copyAllDirectory(oldroot, newroot,mContext);
		//删除掉原有的应用
		FileUtil.deleteFolder(oldfile);
	}

}

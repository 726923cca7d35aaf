/*
 * Sets up process-wide services at app start and holds static state that screens share. onCreate
 * stores the application context and registers activity lifecycle callbacks. It then initializes
 * the WeChat API, the sync SDK and the Tencent IM SDK, registers Xiaomi push only in the main
 * process, routes push logs to Logcat, creates a message handler and starts Baidu statistics.
 * Static fields such as currentPlayhistory and allActivity pass data and activity references
 * between screens. DemoHandler turns each incoming message into a haveMes call on the
 * RoomListActivity registered through setMainActivity.
 */
package com.belvorix.im.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.baidu.mobstat.StatService;
import com.belvorix.DemoCache;
import com.belvorix.R;
import com.belvorix.im.entity.Address_entity;
import com.belvorix.im.entity.MyLifecycleHandler;
import com.belvorix.im.entity.PlayHistory;
import com.belvorix.im.entity.Room;
import com.tencent.imsdk.TIMLogLevel;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMSdkConfig;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.telteria.wilddogauth.TelteriaAuth;
import com.telteria.wilddogcore.TelteriaApp;
import com.telteria.wilddogcore.TelteriaOptions;
import com.xiaomi.channel.commonutils.logger.LoggerInterface;
import com.xiaomi.mipush.sdk.Logger;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.ArrayList;
import java.util.List;

public class MyApplication extends Application {
    private IWXAPI wxapi;
    public static Context appContext;
    public static Application app;
    public static int is_payhistorylist_success = 0;
    public static int blackList = 0;
    private TelteriaAuth ygAuth;
    /**
     * Activities that exitApp finishes all of and clearOtherActivity finishes all but one of; only
     * exitApp's cleanup empties it.
     */
    public static ArrayList<Activity> allActivity = new ArrayList<Activity>();
    public static boolean INTERCEPT_TOUCH_EVENT = false;
    public static Address_entity address;
    public static int paystate = 0;
    public static int paychongzhi = -1;
    private static MyApplication sMyApplication;
    public static Room currentRoom;
    /**
     * Read by PlaypetitionActivity as soon as it opens, so it must be set before that screen
     * starts.
     */
    public static PlayHistory currentPlayhistory;

    public static MyLifecycleHandler lifecycle;
    /**
     * Static so it outlives any one activity; getHandler exposes it.
     */
    private static DemoHandler sHandler = null;
    /**
     * Set by setMainActivity; while it is null, DemoHandler ignores messages.
     */
    private static RoomListActivity sMainActivity = null;
    // 小米推送的应用信息
    public static final String APP_ID = "<MI_PUSH_APP_ID>";
    public static final String APP_KEY = "<MI_PUSH_APP_KEY>";
    public static final String TAG = "com.belvorix";

    public static int isfinish_lianmai = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored first, because the static helpers below read appContext.
        appContext = getApplicationContext();
        app = this;
        sMyApplication = this;
        // Activity lifecycle callbacks exist from API 14; on older devices lifecycle stays null.
        if (android.os.Build.VERSION.SDK_INT >= 14) {
            lifecycle = new MyLifecycleHandler();
            registerActivityLifecycleCallbacks(lifecycle);
        }
        DemoCache.setContext(this);
        registToWX();
        yegouInit();
        imInit();
        // Application.onCreate runs in every process of the app, so push registration is limited
        // to the main process while the other setup runs in each one.
        if (shouldInit()) {
            MiPushClient.registerPush(this, APP_ID, APP_KEY);
        }
        // Sends push SDK logs to Logcat at debug level under TAG; the tag the SDK supplies is
        // ignored.
        LoggerInterface newLogger = new LoggerInterface() {

            @Override
            public void setTag(String tag) {
                // ignore
            }

            @Override
            public void log(String content, Throwable t) {
                Log.d(TAG, content, t);
            }

            @Override
            public void log(String content) {
                Log.d(TAG, content);
            }
        };
        Logger.setLogger(this, newLogger);
        // Only the first onCreate in a process creates the handler. It is built here on the main
        // thread, so it handles messages on the main looper.
        if (sHandler == null) {
            sHandler = new DemoHandler(getApplicationContext());
        }
        StatService.start(this);
    }

    /**
     * Returns true only when a running process has this pid and is named exactly after the
     * package, which is the default main process name. A process whose name carries a suffix gets
     * false.
     */
    private boolean shouldInit() {
        ActivityManager am = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = getPackageName();
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }

    private void initApp() {
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    /**
     * 判断本程序是否正处在前台
     *
     * @return 如果处在前台，返回true，不在，返回false
     */
    public static boolean isAppOnForeground() {
        // The top task's package is compared with TAG, so this only works while the package name
        // equals "com.belvorix". It returns false before onCreate has set appContext.
        if (appContext != null) {
            ActivityManager activityManager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> tasksInfo = activityManager.getRunningTasks(1);
            if (tasksInfo.size() > 0 && TAG.equals(tasksInfo.get(0).topActivity.getPackageName())) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * 判断指定的 Activity（或其父 Activity）是否正处在前台
     *
     * @return 如果处在前台，返回true，不在，返回false
     */
    public static boolean isActivityOnForeground(Activity activity) {
        // Needs appContext, so it must not run before onCreate. The class name of the front task's
        // top activity is compared first with the parent's class, then with the activity's own
        // class.
        ActivityManager activityManager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasksInfo = activityManager.getRunningTasks(1);
        if (tasksInfo.size() > 0) {
            Activity parent = activity.getParent();
            if (parent != null && parent.getClass().getName().equals(tasksInfo.get(0).topActivity.getClassName())) {
                return true;
            } else if (activity.getClass().getName().equals(tasksInfo.get(0).topActivity.getClassName())) {
                return true;
            }

        }
        return false;
    }

    public static void exitApp() {
        // Each tracked activity gets its finish call, and the list is cleared, before the process
        // is killed.
        for (Activity activity : allActivity) {
            activity.finish();
        }
        someClearWork();
        //程序退出
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    public static void clearOtherActivity(Activity ac) {
        for (Activity activity : allActivity) {
            // Uses equals, so only the given instance stays open; the list itself is left
            // unchanged.
            if (!activity.equals(ac)) {
                activity.finish();
            }
        }
    }

    private static void someClearWork() {
        allActivity.clear();
        clearNotification();
    }

    private static void clearNotification() {
    }

    public static Context getAppContext() {
        return appContext;
    }

    private void imInit() {
        // The manager is cached in DemoCache before init so other code can fetch the same
        // instance.
        DemoCache.setTimManager(TIMManager.getInstance());
        TIMManager timManager = DemoCache.getTimManager();
        // The IM app id resource must parse as an int, or parseInt throws during startup. Crash
        // reports are off, and DEBUG logs are printed and written under the external storage
        // directory.
        TIMSdkConfig config = new TIMSdkConfig(Integer.parseInt(getString(R.string.QQ_IM_APP_ID)))
                .enableCrashReport(false)
                .enableLogPrint(true)
                .setLogLevel(TIMLogLevel.DEBUG)
                .setLogPath(Environment.getExternalStorageDirectory().getPath() + "/justfortest/");

        // 初始化SDK基本配置
        timManager.init(getApplicationContext(), config);
    }

    private void yegouInit() {
        String appId = getString(R.string.YEGOU_APP_ID);
        // The sync host is built by putting the YEGOU_APP_ID resource in front of the service
        // domain.
        TelteriaOptions.Builder builder = new TelteriaOptions.Builder().setSyncUrl("http://" + appId + ".wilddogio.com");
        TelteriaOptions options = builder.build();
        TelteriaApp.initializeApp(this, options);// 初始化  Sync
    }

    private void registToWX() {
        String weixin_app_id = getString(R.string.LOGIN_WEIXIN_APP_ID);
        // Signature checking is off, and the registered API object is cached in DemoCache for
        // other screens.
        wxapi = WXAPIFactory.createWXAPI(this, weixin_app_id, false);
        wxapi.registerApp(weixin_app_id);
        DemoCache.setWxapi(wxapi);
    }

    @Override
    public void attachBaseContext(Context base) {
        // Runs in attachBaseContext, before onCreate, so classes in secondary dex files are
        // available to all the setup that follows.
        MultiDex.install(base);
        super.attachBaseContext(base);
    }

    public static class DemoHandler extends Handler {

        private Context context;

        public DemoHandler(Context context) {
            this.context = context;
        }

        @Override
        public void handleMessage(Message msg) {
            // Any message triggers haveMes, whatever its content, as long as an activity is
            // registered.
            String content = (String) msg.obj;
            if (sMainActivity != null) {
                sMainActivity.haveMes();
            }
        }
    }

    public static DemoHandler getHandler() {
        return sHandler;
    }

    public static void setMainActivity(RoomListActivity activity) {
        sMainActivity = activity;
    }
}

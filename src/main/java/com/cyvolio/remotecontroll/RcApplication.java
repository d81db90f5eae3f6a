/*
 * Starts the remote control app: it reads the local server port from a config file, prepares four
 * sound players and a remote-control engine, then asks the engine for system info right away and
 * every 5 seconds after that. Each request goes through the main-thread handler, whose replies are
 * shared with other screens through static fields in Constant and in this class. A good reply can
 * send the user to the binding page or back to MainActivity, and passes the box's network state on
 * to networkHandler. Three failed replies in a row open a dialog that offers to turn on the box
 * service.
 */
package com.cyvolio.remotecontroll;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.cyvolio.remotecontroll.protocol.RemoteControllEngine;
import com.cyvolio.remotecontroll.protocol.SystemInfo;
import com.cyvolio.remotecontroll.util.Constant;
import com.cyvolio.remotecontroll.util.PlaySound;
import com.cyvolio.remotecontroll.util.Util;

import java.io.FileInputStream;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

public class RcApplication extends Application {

    public static final String IS_SERVICE_OPEN = "xl_service_enable";

    public static RcApplication sApplication;
    public static Activity context;
    public static Handler networkHandler;
    private int failedNum = 0;
    private XlPrefence mSharedPreferences = null;

    public static PlaySound startPlaysound;
    public static PlaySound shutdownPlaysound;
    public static PlaySound clickPlaysound;
    public static PlaySound movePlaysound;
    public static MyDialog dialog;

    public static final int GET_SYSTEM_INFO = 1500;
    /**
     * Built with no Looper argument, so it uses the looper of the thread that creates the
     * Application, which is the main thread. Timer ticks from the background thread arrive here,
     * so engine calls and activity launches happen on the UI thread.
     */
    private Handler mHander = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case GET_SYSTEM_INFO:
                mRemoteControl.getSystemInfo();
                break;
            case RemoteControllEngine.MSG_SYSTEM_INFO: {
                // arg1 of 0 means the engine's request worked. Resetting failedNum means only
                // back-to-back failures count toward the dialog.
                if (msg.arg1 == 0) {
                    failedNum = 0;
                    Constant.systemInfo = (SystemInfo) msg.obj;
                    Intent intent = new Intent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (Util.isNetworkAvailable(context)) {
                        // 有网络连接时(无论wan口/wifi/3g)
                        if ((!Constant.systemInfo.isBind)
                                && !Constant.isActivatePage) {
                            // Setting the flag before launching keeps the 5-second poll from
                            // opening FirstUseFlipActivity again each time while the device is
                            // still unbound. The branch below clears it and returns to
                            // MainActivity once isBind turns true.
                            Constant.isActivatePage = true;
                            Util.showToast(context, "设备尚未绑定", Toast.LENGTH_LONG);
                            intent.setClass(context, FirstUseFlipActivity.class);
                            startActivity(intent);
                        } else if (Constant.isActivatePage
                                && Constant.systemInfo.isBind) {
                            Constant.isActivatePage = false;
                            intent.setClass(context, MainActivity.class);
                            startActivity(intent);
                        }
                    } else {
                        // 无网络连接时（荔枝未绑定的情况下，引导绑定页）
                        if (!Constant.systemInfo.isBoxEverBinded
                                && !Constant.isActivatePage) {
                            Constant.isActivatePage = true;
                            Util.showToast(context, "设备尚未绑定", Toast.LENGTH_LONG);
                            intent.setClass(context, FirstUseFlipActivity.class);
                            startActivity(intent);
                        }
                    }
                    // Message 1501 carries arg1 = 1 when the box reports its network as disabled
                    // and 0 otherwise. It is sent only if some screen has set networkHandler.
                    if (networkHandler != null) {
                        Message netmsg = networkHandler.obtainMessage();
                        netmsg.what = 1501;
                        if (!Constant.systemInfo.isNetWorkEnable) {
                            netmsg.arg1 = 1;
                        } else {
                            netmsg.arg1 = 0;
                        }
                        netmsg.sendToTarget();
                    }
                } else {
                    // With 5-second polling, three failed replies take about 15 seconds. The
                    // counter then restarts at zero, so each further run of three failures shows
                    // the dialog again.
                    failedNum++;
                    if (failedNum == 3) {
                        failedNum = 0;
                        showConfirmServerDialog(context);
                    }
                }
                break;
            }
            default:
                break;
            }
        }
    };

    private RemoteControllEngine mRemoteControl;

    private Timer mSystemInfoUpdateTimer = null;

    /**
     * The null check keeps repeated calls from starting a second timer. A delay of 0 means the
     * first tick comes at once, in addition to the request onCreate already sends.
     */
    public void startUpdateSystemInfoTimer() {
        if (mSystemInfoUpdateTimer == null) {
            mSystemInfoUpdateTimer = new Timer();
            mSystemInfoUpdateTimer.schedule(new SystemInfoTimerTask(), 0, 5000);
        }
    }

    /**
     * A cancelled java.util.Timer cannot schedule again, so the field is cleared and the next
     * start call creates a new one.
     */
    public void stopUpdateSystemInfoTimer() {
        if (mSystemInfoUpdateTimer != null) {
            mSystemInfoUpdateTimer.cancel();
            mSystemInfoUpdateTimer = null;
        }
    }
    
    @Override
	public void onCreate() {
		super.onCreate();
		String file = "/usr/local/etc/thunder/local_server.cfg";
		// Runs before the engine is created, so Constant.port is already set when
		// RemoteControllEngine.getInstance is called.
		loadConfig(this,file);
		sApplication = this;
		
        startPlaysound = new PlaySound(this, R.raw.start_sound);
        shutdownPlaysound = new PlaySound(this, R.raw.shutdown_sound);
        clickPlaysound = new PlaySound(this, R.raw.click_sound);
        movePlaysound = new PlaySound(this, R.raw.move_sound);
        mSharedPreferences = XlPrefence.getInstance(getApplicationContext());
        mRemoteControl = RemoteControllEngine.getInstance(this);
        // The engine's MSG_SYSTEM_INFO replies are posted to mHander, which handles them in the
        // MSG_SYSTEM_INFO case above.
        mRemoteControl.setGlobalHandler(mHander);
        Message msg = mHander.obtainMessage();
        msg.what = GET_SYSTEM_INFO;
        msg.sendToTarget();
        // 启动定时器
        startUpdateSystemInfoTimer();
		
	}
	/**
	 * Any exception, such as a missing file, an unreadable file or a port value that is not a
	 * number, sets the port to 9000. If the key is absent or empty, Constant.port keeps its
	 * current value.
	 */
	public void loadConfig(Context context, String file){    
		Properties properties = new Properties();    
		try (FileInputStream fis = new FileInputStream(file)) {
	        properties.load(fis);    
	        String port = properties.getProperty("local_server_port");
	        if(port != null && port.length() > 0){
	        	Constant.port = Integer.parseInt(port);
	        }
		} catch (Exception e) {    
			e.printStackTrace(); 
			Constant.port = 9000;
		}
	}
    private class SystemInfoTimerTask extends TimerTask {

        /**
         * Runs on the Timer's own thread and only posts a request, so all real work stays on the
         * handler's thread.
         */
        public void run() {
            Message msg = mHander.obtainMessage();
            msg.what = GET_SYSTEM_INFO;
            msg.sendToTarget();
        }
    }

    /**
     * Returns early when there is no Activity or it is finishing, because a dialog needs a live
     * Activity window. Any dialog already showing is dismissed, and the static field is then
     * replaced, so only one server prompt is visible at a time.
     */
    public void showConfirmServerDialog(final Activity context) {
        if (context == null || context.isFinishing()) {
            return;
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = new MyDialog(context, R.style.MyDialog, true);
        String title = getResources().getString(R.string.dialogserver);
        dialog.setMessage(title);
        dialog.setPositiveListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // 打开盒子服务，并把 IS_SERVICE_OPEN 记为已经打开
                mRemoteControl.openBoxServer();
                mSharedPreferences.putBoolean(IS_SERVICE_OPEN, true);
            }
        });
        dialog.setNegativeListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }

    }
    
    public void onTerminate(){
    	super.onTerminate();
    	// Stops the periodic system-info requests that onCreate started.
    	stopUpdateSystemInfoTimer();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    public void killSelf() {
        // Ends the whole app process at once, including the timer thread and every static state
        // held here and in Constant.
        android.os.Process.killProcess(android.os.Process.myPid());
        sApplication = null;
    }

}

package com.cyvolio.remotecontroll.protocol;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.cyvolio.remotecontroll.util.Constant;
import com.cyvolio.remotecontroll.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has only a private constructor; callers get the shared instance through getInstance and then
 * register the handlers that should receive results.
 */
public class RemoteControllEngine {

    //type
    private final static int STOP_THUNDER = 1000;
    /**
     * Request type codes: each travels as msg.what from a worker thread to mMessageQueue and
     * selects the callback in MessageThread. They stay in the 1000s, apart from the 2000-range
     * MSG_ codes sent to the UI handlers.
     */
    private final static int SET_DOWNLOAD_UPLOAD_SPEED = 1001;
    private final static int GET_LIMIT_SPEED = 1009;
    private final static int NETWORK_STATE_CHANGE = 1010;
    private final static int DISK_STATE_CHANGE = 1011;
    private final static int GET_DRM_ERROR_INFO = 1012;
    private final static int UNBIND_ACCOUNT = 1013;
    private final static int NOTIFY_DOWNLOAD_SUBTITLE = 1014;
    private final static int NOTIFY_DISKMOUNT_OK = 1015;
    private final static int NOTIFY_DISKUMOUNT = 1016;
    private final static int SET_MAX_RUNNINGTASKS = 1017;
    private final static int GET_RUNNINGTASKS_LIMIT = 1018;
    private final static int SYSTEM_WAKEUP = 1019;
    private final static int GET_TASKS = 1002;
    private final static int START_TASKS = 1003;
    private final static int PAUSE_TASKS = 1004;
    private final static int DELETE_TASKS = 1005;
    private final static int GET_TASK = 1006;
    private final static int GET_SYSTEM_INFO = 1007;
    private final static int GET_RUNNINGTASKS_COUNT = 1008;
    private final static int GET_SUBTITLES = 1020;
    private final static int CHOOSE_SUBTITLE = 1021;
    private final static int GET_POSTER = 1022;
    private final static int SET_PLAN_DOWNLOAD_UPLOAD_SPEED = 1023;
    private final static int GET_PLAN_LIMIT_SPEED = 1024;
    private final static int GET_TASKID_MAP_GROUPID = 1025;
    private final static int GET_FINISHED_TASK_NUM = 1026;
    private final static int GET_DOWNLOADING_TASK_NUM = 1027;
    private final static int BIND_ACCOUNT = 1028;
    private final static int GET_SYSTEM_INFO_EX = 1029;
    private final static int OPEN_CLOSE_BOX_SERVER = 1030;
    private final static int GET_DIR_FILES = 1031;
    
    
    
    //MSG
    public final static int MSG_GET_ALL_TASK = 2000;
    /**
     * Result codes sent as msg.what to activityHandler or globalHandler. arg1 carries the status
     * (-1 when parsing failed), and obj or arg2 carry the parsed data when a callback has any.
     */
    public final static int MSG_PAUSE_TASK = 2001;
    public final static int MSG_RESUME_TASK = 2002;
    public final static int MSG_DELETE_TASK = 2003;
    public final static int MSG_GET_FINISHED_TASK_NUM = 2004;
    public final static int MSG_GET_DOWNLOADING_TASK_NUM = 2005;
    public final static int MSG_BIND_ACCOUNT = 2006;
    public final static int MSG_SYSTEM_INFO = 2007;
    public final static int MSG_UNBIND_ACCOUNT = 2008;
    public final static int MSG_SYSTEM_INFO_EX = 2009;
    public final static int MSG_GET_RUNNING_TASK_NUM = 2010;
    public final static int MSG_SET_RUNNING_TASK_NUM = 2011;
    public final static int MSG_GET_PLAN_DOWNLOAD_UPLOAD_SPEED = 2012;
    public final static int MSG_SET_PLAN_DOWNLOAD_UPLOAD_SPEED = 2013;
    public final static int MSG_OPEN_CLOSED_BOX_SERVER = 2014;
    public final static int MSG_GET_ALL_FILES = 2015;
    
    /**
     * Status put in arg1 of the internal message when a request threw or did not return HTTP 200;
     * 0 marks success. Receivers of the MSG_ codes never see 3000: the only failure forwarded is
     * system info, which is reported as -1.
     */
    public final static int NETWORK_ERROR = 3000;


    /**
     * singleton RemoteControllEngine
     */
    private volatile static RemoteControllEngine remoteControllEngine = null;
    /**
     * Context from the first getInstance call; later calls do not replace it. It is used only to
     * show the toast after the stop request.
     */
    private Context context;
    /**
     * Receiver of nearly every parsed result; while it is null those results are dropped. It is
     * read on the message thread when a reply arrives, so whichever handler is set at that moment
     * gets the result.
     */
    private Handler activityHandler;
    /**
     * Receives only MSG_SYSTEM_INFO, both on success and on network or parse failure, so it can
     * follow system state whichever screen is showing.
     */
    private Handler globalHandler;

    public void setGlobalHandler(Handler globalHandler) {
        this.globalHandler = globalHandler;
    }

    public Handler getActivityHandler() {
        return activityHandler;
    }

    /**
     * Replacing this handler redirects every later reply, including replies to requests made
     * before the change.
     */
    public void setActivityHandler(Handler activityHandler) {
        this.activityHandler = activityHandler;
    }

    /**
     * Built once when the class loads, from Constant.port. The URL constants below are
     * concatenated from it in the same static initialization, so assigning HOST later leaves them
     * unchanged.
     */
    public static String HOST = "http://127.0.0.1:" + Constant.port + "/";
    
public static String STOP_THUNDER_URL = HOST + "stopthunder";
	
	/**
	 * The {n} markers are MessageFormat placeholders that the request methods fill in by position.
	 */
	public static String SET_DOWNLOAD_UPLOAD_SPEED_URL = HOST
			+ "speedlimit?download_speed={0}&upload_speed={1}&need_save={2}";
	
	public static String GET_LIMIT_SPEED_URL = HOST + "getspeedlimit";
	
	public static String NETWORK_STATE_CHANGE_URL = HOST + "netstat?state={0}";
	
	public static String DISK_STATE_CHANGE_URL = HOST + "diskstate?state={0}";
	
	public static String GET_SYSTEM_INFO_URL = HOST + "getsysinfo";
    
    public static String GET_DRM_ERROR_INFO_URL = HOST + "getdrmerrstr?drmfilepath={0}&callback={1}";
    
    public static String UNBIND_ACCOUNT_URL = HOST + "unbind";
    
    public static String GET_RUNNINGTASKS_COUNT_URL = HOST + "getrunningtaskcount";
	
	public static String NOTIFY_DOWNLOAD_SUBTITLE_URL = HOST + "needsubtitle?filepath={0}";
	
	public static String NOTIFY_DISKMOUNT_OK_URL = HOST + "notifydiskmountok";
	
	public static String NOTIFY_DISKUMOUNT_URL = HOST + "notifydiskumounting?mountpath={0}";
	
	public static String SET_MAX_RUNNINGTASKS_URL = HOST + "setrunningtaskslimit?runningtaskscount={0}";
	
	public static String GET_RUNNINGTASKS_LIMIT_URL = HOST + "getrunningtaskslimit";
	
	public static String SYSTEM_WAKEUP_URL = HOST + "syswakeup";
	
	/**
	 * Shared endpoint for most task and account operations. json_value carries a URL-encoded JSON
	 * object whose single key selects the operation, and callback is always sent empty. For
	 * example, the object {"15":[1]} goes out as json_value=%7B%2215%22%3A%5B1%5D%7D.
	 */
	public static String GET_TASKIDS_URL = HOST + "inner_protocol?json_value={0}&callback={1}";
	
	public static String GET_TASKS_URL = HOST + "gettasklist?complete={0}&page_capacity={1}&page_index={2}";
	
	public static String GET_SUBTITLES_URL = HOST + "getsubtitlecandidate?video_path={0}";
	
	public static String CHOOSE_SUBTITLE_URL = HOST + "downsubtitle?subtitle_id={0}&subtitle_idx={1}";
	
	public static String GET_POSTER_URL = HOST + "queryposterurl?task_id={0}&width={1}&height={2}";
	
	public static String SET_PLAN_DOWNLOAD_UPLOAD_SPEED_URL = HOST
			+ "setplanspeedlimit?download_speed={0}&upload_speed={1}&slstart_time={2}&slend_time={3}";
	
	public static String GET_PLAN_LIMIT_SPEED_URL = HOST + "getplanspeedlimit";
	
	/**
	 * Box server requests go by POST to this fixed address rather than to HOST, through
	 * BoxServerThread.
	 */
	public static String OPEN_CLOSE_BOX_SERVER_URL = "http://127.0.0.1:9988/";

	
	/**
	 * Handler bound to MessageThread's looper. It is volatile so the constructor's wait loop sees
	 * it once the thread assigns it. Every worker thread posts its reply here, so all callbacks
	 * run one at a time on that one thread.
	 */
	private volatile Handler mMessageQueue;
	private MessageThread mMessageThread;

	/**
	 * Created by startRemoteControl, then cleared and refilled only by getTasksCallback on the
	 * message thread; results leave it only as copies.
	 */
	private List<Task> tasks;
	
	/**
	 * Non-null exactly while polling is active; startUpdateTaskTimer and stopUpdateTaskTimer use
	 * it as the on/off flag.
	 */
	private Timer mTaskUpdateTimer = null;
	
	/**
	 * Starts the message thread at once, so each instance owns one looper thread, which this class
	 * never stops, and waits for its handler, so that no reply finds it missing.
	 */
	private RemoteControllEngine(Context context) {
		this.context = context;
		mMessageThread = new MessageThread();
		mMessageThread.start();
		// Thread.yield spins rather than blocks; the loop lasts only until run() has called
		// Looper.prepare and assigned the handler.
		while (mMessageQueue == null) {
			Thread.yield();
		}
	}
	
	/**
	 * Double-checked locking on the volatile field. The outer check skips the lock once the
	 * instance exists; the inner check stops two threads that both saw null from building two
	 * engines and two looper threads.
	 */
	public static RemoteControllEngine getInstance(Context context) {
		if (remoteControllEngine == null) {
			synchronized (RemoteControllEngine.class) {
				if (remoteControllEngine == null) {
					remoteControllEngine = new RemoteControllEngine(context);
					// Runs before the instance is returned, so tasks exists before any caller can
					// trigger a task-list reply.
					remoteControllEngine.startRemoteControl();
				}
			}
		}
		return remoteControllEngine;
	}

    /**
     * Creates a fresh empty tasks list; the null check passes whenever the singleton has been
     * built. Calling it again swaps in a new list, which the message thread uses from the next
     * task reply on.
     */
    public void startRemoteControl() {
        if (remoteControllEngine != null) {
            tasks = new ArrayList<Task>();
        }
    }
	
	//调用底层callback方法
	private class MessageThread extends Thread{
		@Override
		public void run() {
			// The looper must be prepared before the Handler is created, so that the handler binds
			// to this thread instead of failing for lack of a looper.
			Looper.prepare();
			mMessageQueue = new Handler(){
				@Override
				public void handleMessage(android.os.Message msg) {
					// obj holds the joined reply body, which is empty for failed GET requests and
					// null for box server replies, since those set no obj.
					String responseJson = (String)msg.obj;
					int networkCode = msg.arg1;
					// Only status 0, meaning HTTP 200 was received, reaches the parsing callbacks;
					// any other status goes to the error branch below.
					if (networkCode == 0) {
						switch (msg.what) {
                            case STOP_THUNDER:
                                // The parsed result is not used: the toast appears whenever the
                                // stop request got HTTP 200.
                                handleResult(responseJson);
                                Util.showToast(context, "安全关机调用成功！", Toast.LENGTH_LONG);
                                break;
                            case GET_TASKS:
                                getTasksCallback(responseJson);
                                break;
                            case START_TASKS:
                                operateTasksCallback(responseJson, MSG_RESUME_TASK);
                                break;
                            case PAUSE_TASKS:
                                operateTasksCallback(responseJson, MSG_PAUSE_TASK);
                                break;
                            case DELETE_TASKS:
                                operateTasksCallback(responseJson, MSG_DELETE_TASK);
                                break;
                            case GET_SYSTEM_INFO:
                                getSystemInfoCallback(responseJson);
                                break;
                            case UNBIND_ACCOUNT:
                                unbindAccountCallback(responseJson);
                                break;
                            case GET_RUNNINGTASKS_COUNT:
                                getMaxRunningTaskCountCallback(responseJson);
                                break;
                            case GET_FINISHED_TASK_NUM:
                                // Both task-count requests share one parser and differ only in the
                                // MSG_ code it reports.
                                getTaskNumCallback(responseJson,
                                        MSG_GET_FINISHED_TASK_NUM);
                                break;
                            case GET_DOWNLOADING_TASK_NUM:
                                getTaskNumCallback(responseJson,
                                        MSG_GET_DOWNLOADING_TASK_NUM);
                                break;
                            case SET_MAX_RUNNINGTASKS:
                                setMaxRunningTaskCountCallback(responseJson);
                                break;
                            case BIND_ACCOUNT:
                                bindCallback(responseJson);
                                break;
                            case GET_SYSTEM_INFO_EX:
                                getSystemInfoExCallback(responseJson);
                                break;
                            case SET_PLAN_DOWNLOAD_UPLOAD_SPEED:
                                setPlanDownloadAndUploadSpeedCallBack(responseJson);
                                break;
                            case GET_PLAN_LIMIT_SPEED:
                                getPlanDownloadAndUploadSpeedCallBack(responseJson);
                                break;
                            case OPEN_CLOSE_BOX_SERVER:
                                // Success is forwarded with arg1 0. A failed box server request
                                // falls into the else branch, which has no case for it, so nothing
                                // is sent.
                                if (activityHandler != null) {
                                    android.os.Message notifyMsg = activityHandler.obtainMessage();
                                    notifyMsg.what = MSG_OPEN_CLOSED_BOX_SERVER;
                                    notifyMsg.arg1 = networkCode;
                                    notifyMsg.sendToTarget();
                                }
                                break;
                            case GET_DIR_FILES:
                                getFilesCallback(responseJson);
                                break;
                            // Request types without a case, such as GET_TASK, GET_POSTER,
                            // GET_SUBTITLES or SET_DOWNLOAD_UPLOAD_SPEED, end here and their reply
                            // is discarded.
                            default:
                                break;
                        }
					} else {
						// Only system info failures are reported, and only to globalHandler, with
						// arg1 -1 and no obj.
						switch(msg.what) {
                           case GET_SYSTEM_INFO:
                               if (globalHandler != null) {
                                   android.os.Message netWorkErrorMsg = globalHandler.obtainMessage();
                                   netWorkErrorMsg.what = MSG_SYSTEM_INFO;
                                   netWorkErrorMsg.arg1 = -1;
                                   netWorkErrorMsg.sendToTarget();
                               }
                               break;
                             default:
                                 break;
						}
					}
				};
			};
			// loop() blocks for the life of the thread, passing each posted reply to handleMessage
			// in order of arrival. Replies from parallel requests may therefore arrive in a
			// different order from the requests.
			Looper.loop();
		}
	}


    /**
     * Each run asks for the full list of one kind, using the stored complete flag, a page size of
     * 10000 and page index 0, and starts a request of its own. The results arrive through
     * getTasksCallback exactly as for a manual getTasks call.
     */
    private class TaskUpdateTimerTask extends TimerTask {
        private int flag = 0;

        public TaskUpdateTimerTask(int flag) {
            this.flag = flag;
        }

        @Override
        public void run() {
            getTasks(flag, 10000, 0);
        }
    }

	// 网络请求线程
	private class NetworkThread extends Thread {

        private String url = null;
        private int CALLBACK_MSG;

        /**
         * Takes a finished URL and the type code that routes the reply; one thread serves exactly
         * one GET request.
         */
        public NetworkThread(String url, int CALLBACK_MSG) {
            this.url = url;
            this.CALLBACK_MSG = CALLBACK_MSG;
        }

        @Override
        public void run() {
            // Starts as NETWORK_ERROR and becomes 0 only after an HTTP 200; an exception leaves it
            // at 3000 with an empty body.
            int statusCode = NETWORK_ERROR;
            StringBuilder builder = new StringBuilder();
            // A new client per request, shut down in the finally block so that its connections are
            // released whether or not the call threw.
            HttpClient client = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(url);
            try {
                HttpResponse response = client.execute(httpGet);
                StatusLine statusLine = response.getStatusLine();
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    statusCode = 0;
                    HttpEntity entity = response.getEntity();
                    InputStream content = entity.getContent();
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(content));
                    String line;
                    // readLine drops line breaks, so a multi-line body arrives joined into one
                    // string. This does not matter for JSON whose line breaks are only whitespace.
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }
                } else {
                    // A non-200 reply leaves the body empty and the status at NETWORK_ERROR.
                    Log.e("JSON", "Failed to download file");
                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                client.getConnectionManager().shutdown();
            }
            // Posts a message even after a failure, so every request that gets this far produces
            // exactly one message to the handler.
            android.os.Message msg = mMessageQueue.obtainMessage();
            msg.arg1 = statusCode;
            msg.what = CALLBACK_MSG;
            msg.obj = builder.toString();
            msg.sendToTarget();
        }
    }

    /**
     * Sends the given data as a POST body and reports only whether the reply code was 200; the
     * reply body is never read.
     */
    private class BoxServerThread extends Thread {

        private String url = null;
        private int CALLBACK_MSG;
        private String data;

        public BoxServerThread(String url, String data, int CALLBACK_MSG) {
            this.url = url;
            this.data = data;
            this.CALLBACK_MSG = CALLBACK_MSG;
        }

        @Override
        public void run() {
            URL urlCon = null;
            try {
                urlCon = new URL(url);
            } catch (MalformedURLException e1) {
                e1.printStackTrace();
            }
            int statusCode = NETWORK_ERROR;
            HttpURLConnection httpurlconnection = null;
            try {

                httpurlconnection = (HttpURLConnection) urlCon.openConnection();

                // Timeouts are in milliseconds: a stalled connect gives up after 8 seconds and a
                // stalled read after 5. Either timeout throws an IOException, which leaves the
                // status at NETWORK_ERROR.
                httpurlconnection.setConnectTimeout(8000);
                httpurlconnection.setReadTimeout(5000);
                httpurlconnection.setDoOutput(true);
                httpurlconnection.setRequestProperty("Connection", "close");

                httpurlconnection.setRequestProperty("Charset", "UTF-8");
                httpurlconnection.setRequestProperty("Content-type", "text/html");
                // The length is the byte count of the body: enable_etm=1 from openBoxServer gives
                // 12.
                httpurlconnection.setRequestProperty("Content-Length",
                        Integer.toString(data.getBytes().length));
                httpurlconnection.setRequestMethod("POST");
                httpurlconnection.setUseCaches(false);

                /** 获取输出流，此时才真正建立连接 */
                httpurlconnection.getOutputStream().write(data.getBytes());
                httpurlconnection.getOutputStream().flush();
                httpurlconnection.getOutputStream().close();

                // Reading the response code sends the request and waits for the status line; only
                // 200 counts as success.
                if (httpurlconnection.getResponseCode() == 200) {
                    statusCode = 0;
                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (httpurlconnection != null) {
                    httpurlconnection.disconnect();
                }
            }
            // Posted without an obj, so the OPEN_CLOSE_BOX_SERVER case sees only the status.
            android.os.Message msg = mMessageQueue.obtainMessage();
            msg.arg1 = statusCode;
            msg.what = CALLBACK_MSG;
            msg.sendToTarget();
        }
    }

    /**
     * Reports element 0 of the reply as arg1, or -1 if it is missing or not a number. If the body
     * is not a JSON array, result stays -1 and the fallback block sends it. When activityHandler
     * is null, neither path sends anything.
     */
    private void setPlanDownloadAndUploadSpeedCallBack(String responseJson) {
        int result = -1;
        try {
            JSONArray getSpeedSettingsArray = new JSONArray(responseJson);
            result = getSpeedSettingsArray.optInt(0,
                    -1);
            if (activityHandler != null) {
                android.os.Message msg = activityHandler
                        .obtainMessage();
                msg.what = MSG_SET_PLAN_DOWNLOAD_UPLOAD_SPEED;
                msg.arg1 = result;
                msg.sendToTarget();
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (activityHandler != null) {
            android.os.Message msg = activityHandler.obtainMessage();
            msg.what = MSG_SET_PLAN_DOWNLOAD_UPLOAD_SPEED;
            msg.arg1 = result;
            msg.sendToTarget();
        }
    }
    
    /**
     * Fills planSpeed from elements 1 to 4 only when element 0 is 0; otherwise the fields stay
     * unset and the status is still reported. For example, [0,512,64,8,18] gives download 512,
     * upload 64, start 8 and end 18.
     */
    private void getPlanDownloadAndUploadSpeedCallBack(String responseJson) {
        PlanSpeed planSpeed = new PlanSpeed();
        try {
            JSONArray setSpeedSettingsArray = new JSONArray(responseJson);
            int result = setSpeedSettingsArray.optInt(0, -1);
            if (result == 0) {
                planSpeed.downloadSpeed = setSpeedSettingsArray.optInt(
                        1, 0);
                planSpeed.uploadSpeed = setSpeedSettingsArray.optInt(
                        2, 0);
                planSpeed.startTime = setSpeedSettingsArray.optInt(
                        3, 0);
                planSpeed.endTime = setSpeedSettingsArray.optInt(
                        4, 0);
            }
            if (activityHandler != null) {
                android.os.Message msg = activityHandler.obtainMessage();
                msg.what = MSG_GET_PLAN_DOWNLOAD_UPLOAD_SPEED;
                msg.arg1 = result;
                msg.obj = planSpeed;
                msg.sendToTarget();
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (activityHandler != null) {
            android.os.Message msg = activityHandler.obtainMessage();
            msg.what = MSG_GET_PLAN_DOWNLOAD_UPLOAD_SPEED;
            msg.arg1 = -1;
            msg.obj = planSpeed;
            msg.sendToTarget();
        }
    }

	/**
	 * Reports element 0 of the reply as arg1, or -1 when the body is not a JSON array.
	 */
	private void unbindAccountCallback(String responseJson) {
		try {
			JSONArray bindArray = new JSONArray(responseJson);
			int result = bindArray.optInt(0, -1);
			if (activityHandler != null) {
				android.os.Message msg = activityHandler.obtainMessage();
				msg.what = MSG_UNBIND_ACCOUNT;
				msg.arg1 = result;
				msg.sendToTarget();
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (activityHandler != null) {
			android.os.Message msg = activityHandler.obtainMessage();
			msg.what = MSG_UNBIND_ACCOUNT;
			msg.arg1 = -1;
			msg.sendToTarget();
		}
	}
	
	/**
	 * 获取系统信息回调
	 * @param responseJson
	 */
	private void getSystemInfoCallback(String responseJson) {
		// Strips one character from each end before parsing. The array holds the status at 0 and
		// system fields at 1 to 13, and each flag is true only when its element is exactly 1, so a
		// missing element reads as false. URLDecoder.decode throws on malformed percent-encoding,
		// and the generic catch turns that into a -1 report.
		String tempJson = preproccessJson(responseJson);
		SystemInfo systemInfo = new SystemInfo();
		try {
			JSONArray systemInfoArray = new JSONArray(tempJson);
			int errorCode = systemInfoArray.optInt(0, -1);
			systemInfo.isNetWorkEnable = systemInfoArray
					.optInt(1, -1) == 1;
			systemInfo.isLicenseEnable = systemInfoArray
					.optInt(2, -1) == 1;
			systemInfo.license = systemInfoArray.optString(3, "");
			systemInfo.isBind = systemInfoArray
					.optInt(4, -1) == 1;
			systemInfo.bindActivateKey = systemInfoArray.optString(
					5, "");
			systemInfo.peerid = systemInfoArray.optString(6, "");
			systemInfo.userid = systemInfoArray.optInt(7, -1);
			systemInfo.username = systemInfoArray.optString(8, "");
			systemInfo.isMultiDisk = systemInfoArray.optInt(
					9, -1) == 1;
			systemInfo.isDiskEnable = systemInfoArray.optInt(
					10, -1) == 1;
			systemInfo.loginState = systemInfoArray.optInt(11,
					-1);
			String errmsg = systemInfoArray.optString(12, "");
			systemInfo.loginErrMsg = URLDecoder.decode(errmsg, "UTF-8");
			systemInfo.isBoxEverBinded = systemInfoArray.optInt(
					13, -1) == 1;
			if (activityHandler != null) {
				android.os.Message msg = activityHandler.obtainMessage();
				msg.what = MSG_SYSTEM_INFO;
				msg.arg1 = errorCode;
				msg.obj = systemInfo;
				msg.sendToTarget();
			}
            // globalHandler receives the same SystemInfo object as activityHandler, so both
            // receivers share one instance.
            if (globalHandler != null) {
                android.os.Message msg = globalHandler.obtainMessage();
                msg.what = MSG_SYSTEM_INFO;
                msg.arg1 = errorCode;
                msg.obj = systemInfo;
                msg.sendToTarget();
            }
			// Returns even when neither handler is set, so the fallback below runs only after an
			// exception.
			return;
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (activityHandler != null) {
			android.os.Message msg = activityHandler.obtainMessage();
			msg.what = MSG_SYSTEM_INFO;
			msg.arg1 = -1;
			msg.obj = systemInfo;
			msg.sendToTarget();
		}
        // Unlike the activity message, this failure message carries no SystemInfo object.
        if (globalHandler != null) {
            android.os.Message msg = globalHandler.obtainMessage();
            msg.what = MSG_SYSTEM_INFO;
            msg.arg1 = -1;
            msg.sendToTarget();
        }
	}
	
	/**
     * 获取系统信息回调
     * 
     * @param responseJson
     */
	private void getSystemInfoExCallback(String responseJson) {
		// Parses the getsysinfo reply as it arrives, without stripping its ends. The status is at
		// 0; the flags at 1, 2, 3 and 5 count as true only when equal to 1; the strings are at 4,
		// 6 and 7.
		RemoteSystem remoteSystem = new RemoteSystem();
		try {
			JSONArray systemInfoArray = new JSONArray(responseJson);
			int errorCode = systemInfoArray.optInt(0, -1);
			remoteSystem.isNetWorkEnable = systemInfoArray
					.optInt(1, -1) == 1;
			remoteSystem.isLicenseEnable = systemInfoArray
					.optInt(2, -1) == 1;
			remoteSystem.isBind = systemInfoArray.optInt(3, -1) == 1;
			remoteSystem.activeKey = systemInfoArray.optString(4,
					"");
			remoteSystem.isDiskEnable = systemInfoArray
					.optInt(5, -1) == 1;
			remoteSystem.version = systemInfoArray.optString(6, "");
			remoteSystem.username = systemInfoArray.optString(7, "");
			if (activityHandler != null) {
				android.os.Message msg = activityHandler.obtainMessage();
				msg.what = MSG_SYSTEM_INFO_EX;
				msg.arg1 = errorCode;
				msg.obj = remoteSystem;
				msg.sendToTarget();
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (activityHandler != null) {
			android.os.Message msg = activityHandler.obtainMessage();
			msg.what = MSG_SYSTEM_INFO_EX;
			msg.arg1 = -1;
			msg.obj = remoteSystem;
			msg.sendToTarget();
		}
	}
	
	/**
     * 绑定账号回调
     * 
     * @param responseJson
     */
	private void bindCallback(String responseJson) {
		// Strips one character from each end of the reply, then reports element 0 as arg1. A body
		// that is not a JSON array after stripping is reported as -1.
		String tempJson = preproccessJson(responseJson);
		try {
			JSONArray bindArray = new JSONArray(tempJson);
			int result = bindArray.optInt(0, -1);
			if (activityHandler != null) {
				android.os.Message msg = activityHandler.obtainMessage();
				msg.what = MSG_BIND_ACCOUNT;
				msg.arg1 = result;
				msg.sendToTarget();
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (activityHandler != null) {
			android.os.Message msg = activityHandler.obtainMessage();
			msg.what = MSG_BIND_ACCOUNT;
			msg.arg1 = -1;
			msg.sendToTarget();
		}
	}
	
	/**
     * 获取下载任务数或完成任务数
     * 
     * @param responseJson
     */
	private void getTaskNumCallback(String responseJson, int callback_msg) {
		// Counts the entries after the status element, only when the status is 0: for [0,11,12,13]
		// num is 3, and for [5] num stays 0. arg2 carries the count and arg1 the status.
		String tempJson = preproccessJson(responseJson);
		int num = 0;
		try {
			JSONArray finishedTaskNumArray = new JSONArray(tempJson);
			int result = finishedTaskNumArray.optInt(0, -1);
			if (result == 0) {
				num = finishedTaskNumArray.length() - 1;
			}
			if (activityHandler != null) {
				android.os.Message msg = activityHandler.obtainMessage();
				msg.what = callback_msg;
				msg.arg1 = result;
				msg.arg2 = num;
				msg.sendToTarget();
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (activityHandler != null) {
			android.os.Message msg = activityHandler.obtainMessage();
			msg.what = callback_msg;
			msg.arg1 = -1;
			msg.arg2 = num;
			msg.sendToTarget();
		}
	}
	
	/**
     * 获取下载任务数
     * 
     * @param responseJson
     */
	private void getDownloadingTaskNumCallback(String responseJson) {
		String tempJson = preproccessJson(responseJson);
	}
	
	/**
     * 设置下载并发任务数回调
     * 
     * @param responseJson
     */
	private void setMaxRunningTaskCountCallback(String responseJson) {
		// Expects the stripped reply to be a label, a colon and an integer. For example, xa: 0y
		// becomes a: 0, and the piece after the first colon trims to 0. Only that second
		// colon-separated piece is read.
		int result = Integer.parseInt(preproccessJson(responseJson).split(":")[1].trim());
		if (activityHandler != null) {
			android.os.Message msg = activityHandler.obtainMessage();
			msg.what = MSG_SET_RUNNING_TASK_NUM;
			msg.arg1 = result;
			msg.sendToTarget();
		}
	}
	
	/**
     * 获取下载并发任务数回调
     * 
     * @param responseJson
     */
	private void getMaxRunningTaskCountCallback(String responseJson) {
		// Expects the stripped reply to be a labelled status, a comma and a bare count. For
		// example, xa: 0, 3y becomes a: 0, 3, so num is 3 from the piece after the comma and
		// result is 0 from after the colon. It serves the replies to both getRunningTaskCount and
		// getMaxRunnintTaskCount.
		String tempJson = preproccessJson(responseJson);
		String[] tempArray = tempJson.split(",");
		int num = Integer.parseInt(tempArray[1].trim());
		tempArray = tempArray[0].split(":");
		int result = Integer.parseInt(tempArray[1].trim());
		if (activityHandler != null) {
			android.os.Message msg = activityHandler.obtainMessage();
			msg.what = MSG_GET_RUNNING_TASK_NUM;
			msg.arg1 = result;
			msg.arg2 = num;
			msg.sendToTarget();
		}
	}
	
	/**
     * 暂停/开始/删除任务回调
     * 
     * @param responseJson
     * @param callback_msg
     */
	private void operateTasksCallback(String responseJson, int callback_msg) {
		// Collects one per-task code for each element after the status, in reply order, only when
		// the status is 0: [0,0,5] gives status 0 and the list [0,5]. A nonzero status sends an
		// empty list.
		String tempJson = preproccessJson(responseJson);
		List<Integer> resultList = new ArrayList<Integer>();
		try {
			JSONArray pauseTasksInfoArray = new JSONArray(tempJson);
			int result = pauseTasksInfoArray.optInt(0, -1);
			if (result == 0) {
				for (int i = 1; i < pauseTasksInfoArray.length(); i++) {
					int resultCode = pauseTasksInfoArray.optInt(i, -1);
					resultList.add(resultCode);
				}
			}
			if (activityHandler != null) {
				android.os.Message msg = activityHandler.obtainMessage();
				msg.what = callback_msg;
				msg.arg1 = result;
				msg.obj = resultList;
				msg.sendToTarget();
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (activityHandler != null) {
			android.os.Message msg = activityHandler.obtainMessage();
			msg.what = callback_msg;
			msg.arg1 = -1;
			msg.obj = resultList;
			msg.sendToTarget();
		}
	}

	/**
	 * Drops the first and last character, so (abc) becomes abc. The input must be at least two
	 * characters long, otherwise substring throws StringIndexOutOfBoundsException.
	 */
	private String preproccessJson(String responseJson) {
		int startIndex = 1;
		int endIndex = responseJson.length() - 1;
		responseJson = responseJson.substring(startIndex, endIndex);
		return responseJson;
	}

	//解析目录文件列表
    private void getFilesCallback(String responseJson) {
        // Reply layout: status at 0, the URL-encoded directory path at 1, element 2 not read, then
        // one [isDir, encoded name] array per entry from index 3 on. The path is used as the
        // prefix unchanged, so a path of /mnt/ and a name of a.mp4 give /mnt/a.mp4; no separator
        // is added.
        List<BtFile> files = new ArrayList<BtFile>();
        try {
            JSONArray tasksArray = new JSONArray(responseJson);
            int errorCode = tasksArray.optInt(0, -1);
            // Decoded before the status is checked, so a malformed encoding here reports -1 even
            // when the status is nonzero.
            String fullPath =  URLDecoder.decode(tasksArray.optString(1, ""), "UTF-8");
            if (errorCode == 0) {
                for (int i = 3; i < tasksArray.length(); i++) {
                    BtFile file = new BtFile();
                    // getJSONArray throws when an entry is not an array; the whole reply is then
                    // reported as -1, with the entries parsed so far.
                    JSONArray taskItem = tasksArray.getJSONArray(i);
                    file.isDir = taskItem.optInt(0, -1) == 1;
                    file.fileName = URLDecoder.decode(taskItem.optString(1, ""), "UTF-8");
                    file.filePath = fullPath + file.fileName;
                    files.add(file);
                }
            }

            if (activityHandler != null) {
                android.os.Message msg = activityHandler.obtainMessage();
                msg.what = MSG_GET_ALL_FILES;
                msg.arg1 = errorCode;
                msg.obj = files;
                msg.sendToTarget();
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (activityHandler != null) {
            android.os.Message msg = activityHandler.obtainMessage();
            msg.what = MSG_GET_ALL_FILES;
            msg.arg1 = -1;
            msg.obj = files;
            msg.sendToTarget();
        }
    }
	
	//解析任务列表
	private void getTasksCallback(String responseJson) {
		// Layout: status at 0, a total at 1, then one array per task from index 2, with fields at
		// fixed positions 0 to 12. The strings are URL-decoded and the two sizes are parsed from
		// strings into longs.
		try {
			JSONArray tasksArray = new JSONArray(responseJson);
			int errorCode = tasksArray.optInt(0, -1);
			if (errorCode == 0) {
				int totalTaskNum = tasksArray.optInt(1, 0);
                // Cleared only on status 0, so an error reply leaves the previous list in place,
                // and that old list is what gets copied and sent.
                tasks.clear();
				for (int i = 2; i < tasksArray.length(); i++) {
					Task task = new Task();
					JSONArray taskItem = tasksArray.getJSONArray(i);
					task.taskId = taskItem.optInt(0, -1);
					task.state = taskItem.optInt(1, -1);
					task.type = taskItem.optInt(2, -1);
					task.fileName = URLDecoder.decode(taskItem.optString(
							3, ""), "UTF-8");
					task.filePath = URLDecoder.decode(taskItem.optString(
							4, ""), "UTF-8");
					// Long.parseLong throws on a non-numeric string. The generic catch then
					// reports -1 with only the tasks parsed before the failing one, because the
					// list was already cleared.
					task.fileSize = Long.parseLong(taskItem.optString(
							5, "0"));
					task.downloadedSize = Long.parseLong(taskItem.optString(
							6, "0"));
					task.startTime = taskItem.optInt(7, 0);
					task.finishedTime = taskItem.optInt(8, 0);
					task.failCode = taskItem.optInt(9, 0);
					task.downloadSpeed = taskItem.optInt(10, 0);
					task.uploadSpeed = taskItem.optInt(11, 0);
					task.url = URLDecoder.decode(
							taskItem.optString(12, ""), "UTF-8");
					tasks.add(task);
				}
			}
			if (activityHandler != null) {
				android.os.Message msg = activityHandler.obtainMessage();
				msg.what = MSG_GET_ALL_TASK;
				msg.arg1 = errorCode;
				// Each reply sends its own copy of the tasks list, so the next reply, which clears
				// and refills the list on the message thread, leaves the copies already sent alone.
				msg.obj = new ArrayList<Task>(tasks);
				msg.sendToTarget();
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (activityHandler != null) {
			android.os.Message msg = activityHandler.obtainMessage();
			msg.what = MSG_GET_ALL_TASK;
			msg.arg1 = -1;
			// Also a copy, for the same reason as on success.
			msg.obj = new ArrayList<Task>(tasks);
			msg.sendToTarget();
		}
	}
	
	/**
	 * 安全停止引擎
	 */
	public void stopThunderEngine() {
		// Each call starts its own thread and returns at once; the reply reaches the STOP_THUNDER
		// case on the message thread.
		NetworkThread networkThread = new NetworkThread(STOP_THUNDER_URL,
				STOP_THUNDER);
		networkThread.start();
	}
	
	/**
	 * 设置限速
	 * 
	 * @param downloadSpeed
	 * @param uploadSpeed
	 */
	public void setDownloadAndUploadSpeed(int downloadSpeed, int uploadSpeed) {
		// The speeds go in as strings, as MessageFormat would group an int of 1000 or more:
		// 2048 would become "2,048". need_save is always sent as 1.
		String url = MessageFormat.format(SET_DOWNLOAD_UPLOAD_SPEED_URL,
				"" + downloadSpeed, "" + uploadSpeed, 1);
		// No case handles SET_DOWNLOAD_UPLOAD_SPEED, so this call sends no result to either
		// handler.
		NetworkThread networkThread = new NetworkThread(url,
				SET_DOWNLOAD_UPLOAD_SPEED);
		networkThread.start();
	}

	/**
	 * 获取限速信息
	 */
	public void getDownloadAndUploadSpeed() {
		// GET_LIMIT_SPEED has no case on the message thread, so the reply is neither parsed nor
		// forwarded.
		NetworkThread networkThread = new NetworkThread(GET_LIMIT_SPEED_URL,
				GET_LIMIT_SPEED);
		networkThread.start();
	}

	/**
	 * 网络切换通知
	 * 
	 * @param flag
	 */
	public void networkStateChange(int flag) {
		// The reply to this notice is not forwarded to any handler; diskStateChange below works
		// the same way with the diskstate endpoint.
		String url = MessageFormat.format(NETWORK_STATE_CHANGE_URL, flag);
		NetworkThread networkThread = new NetworkThread(url,
				NETWORK_STATE_CHANGE);
		networkThread.start();
	}
	
	/**
	 * 磁盘切换通知
	 * 
	 * @param flag
	 */
	public void diskStateChange(int flag) {
		String url = MessageFormat.format(DISK_STATE_CHANGE_URL, flag);
		NetworkThread networkThread = new NetworkThread(url, DISK_STATE_CHANGE);
		networkThread.start();
	}

	/**
	 * 获取系统信息
	 */
	public void getSystemInfo() {
		// Asks the shared endpoint with the object {"6":[]}. The reply is handled by
		// getSystemInfoCallback, and a network failure goes to the error branch that notifies
		// globalHandler.
		JSONObject groups = new JSONObject();
		JSONArray groupType = new JSONArray();
		try {
			groups.put("6", groupType);
			String jsonValue = URLEncoder.encode(groups.toString(), "UTF-8");
			String url = MessageFormat.format(GET_TASKIDS_URL, jsonValue,
					"");
			NetworkThread networkThread = new NetworkThread(url,GET_SYSTEM_INFO);
			networkThread.start();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
     * 获取系统信息
     */
	public void getSystemInfoEx() {
		// Uses the plain getsysinfo endpoint, whose reply goes to getSystemInfoExCallback and is
		// parsed without stripping its ends.
		NetworkThread networkThread = new NetworkThread(GET_SYSTEM_INFO_URL,
				GET_SYSTEM_INFO_EX);
		networkThread.start();
	}

	/**
     * 获取DRM错误码信息
     */
	public void getDrmErrorInfo(String drmFilePath) {
		// Uri.encode percent-encodes the whole path, slashes included, so it fits into one query
		// value; a space becomes %20.
		String url = MessageFormat.format(GET_DRM_ERROR_INFO_URL, Uri.encode(drmFilePath), "");
		NetworkThread networkThread = new NetworkThread(
				url, GET_DRM_ERROR_INFO);
		networkThread.start();
	}
	
	/**
	 * 解绑本地账号
	 */
	public void unbindAccount() {
		// The reply goes to unbindAccountCallback and is reported as MSG_UNBIND_ACCOUNT.
		NetworkThread networkThread = new NetworkThread(UNBIND_ACCOUNT_URL,
				UNBIND_ACCOUNT);
		networkThread.start();
	}
	
	/**
	 * 获取下载任务数
	 */
	public void getRunningTaskCount() {
		// The reply is parsed by getMaxRunningTaskCountCallback and reported as
		// MSG_GET_RUNNING_TASK_NUM.
		NetworkThread networkThread = new NetworkThread(
				GET_RUNNINGTASKS_COUNT_URL, GET_RUNNINGTASKS_COUNT);
		networkThread.start();
	}
	
	/**
	 * 通知获取字幕
	 */
	public void nofityDownloadSubtitle(String filePath) {
		String url = MessageFormat.format(NOTIFY_DOWNLOAD_SUBTITLE_URL, Uri.encode(filePath));
		NetworkThread networkThread = new NetworkThread(
				url, NOTIFY_DOWNLOAD_SUBTITLE);
		networkThread.start();
	}
	
	/**
	 * 通知存储空间已挂载
	 */
	public void notifyDiskMountOk() {
		NetworkThread networkThread = new NetworkThread(
				NOTIFY_DISKMOUNT_OK_URL, NOTIFY_DISKMOUNT_OK);
		networkThread.start();
	}
	
	/**
	 * 通知存储空间卸载
	 */
	public void notifyDiskUnmount(String mountPath) {
		String url = MessageFormat.format(NOTIFY_DISKUMOUNT_URL, Uri.encode(mountPath));
		NetworkThread networkThread = new NetworkThread(
				url, NOTIFY_DISKUMOUNT);
		networkThread.start();
	}
	
	/**
	 * 设置下载并发任务数
	 * 
	 * @param num
	 */
	public void setMaxRunnintTaskCount(int num) {
		// The reply goes to setMaxRunningTaskCountCallback, which reports the status as
		// MSG_SET_RUNNING_TASK_NUM.
		String url = MessageFormat.format(SET_MAX_RUNNINGTASKS_URL, num);
		NetworkThread networkThread = new NetworkThread(url,
				SET_MAX_RUNNINGTASKS);
		networkThread.start();
	}
	
	/**
     * 获取下载并发任务数
     */
	public void getMaxRunnintTaskCount() {
		// Asks the limit endpoint but tags the reply with GET_RUNNINGTASKS_COUNT. It is therefore
		// parsed and reported exactly like getRunningTaskCount, and a receiver cannot tell the two
		// replies apart by what.
		NetworkThread networkThread = new NetworkThread(
				GET_RUNNINGTASKS_LIMIT_URL, GET_RUNNINGTASKS_COUNT);
		networkThread.start();
	}
	
	/**
	 * 唤醒系统
	 */
	public void wakeSystem() {
		NetworkThread networkThread = new NetworkThread(SYSTEM_WAKEUP_URL,
				SYSTEM_WAKEUP);
		networkThread.start();
	}
	
	/**
	 * 获取所有任务ID
	 */
	public void getTaskIds(int type) {
		// Sends {"15":[type]}. The reply is tagged GET_TASKID_MAP_GROUPID, which the message
		// thread does not dispatch.
		JSONObject groups = new JSONObject();
		JSONArray groupType = new JSONArray();
		try {
			groupType.put(0, type);
			groups.put("15", groupType);
			String jsonValue = URLEncoder.encode(groups.toString(), "UTF-8");
			String url = MessageFormat.format(GET_TASKIDS_URL, jsonValue,
					"");
			NetworkThread networkThread = new NetworkThread(url,GET_TASKID_MAP_GROUPID);
			networkThread.start();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
     * 根据taskId获取任务信息
     */
	public void getTask(int taskId) {
		// Sends {"5":[taskId]} through the shared endpoint; GET_TASK replies are not dispatched by
		// the message thread.
		JSONObject groups = new JSONObject();
		JSONArray tasksIdArray = new JSONArray();
		try {
			tasksIdArray.put(0, taskId);
			groups.put("5", tasksIdArray);
			String jsonValue = URLEncoder.encode(groups.toString(), "UTF-8");
			String url = MessageFormat.format(GET_TASKIDS_URL, jsonValue,
					"");
			NetworkThread networkThread = new NetworkThread(url,GET_TASK);
			networkThread.start();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
     * 开始多个任务
     */
	public void startTasks(List<Integer> tasksId) {
		// Start and pause differ only in the key, "2" or "3", and in the type code that routes the
		// reply to operateTasksCallback with the matching MSG_ code.
		operateTasks("2", tasksId, START_TASKS);
	}

	/**
     * 暂停多个任务
     */
	public void pauseTasks(List<Integer> tasksId) {
		operateTasks("3", tasksId, PAUSE_TASKS);
	}

	/**
     * 删除多个任务
     */
	public void deleteTasks(List<Integer> tasksId) {
		// Unlike start and pause, each id is wrapped with a second element 1: ids [7,9] give
		// {"4":[[7,1],[9,1]]}. An empty list sends {"4":[]}.
		JSONObject groups = new JSONObject();
		JSONArray tasksIdArray = new JSONArray();
		try {
			for (int i = 0; i < tasksId.size(); i++) {
				JSONArray json = new JSONArray();
				json.put(0, tasksId.get(i).intValue());
				json.put(1, 1);
				tasksIdArray.put(i, json);
			}
			groups.put("4", tasksIdArray);
			String jsonValue = URLEncoder.encode(groups.toString(), "UTF-8");
			String url = MessageFormat.format(GET_TASKIDS_URL, jsonValue,
					"");
			NetworkThread networkThread = new NetworkThread(url,DELETE_TASKS);
			networkThread.start();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
     * 暂停/开始多个任务
     */
	private void operateTasks(String operate, List<Integer> tasksId,
			int callback_msg) {
		// Builds {operate:[ids]} in list order; for example, pauseTasks with [7,9] sends
		// {"3":[7,9]}. Any exception while building is caught and printed, and no request is sent.
		JSONObject groups = new JSONObject();
		JSONArray tasksIdArray = new JSONArray();
		try {
			for (int i = 0; i < tasksId.size(); i++) {
				tasksIdArray.put(i, tasksId.get(i).intValue());
			}
			groups.put(operate, tasksIdArray);
			String jsonValue = URLEncoder.encode(groups.toString(), "UTF-8");
			String url = MessageFormat.format(GET_TASKIDS_URL, jsonValue,
					"");
			NetworkThread networkThread = new NetworkThread(url, callback_msg);
			networkThread.start();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
     * 获取下载任务数或完成任务数
     * 
     * @param complete
     *            表示获取类型是下载任务还是完成任务
     */
	public void getTaskNum(int complete) {
		// Only 1 selects the finished count; any other value asks for the downloading count. The
		// value is still sent as given, so getTaskNum(1) sends {"15":[1]}.
		int callback_msg;
		if (complete == 1) {
			callback_msg = GET_FINISHED_TASK_NUM;
		} else {
			callback_msg = GET_DOWNLOADING_TASK_NUM;
		}
		JSONObject groups = new JSONObject();
		JSONArray groupType = new JSONArray();
		try {
			groupType.put(complete);
			groups.put("15", groupType);
			String jsonValue = URLEncoder.encode(groups.toString(), "UTF-8");
			String url = MessageFormat.format(GET_TASKIDS_URL, jsonValue,
					"");
			NetworkThread networkThread = new NetworkThread(url, callback_msg);
			networkThread.start();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * 获取任务列表
	 * 
	 * @param complete
	 * @param capacity
	 * @param index
	 */
	public void getTasks(int complete, int capacity, int index) {
		// The numbers are passed as strings because MessageFormat formats an int argument with
		// locale grouping, so 10000 would appear in the query as "10,000".
		String url = MessageFormat.format(GET_TASKS_URL, "" + complete, "" + capacity, "" + index);
		// Replies go to getTasksCallback, which replaces the contents of the shared tasks list.
		NetworkThread networkThread = new NetworkThread(url, GET_TASKS);
		networkThread.start();
	}
	
	/**
    * 获取字幕列表
    */
	public void getSubtitles(String videoPath) {
		// The path is percent-encoded by Uri.encode; GET_SUBTITLES replies are not dispatched, and
		// neither are those of chooseSubtitle and getPoster below.
		String url = MessageFormat.format(GET_SUBTITLES_URL, Uri.encode(videoPath));
		NetworkThread networkThread = new NetworkThread(url,
				GET_SUBTITLES);
		networkThread.start();
	}

	/**
    * 选择下载的字幕
    * 
    * @param id
    * @param idx
    */
	public void chooseSubtitle(int id, int idx) {
		String url = MessageFormat.format(CHOOSE_SUBTITLE_URL, "" + id, "" + idx);
		NetworkThread networkThread = new NetworkThread(url, CHOOSE_SUBTITLE);
		networkThread.start();
	}

	/**
	 * 查询视频海报
	 * 
	 * @param taskid
	 * @param width
	 * @param height
	 */
	public void getPoster(int taskid, int width, int height) {
		String url = MessageFormat.format(GET_POSTER_URL, "" + taskid, "" + width, "" + height);
		NetworkThread networkThread = new NetworkThread(url, GET_POSTER);
		networkThread.start();
	}

	/**
	 * 设置定时限速
	 * 
	 * @param downloadSpeed
	 * @param uploadSpeed
	 * @param startTime
	 * @param endTime
	 */
	public void setPlanDownloadAndUploadSpeed(int downloadSpeed,
			int uploadSpeed, int startTime, int endTime) {
		// Each value is appended to an empty string before formatting, so MessageFormat writes
		// plain digits. The reply goes to setPlanDownloadAndUploadSpeedCallBack.
		String url = MessageFormat.format(
				SET_PLAN_DOWNLOAD_UPLOAD_SPEED_URL, downloadSpeed + "", uploadSpeed
						+ "", startTime + "", endTime + "");
		NetworkThread networkThread = new NetworkThread(url,
				SET_PLAN_DOWNLOAD_UPLOAD_SPEED);
		networkThread.start();
	}
	
	/**
	 * 获取定时限速信息
	 */
	public void getPlanDownloadAndUploadSpeed() {
		// The reply is parsed by getPlanDownloadAndUploadSpeedCallBack into a PlanSpeed object
		// sent as obj.
		NetworkThread networkThread = new NetworkThread(
				GET_PLAN_LIMIT_SPEED_URL, GET_PLAN_LIMIT_SPEED);
		networkThread.start();
	}

	/**
	 * 启动盒子服务
	 */
	public void openBoxServer() {
		// The POST body only toggles enable_etm; closeBoxServer sends the same request with 0.
		// Both report through MSG_OPEN_CLOSED_BOX_SERVER, and only on success.
		String data = "enable_etm=1";
		BoxServerThread syncThread = new BoxServerThread(
				OPEN_CLOSE_BOX_SERVER_URL, data, OPEN_CLOSE_BOX_SERVER);
		syncThread.start();
	}
	
	/**
     * 关闭盒子服务
     */
	public void closeBoxServer() {
		String data = "enable_etm=0";
		BoxServerThread syncThread = new BoxServerThread(
				OPEN_CLOSE_BOX_SERVER_URL, data, OPEN_CLOSE_BOX_SERVER);
		syncThread.start();
	}

    public void userBind(String username, String password) {
    	// Sends {"24":[username, password]} in the query of a GET request; the reply is stripped
    	// and read by bindCallback.
    	JSONObject  groups = new JSONObject();
    	JSONArray groupType = new JSONArray();
    	try {
    	groupType.put(0,username);
    	  groupType.put(1,password);
		groups.put("24", groupType);
		String jsonValue = URLEncoder.encode(groups.toString(),"UTF-8");
		String url = MessageFormat.format(GET_TASKIDS_URL, jsonValue,"");
		NetworkThread networkThread = new NetworkThread(url,BIND_ACCOUNT);
		networkThread.start();
    	} catch(JSONException e) {
			e.printStackTrace();
		} catch(Exception e) {
			e.printStackTrace();
		}
    }

    public void getDirFiles(String path) {
        // Sends {"19":[path, ""]}, with the path as a plain JSON string inside the encoded value.
        // The reply goes to getFilesCallback, which builds full paths from the directory path
        // returned in the reply.
        JSONObject groups = new JSONObject();
        JSONArray groupType = new JSONArray();
        try {
            groupType.put(0, path);
            groupType.put(1, "");
            groups.put("19", groupType);
            String jsonValue = URLEncoder.encode(groups.toString(), "UTF-8");
            String url = MessageFormat.format(GET_TASKIDS_URL, jsonValue, "");
            NetworkThread networkThread = new NetworkThread(url, GET_DIR_FILES);
            networkThread.start();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	
	/**
	 * Reads the result field of a JSON object reply and returns -1 when it is absent, is not a
	 * number, or the body is not a JSON object. The STOP_THUNDER case calls it but does not use
	 * the value.
	 */
	public int handleResult(String responseJson) {
		int result = -1;
		try {
			JSONObject jsonObject = new JSONObject(responseJson);
			result = jsonObject.optInt("result", -1);
		} catch (JSONException e) {
			e.printStackTrace();
		}catch (NullPointerException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public void startUpdateTaskTimer(int flag) {
		// Only the first call starts a timer; a later call made while polling is ignored, flag
		// included, until stopUpdateTaskTimer has run. The first poll runs at once, then every
		// 4000 ms on the Timer's own thread.
		if (mTaskUpdateTimer == null) {
			mTaskUpdateTimer = new Timer();
			mTaskUpdateTimer.schedule(new TaskUpdateTimerTask(flag), 0,
					4000L);
		}
	}
	
	public void stopUpdateTaskTimer() {
		if (mTaskUpdateTimer != null) {
			// A cancelled Timer cannot be scheduled again, so the field is cleared and the next
			// start builds a new Timer.
			mTaskUpdateTimer.cancel();
			mTaskUpdateTimer = null;
		}
	}
}

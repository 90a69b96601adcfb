/*
 * Turns a pushed JSON payload into a system notification; tapping it sends a broadcast intent that
 * carries the push details. PushHelper decodes the payload text, supplies the icon and the package
 * for an app id, and looks up this app's record by package name. parseTaskId only extracts the
 * taskId field. Silent pushes show nothing, and a non-silent value that matches no TYPE_ constant
 * still gets a notification with only the common extras.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.cmcc.aoe.util.Log;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public final class PushTypeHandler {

    public static final Integer TYPE_SILENT = 1;

	//通知
	public static final Integer TYPE_NOTIFY = 2;

	//通知＋URL
	public static final Integer TYPE_URL = 3;

	//通知＋URL＋package
	public static final Integer TYPE_URL_PACKAGE = 5;

	//dialog通知
	public static final Integer TYPE_DIALOG = 6;

	
    /**
     * Returns "" for null or empty input and when decoding fails. It returns null when the decoded
     * text fails to parse or has no taskId, and the taskId string otherwise.
     */
    public static String parseTaskId(String json) {
        String result = "";
        if(json != null && !"".equals(json)) {
        	String content = null;
            try {
                content = PushHelper.decodeContent(json);
                // Set to null so that a parse failure or a missing key below returns null, which
                // is distinct from the "" of a decode failure.
                result = null;
            } catch (UnsupportedEncodingException e) {
             
                    return result;
            }
            try {
                JSONObject object = new JSONObject(content);
                try {
                    result = object.getString("taskId");
                } catch(Exception e) {
                	e.printStackTrace();
                }
           }catch(JSONException e) {
               e.printStackTrace();
           }
        }
        return result;
    }

	/**
	 * Reads title, text, logo, isRing and isVibrate from the decoded payload. A missing key throws
	 * JSONException, which is printed, and no notification is shown. The broadcast is sent only
	 * when the user taps the notification.
	 */
	public static void showNotification(Context context,
			int pushType, String jsonContent,String aoiMsgId,String cachTaskId,String cachAppId) {
		// equals boxes pushType, so this compares by value.
		if(!TYPE_SILENT.equals(pushType)) {
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			String content = null;
			try {
			  content = PushHelper.decodeContent(jsonContent);
			  Log.showTestInfo("PushTypeHandler", content);
			} catch (UnsupportedEncodingException e1) {
				Log.showTestInfo("PushTypeHandler", "UnsupportedEncodingException");
			}
			try {
				JSONObject json = new JSONObject(content);
				String title = json.getString("title");
				String text = json.getString("text");
				json.getString("logo");
				boolean isRing = json.getBoolean("isRing");
				boolean isVibrate = json.getBoolean("isVibrate");
				
				//传入的notification通知栏图标是一个drawable的资源ID
				int resId=PushHelper.getIconResId(context,cachAppId);
				// This first Notification only collects the timestamp and the sound and vibration
				// defaults. The Builder result below replaces it and copies those two values.
				Notification notification = new Notification(resId, title,System.currentTimeMillis());
				if(isRing) {
					notification.defaults |= Notification.DEFAULT_SOUND;
				}
				if(isVibrate) {
					notification.defaults |= Notification.DEFAULT_VIBRATE;
				}
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
		        AppInfo aoeApp = PushHelper.getAppStore(context).getAppByPackageName(context.getPackageName());
		        String appId = "";
		        if(aoeApp != null) {
		        	appId = aoeApp.getAppId();
		        }
		        // The action ends with this app's appId. It ends with nothing when PushHelper has no
		        // entry for the package.
		        Intent intent = new Intent("com.synolor.receiver.appid."+appId);
		        intent.putExtra("appId", appId);
		        intent.putExtra("msgId", aoiMsgId);
		        intent.putExtra("taskId",cachTaskId);
		        // pushType selects the extras. The URL types return without notifying when their
		        // url or package is null. Every dialog field is required, because getString throws
		        // for a missing key.
		        if(TYPE_NOTIFY.intValue() == pushType) {
		        	intent.putExtra("pushType", TYPE_NOTIFY);
		        } else if(TYPE_URL.intValue() == pushType) {
		        	String url = json.getString("url");
		        	if(url == null) {
		        		return;
		        	}
		        	intent.putExtra("pushType", TYPE_URL);
		        	intent.putExtra("url", url);
		        } else if(TYPE_URL_PACKAGE.intValue() == pushType) {
		        	String url = json.getString("url");
		        	// The package comes from the cached app id, not from the payload.
		        	String packageName = PushHelper.findPackageName(context,cachAppId);
		        	
		        	if(url == null || packageName == null) {
		        		return;
		        	}
		        	intent.putExtra("pushType", TYPE_URL_PACKAGE);
		        	intent.putExtra("url", url);
		        	intent.putExtra("package", packageName);
		        } else if(TYPE_DIALOG.intValue() == pushType) {

		        	String url = json.getString("url");
		        	String dialogTitle=json.getString("dialogTitle");
		        	String dialogMsg=json.getString("dialogMsg");
		        	String loadTitle=json.getString("loadTitle");
		        	String leftButton=json.getString("leftButton");
		        	String rightButton=json.getString("rightButton");
		        	if(url == null ) {
		        		return;
		        	}
		        	intent.putExtra("pushType", TYPE_DIALOG);
		        	intent.putExtra("url", url);
		        	intent.putExtra("dialogTitle", dialogTitle);
		        	intent.putExtra("dialogMsg", dialogMsg);
		        	intent.putExtra("loadTitle", loadTitle);
		        	intent.putExtra("leftButton", leftButton);
		        	intent.putExtra("rightButton", rightButton);
		        	
		        }
				
		        // A random code in 0..999 separates PendingIntents for different pushes.
		        // FLAG_CANCEL_CURRENT replaces an existing one with the same action and code, so the
		        // code is also the notification id: the notification shown under it is replaced too.
		        int requestCode = (int)(Math.random()*1000);
		        PendingIntent pi = PendingIntent.getBroadcast(context,requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		        //设置notification的具体信息
		        notification = new Notification.Builder(context).setSmallIcon(resId).setTicker(title).setWhen(notification.when).setDefaults(notification.defaults).setAutoCancel(true).setContentTitle(title).setContentText(text).setContentIntent(pi).build();
		        notificationManager.notify(requestCode, notification);

		        
			}catch(JSONException e) {
			e.printStackTrace();
		 }
		}
	 }
	}

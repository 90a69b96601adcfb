/*
 * Forwards SDK results arriving on this handler's thread to the SDK callback, keyed by msg.what: 2
 * for init, 8 for post, 25 for unregister and 5 for a push notification. Init, post and
 * notification results whose errorCode AoiSDK rejects are passed on as -1. Unregister passes
 * errorCode through unchanged.
 */
package unnamed;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.cmcc.aoe.sdk.AoiSDK;

public final class SdkEventHandler extends Handler
{
  private AoiSDK sdk;

  public SdkEventHandler(AoiSDK sdk)
  {
    this.sdk = sdk;
  }

  public final void handleMessage(Message msg)
  {
    Bundle bundle;
    switch (msg.what)
    {
    case 2:
    	//处理初始化消息
      bundle = msg.getData();
      if (AoiSDK.isSuccessCode(sdk, bundle.getInt("errorCode")))
      {
        String token = bundle.getString("token");
        // Success passes 0 and the token; failure passes -1 and no token.
        AoiSDK.getCallback(sdk).onInit(0, token);
      }
      else
      {
        AoiSDK.getCallback(sdk).onInit(-1, null);
      }
      break;
      //处理Post消息
    case 8:
      bundle = msg.getData();
      int result = 0;
      if (!AoiSDK.isSuccessCode(sdk, bundle.getInt("errorCode")))
      {
        result = -1;
      }
      byte[] postData = bundle.getByteArray("postData");
      AoiSDK.getCallback(sdk).onPostData(result, postData);
      break;
      
      //处理取消注册消息
    case 25:
      bundle = msg.getData();
      int errorCode = bundle.getInt("errorCode");
      AoiSDK.getCallback(sdk).onUnregister(errorCode);
      break;
      
      //处理消息推送通知
    case 5:
      bundle = msg.getData();
      int resultCode = 0;
      if (!AoiSDK.isSuccessCode(sdk, bundle.getInt("errorCode")))
      {
        resultCode = -1;
      }
      String appId = bundle.getString("appid");
      int notifyType = bundle.getInt("PushType");
      String notifyData = bundle.getString("PushProperty");
      String msgId = bundle.getString("msgId");
      // Silent pushes show no notification; every other type displays one, tagged with the task id
      // parsed from PushProperty.
      if (PushTypeHandler.TYPE_SILENT.equals(notifyType))
      {
        PushTypeHandler.parseTaskId(notifyData);
      }
      else
      {
        String taskId = PushTypeHandler.parseTaskId(notifyData);
        PushTypeHandler.showNotification(AoiSDK.getContext(sdk), notifyType, notifyData, msgId, taskId, appId);
      }
      String data = bundle.getString("notifyData");
      // The callback receives notifyData as bytes only when it is non-empty.
      if ((data != null) && (data.length() > 0))
      {
        AoiSDK.getCallback(sdk).onNotifyData(resultCode, data.getBytes());
      }
      break;
    default:
      // Any other code falls through to the default Handler behaviour.
      super.handleMessage(msg);
      break;
    }
  }
}

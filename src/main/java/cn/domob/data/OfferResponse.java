package cn.domob.data;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * <pre>
 * 
 * 
 * 总的响应信息
 * </pre>
 * 
 */

class OfferResponse {
  static Context context;
  private static Logger logger = new Logger(OfferResponse.class
      .getSimpleName());
  /**
   * 广告列表
   */
  private ArrayList items;
  
  /**
   * 配置信息
   */
  private OfferControl control;

  private String orid;

  /**
   * 状态
   */
  private String status;

  private String unitName;

  private String originalRespStr;

  protected static OfferResponse parse(String response, Context context) {
    OfferResponse.context = context;
    OfferResponse offerResponse = new OfferResponse();
    if (!offerResponse.parseJson(response)) {
      return null;
    } else {
      return offerResponse;
    }
  }

  private boolean parseJson(String response) {
    boolean isSucess = false;
    try {
      // Invalid JSON throws here and is caught below, which makes parse return null.
      JSONObject json = new JSONObject(new JSONTokener(response));
      this.originalRespStr = response;

      // The status comes from the "sid" key. These three values default to null, not to an empty
      // string, when their keys are absent.
      this.status = json.optString("sid", null);

      this.unitName = json.optString("unit_name", null);

      this.orid = json.optString("orid", null);

      JSONObject controldObject = json.optJSONObject("control");

      JSONArray todoJsonArray = json.optJSONArray("todo_list");
      JSONArray signinJsonArray = json.optJSONArray("signin_list");
      JSONArray doneJsonArray = json.optJSONArray("done_list");
      items = new ArrayList();

      if (todoJsonArray != null) {
        int num = todoJsonArray.length();
        for (int j = 0; j < num; j++) {
          // getJSONObject throws for an element that is not an object, which aborts the whole
          // parse, so one bad entry makes parse return null.
          JSONObject item = todoJsonArray.getJSONObject(j);
          OfferItem result = new OfferItem(this, item);
          items.add(result);
        }
      }

      if (signinJsonArray != null) {
        int num = signinJsonArray.length();
        for (int j = 0; j < num; j++) {
          JSONObject item = signinJsonArray.getJSONObject(j);
          OfferItem result = new OfferItem(this, item);
          items.add(result);
        }
      }

      if (doneJsonArray != null) {
        int num = doneJsonArray.length();
        for (int j = 0; j < num; j++) {
          JSONObject item = doneJsonArray.getJSONObject(j);
          OfferItem result = new OfferItem(this, item);
          items.add(result);
        }
      }

      if (controldObject != null) {
        control = new OfferControl(this, controldObject);
      }
      logger.info();
      isSucess = true;
    } catch (Exception e) {
      logger.error();
    }
    return isSucess;
  }

  /**
   * @return the orid
   */
  public final String getOrid() {
    return orid;
  }

  /**
   * @return the original response string
   */
  protected final String getOriginalRespStr() {
    return originalRespStr;
  }

  /**
   * @return the items
   */
  protected final ArrayList getItems() {
    return items;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("OfferResponse [mOriginalRespStr=");
    builder.append(originalRespStr);
    builder.append(", mStatus=");
    builder.append(status);
    // The refresh interval and results labels are written with no value after them.
    builder.append(", mRefreshInterval=");
    builder.append(", mResults=");
    builder.append(", mConfig=");
    builder.append(control);
    builder.append("]");
    return builder.toString();
  }

}

/*
 * Holds one offer read from a JSON object and keeps a link back to the OfferResponse that contains
 * it. Every field is a string set once in the constructor, and this class has no setters. Only the
 * launch prompt, id, name and tr have getters here.
 */
package cn.domob.data;

import org.json.JSONObject;

/**
 * <pre>
 * 
 * 
 * 广告类
 * <p/>
 * Provides the Advertising's fields.
 * </pre>
 * 
 */

final class OfferItem {

  final OfferResponse offerResponse;
  /**
   * 广告编号
   */
  private String id;
  /**
   * 积分
   */
  private String point;
  /**
   * 广告包名
   */
  private String pkg;

  /**
   * 广告名称
   */
  private String name;
  /**
   * 简述
   */
  private String description;
  /**
   * 行为类型
   */
  private String tr;
  /**
   * 广告大小
   */
  private String size;

  private String actionString;
  /**
   * 广告路径
   */
  private String actionUrl;
  /**
   * 标签
   */
  private String adTag;
  /**
   * 标示是否打开详情
   */
  private String openDetails;

  /**
   * Read from "details". The separate openDetails flag, read from "opendetails", is also kept as a
   * raw string rather than a boolean.
   */
  private String details;
  /**
   * 版本号
   */
  private String version;
  /**
   * 文字说明
   */
  private String texts;

  /*
   * 其他字段
   */
  private String logo;

  private String screenshot;

  private String launchPrompt;

  /**
   * optString returns an empty string for a missing key, so no field is null after construction.
   * Note that the key "opendetails" has no underscore and the version is read from "ver".
   */
  OfferItem(OfferResponse offerResponse, JSONObject json) {
    super();
    this.offerResponse = offerResponse;
    this.id = json.optString("id");
    this.actionString = json.optString("action_string");
    this.actionUrl = json.optString("action_url");
    this.adTag = json.optString("ad_tag");
    this.description = json.optString("description");
    this.details = json.optString("details");
    this.logo = json.optString("logo");
    this.name = json.optString("name");
    this.openDetails = json.optString("opendetails");
    this.pkg = json.optString("pkg");
    this.point = json.optString("point");
    this.size = json.optString("size");
    this.tr = json.optString("tr");
    this.launchPrompt = json.optString("launch_prompt");
    this.version = json.optString("ver");
    this.screenshot = json.optString("screenshot");
    this.texts = json.optString("texts");
  }

  /**
   * 获得提示
   * 
   * @return 提示
   */
  public final String getLaunchPrompt() {
    return launchPrompt;
  }

  /**
   * 获取广告id
   * 
   * @return id
   */
  protected final String getId() {
    return id;
  }

  /**
   * 获取广告名称
   * 
   * @return 名称
   */
  protected final String getName() {
    return name;
  }

  /**
   * 获取广告标示类型
   * 
   * @return type
   */
  protected final String getTr() {
    return tr;
  }
}

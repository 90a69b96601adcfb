/*
 * Reads the control block of an offer response into two flags.
 */
package cn.domob.data;

import org.json.JSONObject;

/**
 * <pre>
 * 
 * 
 * 配置类
 * </pre>
 * 
 */

final class OfferControl {

  final OfferResponse offerResponse;
  /**
   * 是否允许申诉
   */
  private boolean appealEnable;
  /**
   * 视频入口
   */
  private boolean videoEntrance;

  OfferControl(OfferResponse offerResponse, JSONObject json) {
    super();
    this.offerResponse = offerResponse;
    this.appealEnable = json.optBoolean("appeal_enable", false);

    // A missing key counts as 1. Values 1 and 2 both enable the entrance, 0 disables it, and any
    // other value leaves the field at its default of false.
    int entrance = json.optInt("video_entrance", 1);
    if (entrance == 0) {
      this.videoEntrance = false;
    } else if (entrance == 1) {
      this.videoEntrance = true;
    } else if (entrance == 2) {
      this.videoEntrance = true;
    }
  }

}

package cn.domob.data;

/**
 * 视频播放的布局（AdController.layout，交给 VideoAd）；调用者不用它的成员
 */
final class PlayerLayout {
}

package cn.domob.data;

/**
 * 等待资源下载完成的请求（AdController.request）
 */
final class AdRequest {
}

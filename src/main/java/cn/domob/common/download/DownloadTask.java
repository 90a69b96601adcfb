/*
 * Immutable download descriptor: type, URL and extra string, each fixed by the constructor.
 */
package cn.domob.common.download;

/**
 * 一次资源下载：类型、地址和附加信息
 */
public final class DownloadTask {
	public final String type;
	public final String url;
	public final String extra;

	public DownloadTask(String type, String url, String extra) {
		this.type = type;
		this.url = url;
		this.extra = extra;
	}
}

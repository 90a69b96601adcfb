/*
 * Mutable holder of one ad's app details, filled through setters. Only the URL, package name,
 * auto-run flag, id and track id can be read back.
 */
package cn.domob.data;

/*
 * 一次下载（或落地页、启动）的广告与应用信息，随回调交回。
 */
public class DownloadInfo {
	private String id;
	private String appName;
	private String autoRun;
	private String url;
	private String version;
	private String packageName;
	private String trackId;

	public final void setId(String id) {
		this.id = id;
	}

	public final void setAppName(String appName) {
		this.appName = appName;
	}

	public final void setAutoRun(String autoRun) {
		this.autoRun = autoRun;
	}

	public final void setUrl(String url) {
		this.url = url;
	}

	public final void setVersion(String version) {
		this.version = version;
	}

	public final void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public final String getUrl() {
		return url;
	}

	public final String getPackageName() {
		return packageName;
	}

	/** 装好后是否自动打开（"1" 或 "true"） */
	public final boolean isAutoRun() {
		// Case-insensitive for "true", exact for "1"; null, "yes" or "0" all give false.
		return "1".equals(autoRun) || "true".equalsIgnoreCase(autoRun);
	}

	/** 监测用的广告 id，即 setId 记下的 id */
	public final String getMonitorId() {
		return id;
	}

	/** 没有设置它的调用者，一直为 null */
	public final String getTrackId() {
		return trackId;
	}
}

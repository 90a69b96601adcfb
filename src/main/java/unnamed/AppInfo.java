/*
 * Plain record that ties a third-party app id to its package name and an optional token. The
 * constructors set two or all three fields, toString labels the record AoeApp, and unlike the
 * sibling records it is not Serializable.
 */
package unnamed;

import android.provider.BaseColumns;

/**
 * 保存第三方app信息
 */
public final class AppInfo implements BaseColumns {
	private String appId;
	private String pkgName;
	private String token;

	public AppInfo(){}
	
	/**
	 * The token stays null here.
	 */
	public AppInfo(String appId,String pkgName) {
		this.appId = appId;
		this.pkgName = pkgName;
	}
	
	
	public AppInfo(String appId,String pkgName,String token) {
		this.appId = appId;
		this.pkgName = pkgName;
		this.token = token;
	}

	public final String getAppId() {
		return appId;
	}

	public final void setAppId(String appId) {
		this.appId = appId;
	}

	public final String getPkgName() {
		return pkgName;
	}

	public final void setPkgName(String pkgName) {
		this.pkgName = pkgName;
	}

	public final String getToken() {
		return token;
	}

	public final void setToken(String token) {
		this.token = token;
	}

	@Override
	public final String toString() {
		return "AoeApp [appId=" + appId + ", pkgName=" + pkgName + ", token="
				+ token + "]";
	}
	
	
}

/*
 * Serializable record of a service version for a third-party app: version, package name, app id,
 * time added and service name, all held as strings. The no-argument constructor leaves every field
 * null for the setters to fill, and the five-argument one sets them all at once. toString prints
 * them in a bracketed list for logging.
 */
package unnamed;

import android.provider.BaseColumns;

import java.io.Serializable;

/**
 * 保存第三方app的服务版本号信息
 */
public final class AoeVersion implements BaseColumns,Serializable {
	private String version;
	private String pkgName;
	//AoeVersion对应的appId
	private String appId;
	private String addTime;
	//服务名称
	private String serviceName;
	
	public AoeVersion() {}

	/**
	 * The arguments come in the order version, package, app id, add time, service name. All are
	 * strings, so swapping two of them still compiles.
	 */
	public AoeVersion(String version, String pkgName, String appId,
			String addTime,String serviceName) {
		this.version = version;
		this.pkgName = pkgName;
		this.appId = appId;
		this.addTime = addTime;
		this.serviceName = serviceName;
	}

	public final String getServiceName() {
		return serviceName;
	}

	public final void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public final String getVersion() {
		return version;
	}

	public final void setVersion(String version) {
		this.version = version;
	}

	public final String getPkgName() {
		return pkgName;
	}

	public final void setPkgName(String pkgName) {
		this.pkgName = pkgName;
	}

	public final String getAppId() {
		return appId;
	}

	public final void setAppId(String appId) {
		this.appId = appId;
	}

	public final String getAddTime() {
		return addTime;
	}

	public final void setAddTime(String addTime) {
		this.addTime = addTime;
	}

	@Override
	public final String toString() {
		return "AoeVersion [version=" + version + ", pkgName=" + pkgName
				+ ",appid="+appId+",serviceName="+serviceName+",addtime="+addTime+"]";
	}
	
}

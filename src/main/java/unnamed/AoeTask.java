/*
 * Serializable holder for one task record: a string id, app id, type, raw byte content, package
 * name and a timeout kept as text. It has plain getters and setters and checks no value.
 */
package unnamed;

import android.provider.BaseColumns;

import java.io.Serializable;

public final class AoeTask implements BaseColumns,Serializable{
	private String id;
	private String appId;
	private String type;
	/**
	 * The setter stores this array and the getter returns it, so a caller that changes the array
	 * changes this task.
	 */
	private byte[] content;
	private String pkgName;
	private String timeout;

	public final String getAppId() {
		return appId;
	}

	public final void setAppId(String appId) {
		this.appId = appId;
	}

	public final void setContent(byte[] content) {
		this.content = content;
	}

	public final String getType() {
		return type;
	}

	public final void setType(String type) {
		this.type = type;
	}

	public final void setPkgName(String pkgName) {
		this.pkgName = pkgName;
	}

	public final byte[] getContent() {
		return content;
	}

	public final String getPkgName() {
		return pkgName;
	}
	
	
	
	public final void setTimeout(String timeout) {
		this.timeout = timeout;
	}

	public final String getTimeout() {
		return timeout;
	}


	public final void setId(String id) {
		this.id = id;
	}

	public final String getId() {
		return id;
	}

	@Override
	public final String toString() {
		// Content is decoded with the platform default charset. A null content prints as an empty
		// string rather than "null".
		String cont="";
		if(this.content!=null){
			cont = new String(content);
		}
		return "AoeTask: " +
				"\n appId:"+appId+
				"\n type="+type+
				"\n cont="+cont+
				"\n pkgName="+pkgName+
				"\n timeout="+timeout+
				"\n id="+id;
	}
	 
	
}

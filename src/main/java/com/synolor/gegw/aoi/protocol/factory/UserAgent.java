/*
 * Value type for a semicolon-separated agent string of KEY=value pairs. parse fills the fields
 * from the AOIP, OS, DEV, SCREEN and COLOR keys and skips other keys. toString writes the same
 * layout back, and equals compares all eight fields.
 */
package com.synolor.gegw.aoi.protocol.factory;

public class UserAgent {
	int aoipMajor;
	int aoipMinor;
	/**
	 * -1 means the AOIP version had no patch part, and toString then leaves the patch out.
	 */
	int aoipPatch = -1;
	String os;
	String device;
	int screenWidth;
	int screenHeight;
	int colorDepth;
	
	/**
	 * AOIP parts are read as hex: "1.2.a" gives major 1, minor 2 and patch 10, and "1.2" leaves
	 * patch at -1. A single token such as "0102" is read two hex digits at a time, giving 1 and 2.
	 * Keys match case-sensitively. A null string, a known key with no "=", a short single token or
	 * a non-numeric value throws.
	 */
	public static UserAgent parse(String ua){
		String[] rawagent = ua.split(";");
		UserAgent agent = new UserAgent();
		for(int i=0;i<rawagent.length;i++){
			String[] pair = rawagent[i].split("=");
			if("AOIP".equals(pair[0])){
				String[] version = pair[1].split("\\.");
				if(version!=null && version.length>=3){
					agent.aoipMajor = Integer.parseInt(version[0],16);
					agent.aoipMinor = Integer.parseInt(version[1],16);
					agent.aoipPatch = Integer.parseInt(version[2],16);
				}else if(version!=null && version.length==2){
					agent.aoipMajor = Integer.parseInt(version[0],16);
					agent.aoipMinor = Integer.parseInt(version[1],16);
				}else {
					agent.aoipMajor = Integer.parseInt(version[0].substring(0, 2),16);
					agent.aoipMinor = Integer.parseInt(version[0].substring(2, 4),16);
				}
			}else if("OS".equals(pair[0])){
				agent.os = pair[1];
			}else if("DEV".equals(pair[0])){
				agent.device = pair[1];
			}else if("SCREEN".equals(pair[0])){
				// "480*800" gives width 480 and height 800; the star is escaped because split
				// takes a regex.
				String[] screen = pair[1].split("\\*");
				agent.screenWidth = Integer.parseInt(screen[0]);
				agent.screenHeight = Integer.parseInt(screen[1]);
			}else if("COLOR".equals(pair[0])){
				agent.colorDepth = Integer.parseInt(pair[1]);
			}
		}
		return agent;
	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj){
			return true;
		}
		if (obj instanceof UserAgent) {
			UserAgent that = (UserAgent) obj;
			return (this.aoipMajor == that.aoipMajor) 
					&& (this.aoipMinor == that.aoipMinor)
					&& (this.aoipPatch == that.aoipPatch)
					&& (this.colorDepth == that.colorDepth)
					&& (this.screenHeight == that.screenHeight)
					&& (this.screenWidth == that.screenWidth)
					&& (this.device == null ? that.device == null : this.device.equals(that.device))
					&& (this.os == null ? that.os == null : this.os.equals(that.os));
		}
		return false;
	}

	@Override
	public final int hashCode() {
		// toString writes every field equals compares, so equal agents give the same text.
		return toString().hashCode();
	}

	/**
	 * Null os or device print as "null", and COLOR appears only when above 0. Major 1, minor 2, no
	 * patch, OS "Android", DEV "X", 480*800 and colour 0 give
	 * "AOIP=1.2;OS=Android;DEV=X;SCREEN=480*800".
	 */
	@Override
	public final String toString() {
		StringBuilder builder = new StringBuilder(64);
		builder.append("AOIP=");
		builder.append(Integer.toHexString(aoipMajor)).append(".");
		builder.append(Integer.toHexString(aoipMinor));
		if(aoipPatch!=-1){
			builder.append(".").append(Integer.toHexString(aoipPatch)).append(";");
		}else{
			builder.append(";");
		}
		builder.append("OS=").append(os).append(";");
		builder.append("DEV=").append(device).append(";");
		builder.append("SCREEN=").append(screenWidth).append("*").append(screenHeight);
		if(colorDepth>0){
			builder.append(";COLOR=").append(colorDepth);
		}
		return builder.toString();
	}
	
	
}

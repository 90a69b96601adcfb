/*
 * Serializable holder for one data message. It keeps ids for the record, app, message and task, a
 * type, a sequence value, two free-form extra strings and raw byte content, all settable with no
 * validation.
 */
package unnamed;

import android.provider.BaseColumns;

import java.io.Serializable;
import java.util.Arrays;

public final class DataMessage implements BaseColumns,Serializable {
	private String id;
	private String appId;
	private String type;
	/**
	 * The setter stores this array and the getter returns it, so changes to the caller's array
	 * show through.
	 */
	private byte[] content;
	private String msgId;
	private String taskId;
	private String msgSeq;
	private String extraInfo;
	private String extraInfo2;
	
	
	public final String getExtraInfo() {
		return extraInfo;
	}

	public final void setExtraInfo(String extraInfo) {
		this.extraInfo = extraInfo;
	}

	public final void setContent(byte[] content) {
		this.content = content;
	}
	
	public final String getExtraInfo2() {
		return extraInfo2;
	}

	public final void setExtraInfo2(String extraInfo2) {
		this.extraInfo2 = extraInfo2;
	}

	public final String getId() {
		return id;
	}

	public final void setId(String id) {
		this.id = id;
	}
	
	public final String getAppId() {
		return appId;
	}

	public final void setAppId(String appId) {
		this.appId = appId;
	}

	public final String getType() {
		return type;
	}

	public final void setType(String type) {
		this.type = type;
	}
	

	public final void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public final byte[] getContent() {
		return content;
	}
	

	public final String getMsgId() {
		return msgId;
	}

	public final void setMsgSeq(String msgSeq) {
		this.msgSeq = msgSeq;
	}

	public final String getMsgSeq() {
		return msgSeq;
	}

	
	public final void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public final String getTaskId() {
		return taskId;
	}

	@Override
	public final String toString() {
		// Content prints as a list of byte values, not as decoded text. The id and both extra
		// fields are left out of the output.
		return "AoiDataMsg [appid=" + appId
				+ ", type=" + type + ", cont=" + Arrays.toString(content)
				+ ", msgid=" + msgId +", taskid="+taskId+", msg_seq="+msgSeq+ "]";
	}




	
	
}

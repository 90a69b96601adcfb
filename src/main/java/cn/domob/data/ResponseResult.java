/*
 * Code and message pair; toString joins them with a colon and shows null for either unset part.
 */
package cn.domob.data;

/**
 * 错误码和错误信息
 */
final class ResponseResult {
	private String errorCode;
	private String errorMessage;

	void setErrorCode(String code) {
		this.errorCode = code;
	}

	void setErrorMessage(String message) {
		this.errorMessage = message;
	}

	@Override
	public String toString() {
		return errorCode + ":" + errorMessage;
	}
}

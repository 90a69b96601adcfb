/*
 * Receives whether a complaint submit succeeded.
 */
package cn.domob.data;

/**
 * 申诉提交结果
 */
interface SubmitResultListener {
	void onResult(Boolean isSuccess);
}

/*
 * Holds a tag; every level method has an empty body, so calling it produces no output.
 */
package cn.domob.data;

/**
 * 日志类。日志内容已去掉，各级别方法不带参数、不输出。
 */
public final class Logger {
	final String tag;

	public Logger(String tag) {
		this.tag = tag;
	}

	public void verbose() {
	}

	public void debug() {
	}

	public void info() {
	}

	public void warn() {
	}

	public void error() {
	}

	public void printStackTrace() {
	}

	public void i() {
	}

	public void e() {
	}
}

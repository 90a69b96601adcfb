/*
 * Base for a connection run by a SocketWorker. Subclasses set context, host, port, useSsl and
 * worker. The worker calls registerWorkerThread first on its own thread, then onSocketConnected,
 * onDataReceived for each read, and onSocketDisconnected when the connection fails or ends.
 */
package unnamed;

import android.content.Context;

import java.io.IOException;

/**
 * 连接的底层：由 SocketWorker 建立套接字并回调
 */
public abstract class SocketCallbacks {
	protected Context context;
	protected String host;
	protected int port;
	protected boolean useSsl;
	protected SocketWorker worker;

	protected void closeSocket() {
		// worker is read once into a local, so a concurrent change between the null check and the
		// call cannot throw.
		SocketWorker w = worker;
		if (w != null) {
			w.close();
		}
	}

	/** timeoutMs 暂不使用：写入阻塞直到完成 */
	protected void writeBytes(byte[] data, int timeoutMs) throws IOException {
		SocketWorker w = worker;
		if (w == null) {
			throw new IOException("not connected");
		}
		w.write(data);
	}

	protected abstract void onSocketConnected();

	public abstract void onSocketDisconnected(int errorType, String errorMsg);

	/**
	 * data is the worker's reused 4096-byte buffer: only the first len bytes are valid, and the
	 * next read overwrites them.
	 */
	protected abstract void onDataReceived(byte[] data, int len);

	protected abstract void registerWorkerThread();
}

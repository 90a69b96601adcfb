/*
 * One thread per connection: it opens a TLS socket through NetworkUtil or a plain socket with a
 * 30000 ms connect timeout, tells its SocketCallbacks owner, then reads until end of stream or
 * error. write and close run on other threads and share the volatile socket and closed flag with
 * run.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;

/**
 * 连接线程：建立（TLS）连接，然后循环读数据交给所属连接
 */
public final class SocketWorker extends Thread {
	private final SocketCallbacks owner;
	private volatile Socket socket;
	private volatile boolean closed;

	public SocketWorker(SocketCallbacks owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.registerWorkerThread();
		Socket s;
		try {
			if (owner.useSsl) {
				SSLSocket ssl = NetworkUtil.createSslSocket(owner.context, owner.host, owner.port);
				if (ssl == null) {
					throw new IOException("ssl connect failed");
				}
				ssl.startHandshake();
				s = ssl;
			} else {
				s = new Socket();
				s.connect(new InetSocketAddress(owner.host, owner.port), 30000);
			}
		} catch (IOException e) {
			// A failed connect reports errorType 1 and ends the thread without publishing a
			// socket.
			owner.onSocketDisconnected(1, e.toString());
			return;
		}
		socket = s;
		// close() may have run during connect; it sets closed before reading socket, so this check
		// after publishing closes the new socket too, and the read that follows fails and is
		// reported with errorType 1.
		if (closed) {
			close();
		}
		owner.onSocketConnected();
		byte[] buffer = new byte[4096];
		try {
			InputStream in = s.getInputStream();
			int n;
			// One buffer serves every read, so onDataReceived must use or copy its n bytes before
			// returning.
			while ((n = in.read(buffer)) != -1) {
				owner.onDataReceived(buffer, n);
			}
			// read returning -1 is end of stream, reported with errorType 0.
			owner.onSocketDisconnected(0, "closed by peer");
		} catch (IOException e) {
			owner.onSocketDisconnected(1, e.toString());
		}
	}

	void write(byte[] data) throws IOException {
		Socket s = socket;
		// Null until run has connected and published the socket.
		if (s == null) {
			throw new IOException("not connected");
		}
		OutputStream out = s.getOutputStream();
		out.write(data);
		out.flush();
	}

	void close() {
		closed = true;
		Socket s = socket;
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}
}

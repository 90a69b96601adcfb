/*
 * Drives one socket through EDisconnected, EConnecting and EConnected. connect starts a
 * SocketWorker, onSocketConnected promotes the state and calls the subclass hook onConnected, and
 * disconnect drops back while closing the socket. The callers of disconnect, not disconnect
 * itself, report to the manager with a code for the cause: 1 for an abort, 2 for a clean close, 3
 * for a failed connect, 4 for a socket or write error and 7 for a protocol or processing error.
 * The default onDataReceived parses plain messages and writes each filter answer back with a 3000
 * ms timeout.
 */
package unnamed;

import android.content.Context;

import com.cmcc.aoe.util.Log;
import com.synolor.gegw.aoi.parser.ByteBufferedMessageParser;
import com.synolor.gegw.aoi.protocol.AoiMessage;
import com.synolor.gegw.aoi.protocol.ResultCode;

/**
 * Base socket connection. Every transition of state goes through these methods, all synchronized on
 * the one lock of the connection, and each path notifies the manager at most once per disconnect.
 */
public abstract class AoiSocketConnection extends SocketCallbacks
{
  /**
   * Changed only while holding lock; starts out disconnected.
   */
  protected ConnectionState state = ConnectionState.EDisconnected;
  protected final Object lock = new Object();
  /**
   * Replaced on every successful connect, so no partial message survives a reconnect.
   */
  protected ByteBufferedMessageParser parser = null;
  public MessageHandler messageFilter;
  protected ConnectionEvents manager;

  protected AoiSocketConnection(ConnectionEvents events, Context context)
  {
    this.manager = events;
    this.context = context;
  }

  protected final void onSocketConnected()
  {
    synchronized (this.lock)
    {
      Log.showTestInfo("AoiConnectionBase", "SocketConnected");
      // If abortConnection or close has already moved the state away from EConnecting, the new
      // socket is closed at once instead of being used.
      if (this.state == ConnectionState.EConnecting)
      {
        this.parser = new ByteBufferedMessageParser();
        // The state is set before notifying and calling onConnected, so sends made from there pass
        // the EConnected check.
        this.state = ConnectionState.EConnected;
        this.manager.notifySocketConnected();
        onConnected();
      }
      else
      {
        disconnect();
      }
    }
  }

  public final void onSocketDisconnected(int errorType, String errorMsg)
  {
    synchronized (this.lock)
    {
      if (this.state == ConnectionState.EConnecting)
      {
        Log.showTestInfo("AoiConnectionBase", "Problem connecting: " + errorMsg);
        disconnect();
        this.manager.notifySocketDisconnected(3);
      }
      else if (this.state == ConnectionState.EConnected)
      {
        disconnect();
        // An errorType of 0 is a normal close and reports code 2; any other value is reported as a
        // socket error with code 4.
        if (errorType == 0)
          this.manager.notifySocketDisconnected(2);
        else
        {
          Log.showTestInfo("AoiConnectionBase", "Socket exception: " + errorMsg);
          this.manager.notifySocketDisconnected(4);
        }
      }
      else
      {
        // Already disconnected: the state is recorded again but the manager is not notified, so a
        // socket close that follows disconnect reports nothing more.
        this.state = ConnectionState.EDisconnected;
      }
    }
  }

  protected abstract void onConnected();

  /**
   * Returns true only when a connect was started from EDisconnected; in any other state nothing
   * happens and false is returned.
   */
  protected final boolean connect(String host, int port, boolean isSSL)
  {
    synchronized (this.lock)
    {
      boolean started = false;
      if (this.state == ConnectionState.EDisconnected)
      {
        AppServices.instance.handleEvent(SocketEvent.AOE_SOCK_CONNETING);
        this.state = ConnectionState.EConnecting;
        boolean wapMode = false;
        // wapMode is set only for a WAP APN while Wi-Fi is not connected, and here it is used only
        // in the log line.
        if (PushHelper.isWapApn(this.context))
        {
          boolean onWifi = NetworkUtil.isWifiConnected(this.context);
          if (!onWifi)
             wapMode = true;
        }
        // The target and the new worker are set under the object's own monitor before the worker
        // starts.
        synchronized (this)
        {
          Log.showTestInfo("SocketWorker", "SocketWorker connecting to: " + host + ":" + port + " - SSL:" + isSSL + " - CMWAP:" + wapMode);
          this.port = port;
          this.host = host;
          this.useSsl = isSSL;
          this.worker = new SocketWorker(this);
          this.worker.start();
        }
        started = true;
      }
      return started;
    }
  }

  /**
   * Sets the state first, so onDisconnected and any code running afterwards see EDisconnected; the
   * manager is not notified here.
   */
  protected final void disconnect()
  {
    synchronized (this.lock)
    {
      this.state = ConnectionState.EDisconnected;
      onDisconnected();
      super.closeSocket();
    }
  }

  protected abstract void onDisconnected();

  /**
   * Reports code 1 only when a connection was open or being opened; otherwise nothing happens.
   */
  public void abortConnection()
  {
    synchronized (this.lock)
    {
      if ((this.state == ConnectionState.EConnected) || (this.state == ConnectionState.EConnecting))
      {
        disconnect();
        this.manager.notifySocketDisconnected(1);
      }
    }
  }

  protected void onDataReceived(byte[] message, int len)
  {
    synchronized (this.lock)
    {
      byte[] msgBuff = new byte[len];
      System.arraycopy(message, 0, msgBuff, 0, len);
      try
      {
        this.parser.append(msgBuff);
        AoiMessage msg;
        while ((msg = this.parser.nextMessage()) != null)
        {
          Log.showTestInfo("", new String(msg.toBytes()));
          AoiMessage response = this.messageFilter.handle(msg);
          if (response != null)
            writeMessage(response, 3000);
        }
      }
      catch (AoiStatusException e)
      {
        Log.showTestInfo("AoiConnectionBase", "processPackage EXCEPTION " + e.getMessage());
        if (this.state == ConnectionState.EConnected)
        {
          disconnect();
          this.manager.notifySocketDisconnected(7);
        }
      }
      catch (AoiException e)
      {
        Log.showTestInfo("AoiConnectionBase", "write response EXCEPTION " + e.getMessage());
        if (this.state == ConnectionState.EConnected)
        {
          disconnect();
          this.manager.notifySocketDisconnected(4);
        }
      }
      catch (Exception e)
      {
        Log.showTestInfo("AoiConnectionBase", "general data process EXCEPTION " + e.getMessage());
        if (this.state == ConnectionState.EConnected)
        {
          disconnect();
          this.manager.notifySocketDisconnected(7);
        }
      }
    }
  }

  /**
   * Writes the message unencoded with the given timeout. If the write fails, the connection is
   * closed, the manager is told code 4 and AoiException 418 is thrown.
   */
  public final void writeMessage(AoiMessage message, int timeout)
    throws AoiException
  {
    synchronized (this.lock)
    {
      if (this.state != ConnectionState.EConnected)
        throw new AoiException(ResultCode._418);
      Log.showTestInfo("AoiConnectionBase", " write start... ");
      Log.showTestInfo("", new String(message.toBytes()));
      try
      {
        writeBytes(message.toBytes(), timeout);
      }
      catch (Exception e)
      {
        disconnect();
        this.manager.notifySocketDisconnected(4);
        throw new AoiException(ResultCode._418);
      }
      Log.showTestInfo("AoiConnectionBase", "write end");
    }
  }

  /**
   * Closes without notifying the manager, unlike abortConnection.
   */
  public final void close()
  {
    disconnect();
  }

  public final Context getContext()
  {
    return this.context;
  }
}

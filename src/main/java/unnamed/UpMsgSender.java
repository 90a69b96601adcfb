/*
 * Worker thread that drains AppServices.sendQueue through the gateway connection, moving each sent
 * message into waitingQueue. It sends only while waitingQueue has room. Expired entries are
 * dropped, and so are reg REGs already covered by a stored reg task or a saved token. Between
 * passes it blocks in waitForMessage; requestStop ends the loop at the next check of running, and
 * an interrupt during the wait ends the thread.
 */
package unnamed;

import com.cmcc.aoe.util.Log;
import com.synolor.gegw.aoi.protocol.AoiMessage;
import com.synolor.gegw.aoi.protocol.ContentEncoding;
import com.synolor.gegw.aoi.protocol.LOG;
import com.synolor.gegw.aoi.protocol.POST;
import com.synolor.gegw.aoi.protocol.REG;

import java.util.Iterator;
import java.util.List;

public final class UpMsgSender extends Thread
{
  private AoiGwConnection gwConnection;
  /**
   * Volatile, so the loop sees a requestStop made from another thread.
   */
  private volatile boolean running = true;

  public UpMsgSender(AoiGwConnection aoiGwConn)
  {
    this.gwConnection = aoiGwConn;
  }

  public final void requestStop()
  {
    this.running = false;
  }

  public final void run()
  {
    WatchDog.addThread(this, ThreadType.EAoeUpMsgSender);
    while (this.running)
    {
      // nothing is sent while the queue of messages awaiting an answer is full
      boolean hasRoom = !AppServices.waitingQueue.isFull();
      PendingMessage pendingMsg;
      do
      {
        if (!hasRoom)
          break;
        pendingMsg = AppServices.sendQueue.peek();
        if (pendingMsg == null)
          break;
        AoiMessage msg = pendingMsg.message;
        // expired messages are removed without being sent
        if (pendingMsg.deadline.compareTo(String.valueOf(System.currentTimeMillis())) > 0)
        {
          try
          {
            boolean send;
            if ((msg instanceof POST))
            {
              POST post = (POST)msg;
              // POST content is always sent with identity encoding.
              post.setContentEncoding(ContentEncoding.identity);
              send = true;
            }
            else
            {
              if ((msg instanceof REG))
              {
                // A reg REG is sent only when no reg task is stored and the app has no saved
                // non-empty token; otherwise it is removed unsent. Any other REG is always sent.
                if ("reg".equals(pendingMsg.payload.getType()))
                {
                  List<AoeTask> list = DatabaseHelper.getInstance(this.gwConnection.getContext()).getTasks();
                  boolean regNeeded = true;
                  if (list.size() > 0)
                  {
                    Iterator<AoeTask> it = list.iterator();
                    while (it.hasNext())
                    {
                      AoeTask task = it.next();
                      if ("reg".equals(task.getType()))
                      {
                        regNeeded = false;
                        break;
                      }
                    }
                  }
                  if (regNeeded)
                  {
                    AppInfo appInfo = PushHelper.getAppStore(this.gwConnection.getContext()).getAppInfo(pendingMsg.payload.getAppId());
                    if ((appInfo != null) && (appInfo.getToken() != null) && (!appInfo.getToken().equals("")))
                      regNeeded = false;
                  }
                  send = regNeeded;
                }
                else {
                  send = true;
                }
              }
              else
              {
                if ((msg instanceof LOG))
                {
                  send = true;
                }
                else{
              	  send = true;
                }
              }
            }
            // parked before the send, so an answer that comes back at once finds it
            if (send)
            {
              AppServices.waitingQueue.add(pendingMsg);
              hasRoom = !AppServices.waitingQueue.isFull();
              this.gwConnection.sendEncoded(msg);
              // After a successful send, the deadline restarts from PushHelper.nextTimeout.
              pendingMsg.deadline = PushHelper.nextTimeout();
            }
          }
          catch (AoiException e)
          {
            // On a failed send, the message leaves waitingQueue again and the loop breaks before
            // removeFirst, so it stays at the head of sendQueue for the next pass.
            AppServices.waitingQueue.remove(msg.getSeq());
            Log.e("AoeUpMsgSender", e.getMessage());
            break;
          }
        }
        // Reached for sent, skipped and expired messages alike.
        AppServices.sendQueue.removeFirst();
      }
      while (true);
      try
      {
        // Blocks until a message is queued; an interrupt here ends the thread.
        AppServices.sendQueue.waitForMessage();
      }
      catch (InterruptedException e)
      {
        e.printStackTrace();
        return;
      }
    }
  }
}

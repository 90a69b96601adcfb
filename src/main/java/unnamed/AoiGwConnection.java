/*
 * Runs the gateway session on top of the base socket connection, adding a passkey-based encoding
 * layer in both directions plus registration and heartbeat alarms. Once the socket is up,
 * onConnected creates a fresh frame decoder, stores a pending "reg" task, sends a REG that lists
 * every known app id, and arms a repeating alarm that keeps firing until cancelUnRegister stops
 * it. Incoming bytes pass through the decoder, passkey decoding, the message parser and
 * messageFilter in that order. Each answer goes back through sendEncoded, which holds wake and
 * Wi-Fi locks around the write. Every non-BYE message re-arms the heartbeat alarm, and all sends
 * and receives run under the lock inherited from the base class.
 */
package unnamed;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.os.SystemClock;

import com.cmcc.aoe.ds.AoiPushSetting;
import com.cmcc.aoe.util.Log;
import com.synolor.gegw.aoi.parser.CodingBufferedMessageParser;
import com.synolor.gegw.aoi.parser.DecodingBufferedMessageParser;
import com.synolor.gegw.aoi.protocol.AoiMessage;
import com.synolor.gegw.aoi.protocol.MessageType;
import com.synolor.gegw.aoi.protocol.PhoneNumberType;
import com.synolor.gegw.aoi.protocol.REG;
import com.synolor.gegw.aoi.protocol.ResultCode;
import com.synolor.gegw.aoi.protocol.factory.BaseFactory;
import com.synolor.gegw.aoi.protocol.factory.UserAgent;
import com.synolor.gegw.aoi.util.ByteUtil;

import java.util.List;

public final class AoiGwConnection extends AoiSocketConnection
{
  /**
   * Splits the encoded stream into frames. It is created anew in onConnected, so it is null until
   * the first connect, and bytes left over from an earlier session are dropped.
   */
  private DecodingBufferedMessageParser decoder = null;
  /**
   * Decodes incoming frames and encodes outgoing ones. It is read from settings only once, in the
   * constructor, so a later change to the stored passkey needs a new connection object.
   */
  private String passkey = null;
  private AlarmManager heartbeatAlarm = null;
  private PendingIntent heartbeatIntent = null;
  /**
   * Heartbeat period in milliseconds; every scheduleHeartbeat call overwrites it.
   */
  private long heartbeatInterval = 300000L;
  /**
   * Public so other code can arm this alarm; cancelUnHeartbeat cancels it only when both this
   * field and unHeartbeatIntent are set.
   */
  public AlarmManager unHeartbeatAlarm = null;
  public PendingIntent unHeartbeatIntent = null;
  public long unHeartbeatInterval = 10000L;
  private AlarmManager unRegAlarm = null;
  private PendingIntent unRegIntent = null;
  /**
   * Delay and period, in milliseconds, of the registration alarm armed in onConnected.
   */
  private long unRegInterval = 10000L;
  /**
   * Every constructor call sets this, so it refers to the most recently built connection.
   */
  public static AoiGwConnection instance;
  public Context appContext;

  public AoiGwConnection(ConnectionEvents events, Context context)
  {
    super(events, context);
    this.appContext = context;
    this.passkey = AoiPushSetting.readAoiGwPasskey(context);
    // Every parsed incoming message is routed to this processor, and whatever it returns is sent
    // back as the answer.
    this.messageFilter = new LongIpMessageProcessor(this);
    instance = this;
  }

  /**
   * Best-effort send: when the connection is not open, the message is dropped and no error reaches
   * the caller.
   */
  public final void sendIfConnected(AoiMessage message)
  {
    synchronized (this.lock)
    {
      if (this.state == ConnectionState.EConnected)
      {
        // send failures are ignored here
        try
        {
          sendEncoded(message);
        }
        catch (Exception e)
        {
        }
      }
    }
  }

  public final boolean connectWithoutSsl(String address, int port)
  {
    return connect(address, port, false);
  }

  /**
   * Two layers run here. The decoder splits the raw stream into encoded frames, and each frame is
   * decoded with the passkey. The plaintext then goes to the message parser, which may hold a
   * partial message until more frames arrive.
   */
  protected final void onDataReceived(byte[] message, int len)
  {
    synchronized (this.lock)
    {
      // Only the first len bytes of the buffer are valid, so they are copied before the decoder
      // keeps them.
      byte[] received = new byte[len];
      System.arraycopy(message, 0, received, 0, len);
      this.decoder.append(received);
      try
      {
        byte[] decoded;
        while ((decoded = this.decoder.readMessage()) != null)
        {
          // A frame that fails to decode is skipped; the connection stays open.
          if ((decoded = DecodingBufferedMessageParser.decodeMessage(decoded, ByteUtil.toBytes(this.passkey))) == null)
            continue;
          Log.showTestInfo("AoiGwConnection",new String(decoded));
          this.parser.append(decoded);
          AoiMessage msg;
          while ((msg = this.parser.nextMessage()) != null)
          {
            AoiMessage answer = this.messageFilter.handle(msg);
            if (answer != null)
              sendEncoded(answer);
            // Every received message except BYE restarts the heartbeat countdown. If scheduling
            // fails, the heartbeat is cancelled.
            if (msg.getType().getCode() != MessageType.BYE.getCode())
              try
              {
                scheduleHeartbeat();
              }
              catch (Exception e)
              {
                cancelHeartbeat();
              }
          }
        }
      }
      catch (AoiStatusException e)
      {
        // Each handler notifies the manager only while still connected. A failed write inside
        // sendEncoded, for example, has already disconnected and reported code 4 before its
        // AoiException lands here, so it is not reported twice. Code 7 marks a protocol or
        // processing fault and code 4 a transport fault.
        if (this.state == ConnectionState.EConnected)
        {
          disconnect();
          this.manager.notifySocketDisconnected(7);
        }
        Log.e("AoiGwConnection socketReceivedData", "AOIProtocolException");
      }
      catch (AoiException e)
      {
        if (this.state == ConnectionState.EConnected)
        {
          disconnect();
          this.manager.notifySocketDisconnected(4);
        }
        Log.e("AoiGwConnection socketReceivedData", "AOIException");
      }
      catch (Exception e)
      {
        if (this.state == ConnectionState.EConnected)
        {
          disconnect();
          this.manager.notifySocketDisconnected(7);
        }
        Log.e("AoiGwConnection socketReceivedData", "Exception");
      }
    }
  }

  protected final void onConnected()
  {
    // This must exist before any data is read, because onDataReceived appends to it without a null
    // check.
    this.decoder = new DecodingBufferedMessageParser();
    List<AoeVersion> appVersionList = PushDataStore.getInstance(this.appContext).getVersions();
    // With no stored versions, they are loaded and read again; the list may still be empty, which
    // leaves the accepted field empty.
    if (appVersionList.size() == 0)
    {
      PushHelper.loadVersions(this.appContext);
      appVersionList = PushDataStore.getInstance(this.appContext).getVersions();
    }
    REG reg = new REG();
    reg.setSeq(BaseFactory.nextId());
    // The registration id is sent as LID=<lid>, and the IMSI field is filled only when the IMSI is
    // judged a mobile number.
    reg.setRegistrationId("LID=" + AoiPushSetting.readLid(this.appContext));
    String imsi = PushHelper.getImsi(this.appContext);
    if (PushHelper.isMobileNumber(imsi, this.appContext))
    {
      reg.setImsi("IMSI=" + imsi);
      reg.setNumberType(PhoneNumberType.Mobile);
    }
    else
    {
      reg.setNumberType(PhoneNumberType.NoneNumber);
    }
    reg.setUserAgent(UserAgent.parse(MessageBuilder.buildUserAgent(this.appContext)));
    reg.setApn(PushHelper.getApn(this.appContext));
    String accepted = "";
    for (int i = 0; i < appVersionList.size(); i++)
    {
      AoeVersion version = appVersionList.get(i);
      // Builds a comma-terminated list of distinct app ids. The leading comma makes each match
      // whole-word: with accepted "ba," the id "a" is still added, and app ids a, b, a give
      // "a,b,".
      if (("," + accepted).indexOf("," + version.getAppId() + ",") < 0)
      {
        accepted = accepted + version.getAppId() + ",";
      }
    }
    reg.setAccepted(accepted);
    AoeTask task = new AoeTask();
    task.setType("reg");
    task.setTimeout(PushHelper.nextTimeout());
    // Earlier reg tasks are removed, so only one pending registration is stored, with a fresh
    // timeout.
    DatabaseHelper.getInstance(this.appContext).removeTasks("reg");
    DatabaseHelper.getInstance(this.appContext).addTask(task);
    try
    {
      // A failed send is only printed; the stored task stays and the alarm below is still armed.
      sendEncoded(reg);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    Intent intent = new Intent("com.synolor.aoe.prod.wakeupsys.allregtimeout");
    intent.putExtra("com.synolor.aoe.prod.wakeupsys.allregtimeout", "reg");
    // Extras do not count in Intent matching, so the cancel replaces any earlier alarm with this
    // action. The alarm repeats every 10 s.
    this.unRegIntent = PendingIntent.getBroadcast(this.appContext, 0, intent, 0);
    this.unRegAlarm = ((AlarmManager)this.appContext.getSystemService(Context.ALARM_SERVICE));
    this.unRegAlarm.cancel(this.unRegIntent);
    this.unRegAlarm.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + this.unRegInterval, this.unRegInterval, this.unRegIntent);
  }

  /**
   * Encodes the message with the passkey and the stored LID, then writes it with timeout -1. It
   * throws AoiException 418 when not connected. It also throws 418 when the write fails, after
   * disconnecting and notifying the manager with code 4.
   */
  public final void sendEncoded(AoiMessage message)
    throws AoiException
  {
    synchronized (this.lock)
    {
      if (this.state != ConnectionState.EConnected)
        throw new AoiException(ResultCode._418);
      if (NetworkUtil.isWifiConnected(this.appContext))
      {
        // The Wi-Fi and wake locks are shared statics, created lazily on first use; because they
        // are reference counted, each acquire needs its own release.
        if (NetworkUtil.wifiLock == null)
        {
          NetworkUtil.wifiLock = ((WifiManager)this.appContext.getSystemService(Context.WIFI_SERVICE)).createWifiLock(getClass().getCanonicalName());
          NetworkUtil.wifiLock.setReferenceCounted(true);
        }
        try
        {
          Log.i("WifiUtil", "Acquiring wifi lock");
          NetworkUtil.wifiLock.acquire();
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
      if (NetworkUtil.wakeLock == null)
      {
        // PARTIAL_WAKE_LOCK keeps the CPU running while the write completes.
        NetworkUtil.wakeLock = ((PowerManager)this.appContext.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getCanonicalName());
        NetworkUtil.wakeLock.setReferenceCounted(true);
      }
      try
      {
        NetworkUtil.wakeLock.acquire();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      Log.showTestInfo("AoiGwConnection", new String(message.toBytes()));
      // Encoding uses the same passkey that onDataReceived uses for decoding, together with the
      // stored LID.
      byte[] msgBuffer = CodingBufferedMessageParser.encodeMessage(message.toBytes(), ByteUtil.toBytes(this.passkey), AoiPushSetting.readLid(this.appContext));
      try
      {
        writeBytes(msgBuffer, -1);
      }
      catch (Exception e)
      {
        // The locks are released before disconnecting, so a failed write does not leave the device
        // awake or Wi-Fi held.
        NetworkUtil.releaseWifiLock();
        NetworkUtil.releaseWakeLock();
        disconnect();
        this.manager.notifySocketDisconnected(4);
        throw new AoiException(ResultCode._418);
      }
      NetworkUtil.releaseWifiLock();
      NetworkUtil.releaseWakeLock();
    }
  }

  protected final void onDisconnected()
  {
    synchronized (this.lock)
    {
    }
  }

  /**
   * Registers the calling thread with WatchDog under the gateway-connection thread type.
   */
  protected final void registerWorkerThread()
  {
    WatchDog.addThread(Thread.currentThread(), ThreadType.EAoiGwConnection);
  }

  /**
   * Arms a repeating wake-up broadcast slightly shorter than the stored heartbeat. The setting is
   * in seconds: 240 gives 240000 - 10000 = 230000 ms, and 0 falls back to 300000 - 10000 = 290000
   * ms.
   */
  public final void scheduleHeartbeat()
  {
    this.heartbeatInterval = AoiPushSetting.readHeartBeatTime(this.appContext);
    if (this.heartbeatInterval == 0L)
      this.heartbeatInterval = 300000L;
    else
      this.heartbeatInterval *= 1000L;
    this.heartbeatInterval -= 10000L;
    Intent intent = new Intent("com.synolor.aoe.prod.wakeupsys");
    intent.putExtra("com.synolor.aoe.prod.wakeupsys", "" + PushHelper.getWakeupTag(this.appContext));
    this.heartbeatIntent = PendingIntent.getBroadcast(this.appContext, 0, intent, 0);
    this.heartbeatAlarm = ((AlarmManager)this.appContext.getSystemService(Context.ALARM_SERVICE));
    // Cancelling first replaces any earlier heartbeat alarm for the same broadcast. Repeated calls
    // from onDataReceived therefore push the next beat back instead of stacking alarms.
    this.heartbeatAlarm.cancel(this.heartbeatIntent);
    this.heartbeatAlarm.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + this.heartbeatInterval, this.heartbeatInterval, this.heartbeatIntent);
  }

  public final void cancelHeartbeat()
  {
    // Does nothing until scheduleHeartbeat has run at least once.
    if ((this.heartbeatAlarm != null) && (this.heartbeatIntent != null))
      this.heartbeatAlarm.cancel(this.heartbeatIntent);
  }

  public final void cancelUnHeartbeat()
  {
    if ((this.unHeartbeatAlarm != null) && (this.unHeartbeatIntent != null))
    {
      this.unHeartbeatAlarm.cancel(this.unHeartbeatIntent);
      Log.d("AoiGwConnection", "cancle unHeartRegister");
    }
  }

  /**
   * Stops the registration alarm armed by onConnected; this is a no-op before the first connect.
   */
  public final void cancelUnRegister()
  {
    if ((this.unRegAlarm != null) && (this.unRegIntent != null))
    {
      this.unRegAlarm.cancel(this.unRegIntent);
      Log.d("AoiGwConnection", "cancle unRegRegister");
    }
  }
}

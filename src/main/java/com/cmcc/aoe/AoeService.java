/*
 * Runs the push client as a bound service. App requests come in through the Messenger returned by
 * onBind, through onStart intents and through submitTask, and handleTask turns them into
 * PendingMessage entries on AppServices.sendQueue. The service also owns four workers: a DNS
 * lookup client, a passkey client on the gateway's SSL port, the plain gateway connection, and an
 * UpMsgSender built on that connection. Each start method closes the previous instance before it
 * builds a new one. Watchdog callbacks restart the sender, reschedule heartbeats, or tear
 * everything down and rebuild state through resetState.
 */
package com.cmcc.aoe;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.format.Time;

import com.cmcc.aoe.business.BusinessReceiver;
import com.cmcc.aoe.ds.AoiPushSetting;
import com.cmcc.aoe.receiver.WakeUpSysReceiver;
import com.cmcc.aoe.util.Log;

import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import unnamed.AppInfo;
import unnamed.AoeTask;
import unnamed.AoiGwConnection;
import unnamed.BusinessType;
import unnamed.ConnectionEvents;
import unnamed.DataMessage;
import unnamed.DatabaseHelper;
import unnamed.DeviceInfo;
import unnamed.DnsPusher;
import unnamed.GatewayInfo;
import unnamed.MessageBuilder;
import unnamed.MessengerHandler;
import unnamed.PasskeyHost;
import unnamed.PendingMessage;
import unnamed.PrimaryTask;
import unnamed.PushHelper;
import unnamed.SecondaryTask;
import unnamed.EnvType;
import unnamed.AppServices;
import unnamed.NetworkChangeHandler;
import unnamed.NetworkUtil;
import unnamed.ServiceReceiver;
import unnamed.SocketEvent;
import unnamed.StartTask;
import unnamed.StateManager;
import unnamed.StatusMachineChecker;
import unnamed.TaskStore;
import unnamed.UpMsgSender;
import unnamed.WatchDogListener;

public class AoeService extends Service implements WatchDogListener {
    /**
     * When this or forceSend is true, handleTask enqueues tasks without checking for stored
     * gateway info or a passkey.
     */
    public static boolean skipGatewayCheck;
    public static int sleepMonth;
    public static int sleepDay;
    public static int sleepHour;
    public static int sleepMinute;
    public static boolean forceSend;
    public static boolean gatewayDropped;
    public static String gatewayDropHour;
    /**
     * These are set once per onCreate: nightHour is 22 or 23, noonHour is 11 or 12, and
     * randomMinute is 0 to 59.
     */
    public static int nightHour;
    public static int noonHour;
    public static int randomMinute;
    /**
     * Shared by all instances; it converts each accepted AoeTask into the message stored in its
     * PendingMessage.
     */
    private static MessageBuilder messageBuilder = new MessageBuilder();
    public static final HashMap<String, Messenger> appMap = new HashMap<>();
    /**
     * Source of task ids "1", "2", … and only changed inside the synchronized handleTask. It
     * restarts from 0 only with a new process, and onDestroy ends the process.
     */
    private static int taskCounter = 0;
    private PrimaryTask primaryTask;
    private SecondaryTask secondaryTask;
    private StatusMachineChecker statusChecker;
    private DnsPusher dnsGetter;
    private PasskeyHost passkeyGetter;
    private AoiGwConnection gatewayConnection;
    private UpMsgSender upSender;
    private Context context;
    /**
     * Set by registerReceivers and cleared by clearReceiversRegistered, which lets other classes
     * tell whether the receivers are currently registered.
     */
    private boolean receiversRegistered;
    public Time time = new Time();
    /**
     * Network-change handler constructed with this service.
     */
    public Handler handler = new NetworkChangeHandler(this);
    /**
     * This is the only receiver kept in a field, so it is the only one onDestroy unregisters.
     */
    private BroadcastReceiver receiver = new ServiceReceiver(this);
    private SimpleDateFormat hourFormat = new SimpleDateFormat("yyyyMMddHH");
    /**
     * onBind returns this Messenger's binder, so client messages reach MessengerHandler.
     */
    private Messenger messenger = new Messenger(new MessengerHandler(this));

    public AoeService() {
        new SimpleDateFormat("yyyyMMddhhmmss");
    }

    /**
     * Static accessors like this one take the service as an argument, so collaborating classes can
     * read or write its private fields.
     */
    public static Context getContext(AoeService service) {
        return service.context;
    }

    // Builds "yyyyMMddHH" from the given time; the month field is used as stored in Time.
    public static String formatHour(Time time) {
        // Values below 10 get a leading zero, so month, day and hour are always two characters
        // each, giving ten characters for a four-digit year.
        String month = time.month < 10 ? "0" + time.month : "" + time.month;
        String day = time.monthDay < 10 ? "0" + time.monthDay : "" + time.monthDay;
        String hour = time.hour < 10 ? "0" + time.hour : "" + time.hour;
        return new StringBuilder(String.valueOf(time.year)).append(month).append(day).append(hour).toString();
    }

    public static void setPrimaryTask(AoeService service, PrimaryTask task) {
        service.primaryTask = task;
    }

    public static void setSecondaryTask(AoeService service, SecondaryTask task) {
        service.secondaryTask = task;
    }

    /**
     * Goes through the synchronized handleTask, so tasks from other threads are serialized with
     * onStart's tasks.
     */
    public static void submitTask(AoeService service, AoeTask task) {
        service.handleTask(task);
    }

    // Always clears the flag, whatever value is passed.
    public static void clearReceiversRegistered(AoeService service, boolean value) {
        service.receiversRegistered = false;
    }

    /**
     * Checks run in a fixed order. A full send queue answers MSG_UP_FULL. A "reg" with a stored
     * token is answered at once. No network answers NO_NETWORK. Otherwise the gateway check may
     * reject a post, and anything that passes gets an id and is queued.
     */
    private synchronized void handleTask(AoeTask task) {
        if (AppServices.sendQueue.isFull()) {
            try {
                PushHelper.sendToApp(context, task.getAppId(), "MSG_UP_FULL", task.getContent(), null);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            if ("reg".equals(task.getType())) {
                // A registration already queued or waiting for this app is dropped silently, with
                // no reply.
                if (AppServices.sendQueue.hasApp(task.getAppId()) || AppServices.waitingQueue.hasApp(task.getAppId())) {
                    return;
                }
                AppInfo appInfo = PushHelper.getAppStore(context).getAppInfo(task.getAppId());
                // A non-null, non-empty token means the app is already registered, so the reply
                // comes from the local store instead of the gateway.
                if (appInfo != null && appInfo.getToken() != null && !appInfo.getToken().equals("")) {
                    try {
                        PushHelper.sendRegResult(context, appInfo.getAppId(), "reg", appInfo.getToken());
                        TaskStore.getInstance(context).removeByAppId(appInfo.getAppId());
                    } catch (RemoteException e) {
                        // If Messenger delivery fails, the token is broadcast instead.
                        // removeByAppId is skipped on this path, so the stored records stay.
                        PushHelper.broadcastToApp(context, appInfo.getAppId(), "reg", appInfo.getToken().getBytes(), null, null, null, null);
                        e.printStackTrace();
                    }
                    List<DataMessage> messages = TaskStore.getInstance(context).getByAppId(task.getAppId());
                    if (messages.size() > 0) {
                        for (DataMessage msg : messages) {
                            // Only "notiResp" records are replayed; other types stay in the store.
                            // extraInfo must parse as an int, otherwise a NumberFormatException
                            // leaves this method.
                            if ("notiResp".equals(msg.getType())) {
                                try {
                                    PushHelper.sendNotiResp(context, appInfo.getAppId(), Integer.parseInt(msg.getExtraInfo()), msg.getExtraInfo2(), "notiResp", msg.getContent(), msg.getMsgId(), msg.getTaskId());
                                    TaskStore.getInstance(context).removeById(msg.getId());
                                } catch (RemoteException e) {
                                    PushHelper.broadcastNotiResp(context, appInfo.getAppId(), "notiResp", msg.getContent(), msg.getExtraInfo2(), msg.getExtraInfo(), msg.getMsgId(), msg.getTaskId());
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    // An already-registered app never reaches the send queue. A "reg" without a
                    // token falls through and is sent like any other task.
                    return;
                }
            }
            if (!PushHelper.isNetworkAvailable(context)) {
                try {
                    PushHelper.sendToApp(context, task.getAppId(), "NO_NETWORK", task.getContent(), null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } else if (!skipGatewayCheck && !forceSend ? !rejectIfNoGateway(task) : true) {
                // A post while the socket is disconnected prompts a registration check, but the
                // post is still queued so it can go out once connected.
                if (AppServices.instance.getState().getSocketState() == SocketEvent.AOE_SOCK_DISCONNECTED && "post".equals(task.getType())) {
                    statusChecker.checkRegistration();
                }
                taskCounter++;
                task.setId(String.valueOf(taskCounter));
                PendingMessage pendingMessage = new PendingMessage();
                pendingMessage.key = task.getId();
                // The task's timeout becomes the queue entry's deadline.
                pendingMessage.deadline = task.getTimeout();
                pendingMessage.payload = task;
                pendingMessage.message = messageBuilder.createMessage(task, context);
                AppServices.sendQueue.add(pendingMessage);
            }
        }
    }

    public static AoiGwConnection getGatewayConnection(AoeService service) {
        return service.gatewayConnection;
    }

    // Reports a failed post and returns true when gateway address or passkey is not known yet.
    private boolean rejectIfNoGateway(AoeTask task) {
        GatewayInfo gatewayInfo = AoiPushSetting.readAoiGwInfo(context);
        String ip = gatewayInfo.ip;
        String port = gatewayInfo.port;
        boolean rejected;
        // && binds tighter than ||, so any non-post passes. A post passes only when ip, port and
        // passkey are all non-null. For example, a post with a stored ip and port but no passkey
        // is rejected.
        if (ip != null && port != null && AoiPushSetting.readAoiGwPasskey(context) != null || !"post".equals(task.getType())) {
            rejected = false;
        } else {
            try {
                PushHelper.sendToApp(context, task.getAppId(), "POSTFAILD", task.getContent(), null);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            rejected = true;
        }
        return rejected;
    }

    public static boolean isReceiversRegistered(AoeService service) {
        return service.receiversRegistered;
    }

    public static StatusMachineChecker getStatusChecker(AoeService service) {
        return service.statusChecker;
    }

    public static SimpleDateFormat getHourFormat(AoeService service) {
        return service.hourFormat;
    }

    /**
     * The flag is set before registering. Three receivers are registered; the wake-up and business
     * receivers are fresh instances that are not kept.
     */
    public static void registerReceivers(AoeService service) {
        service.receiversRegistered = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        filter.addAction("com.synolor.aoe.sms.reconnection");
        filter.addAction("com.synolor.aoe.nocard.sleep.closed");
        filter.addAction("com.synolor.aoe.prod.wakeupsys.timeout");
        filter.addAction("com.synolor.aoe.prod.wakeupsys.allregtimeout");
        filter.addAction("com.synolor.aoe.dns.sleep");
        filter.addAction("com.synolor.aoe.pass.sleep");
        filter.addAction("com.synolor.aoe.sendMessage");
        filter.addAction("android.intent.action.TIME_TICK");
        // Priority applies to the whole filter, so the actions added after this call get it too.
        filter.setPriority(Integer.MAX_VALUE);
        filter.addAction("com.synolor.aoe.package.connect");
        filter.addAction("com.synolor.aoe.user.present.connect");
        service.registerReceiver(service.receiver, filter);
        IntentFilter wakeUpFilter = new IntentFilter();
        wakeUpFilter.addAction("com.synolor.aoe.prod.wakeupsys");
        wakeUpFilter.addAction("com.synolor.aoe.nocard.sleep");
        service.registerReceiver(new WakeUpSysReceiver(), wakeUpFilter);
        IntentFilter businessFilter = new IntentFilter();
        businessFilter.addAction("com.cmcc.aoe.business.report");
        service.registerReceiver(new BusinessReceiver(), businessFilter);
    }

    public static PrimaryTask getPrimaryTask(AoeService service) {
        return service.primaryTask;
    }

    public static SecondaryTask getSecondaryTask(AoeService service) {
        return service.secondaryTask;
    }

    public static void noOp(AoeService service) {}

    private synchronized void cleanUp() {}

    /**
     * Locks the service, then the listener list. Any other path that nests these locks must use
     * the same order to avoid deadlock.
     */
    private synchronized void removeStatusChecker() {
        if (this.statusChecker != null) {
            StateManager stateManager = AppServices.instance;
            StatusMachineChecker checker = this.statusChecker;
            synchronized (stateManager.listeners) {
                stateManager.listeners.remove(checker);
            }
            this.statusChecker = null;
        }
    }

    private synchronized void stopUpSender() {
        if (upSender != null) {
            upSender.requestStop();
        }
    }

    /**
     * The checker is detached first so it stops receiving state events while the tasks are
     * stopped.
     */
    private synchronized void releaseAll() {
        removeStatusChecker();
        cleanUp();
        if (primaryTask != null) {
            primaryTask.stop();
        }
        if (secondaryTask != null) {
            secondaryTask.stop();
        }
    }

    /**
     * Under the stateHolder lock, the dispatcher is restarted, the queues are reset, the state is
     * set to not-run, and pending events are cleared. A fresh checker then replaces the old one,
     * so the listener list holds one checker. The RUNNED event is posted only after that checker
     * is added.
     */
    public final void resetState() {
        StateManager stateManager = AppServices.instance;
        synchronized (stateManager.stateHolder) {
            stateManager.restartDispatcher();
            stateManager.resetQueues();
            stateManager.stateHolder.setState(BusinessType.AOE_SERVICE_NOT_RUNNED);
            synchronized (stateManager.pendingEvents) {
                stateManager.pendingEvents.clear();
            }
        }
        removeStatusChecker();
        this.statusChecker = new StatusMachineChecker(context, this);
        StatusMachineChecker checker = this.statusChecker;
        synchronized (stateManager.listeners) {
            stateManager.listeners.add(checker);
        }
        AppServices.instance.updateBusiness(BusinessType.AOE_SERVICE_RUNNED);
    }

    public final synchronized void startDnsGetter() {
        closeDnsGetter();
        String host = AoiPushSetting.readDnsIp(context);
        if (host == null) {
            // The environment code comes from NetworkUtil's table, indexed by EnvType.current's
            // ordinal. Any code other than 2 to 5 uses the same default as code 1.
            switch (NetworkUtil.getEnvCodes()[EnvType.current.ordinal()]) {
                case 1:
                    host = "203.0.113.10";
                    break;
                case 2:
                    host = "test.pushservice.example";
                    break;
                case 3:
                    host = "push.pushservice.example";
                    break;
                case 4:
                    host = "dns.pushservice.example";
                    break;
                case 5:
                    host = "192.168.6.187";
                    break;
                default:
                    host = "203.0.113.10";
                    break;
            }
        }
        String portText = AoiPushSetting.readDnsPort(context);
        int port;
        if (portText == null) {
            switch (NetworkUtil.getEnvCodes()[EnvType.current.ordinal()]) {
                case 1:
                    port = DeviceInfo.sDnsPortDebug;
                    break;
                case 2:
                    port = DeviceInfo.sDnsPortTest;
                    break;
                case 3:
                    port = DeviceInfo.sDnsPortProduction;
                    break;
                case 4:
                    port = DeviceInfo.sDnsPortClone;
                    break;
                case 5:
                    port = DeviceInfo.sDnsPortDebugResume;
                    break;
                default:
                    port = DeviceInfo.sDnsPortDebug;
                    break;
            }
        } else {
            // A stored port that is not numeric throws NumberFormatException.
            port = Integer.valueOf(portText);
        }
        Log.showTestInfo("AoeService", "DNS IP is:" + host);
        // This logs the stored text, so it shows null when a default port was used.
        Log.showTestInfo("AoeService", "DNS Port is:" + portText);
        dnsGetter = new DnsPusher(new ConnectionEvents(), context);
        dnsGetter.connect(host, port);
    }

    /**
     * Stops the client but keeps the reference, unlike closePasskeyGetter, which nulls its field.
     */
    public final synchronized void stopDnsGetter() {
        if (dnsGetter != null) {
            dnsGetter.stop();
        }
    }

    public final synchronized void closeDnsGetter() {
        if (dnsGetter != null) {
            dnsGetter.close();
        }
    }

    /**
     * Connects to the stored gateway IP on its SSL port. A null or non-numeric sslPort throws
     * NumberFormatException before any connection starts.
     */
    public final synchronized void startPasskeyGetter() {
        closePasskeyGetter();
        GatewayInfo gatewayInfo = AoiPushSetting.readAoiGwInfo(context);
        String ip = gatewayInfo.ip;
        int port = Integer.valueOf(gatewayInfo.sslPort);
        Log.showTestInfo("AoeService", "SSLPort ip is:" + ip);
        Log.showTestInfo("AoeService", "SSLPort port is:" + port);
        passkeyGetter = new PasskeyHost(new ConnectionEvents(), context);
        passkeyGetter.connect(ip, port);
    }

    public final synchronized void closePasskeyGetter() {
        if (passkeyGetter != null) {
            passkeyGetter.close();
            passkeyGetter = null;
            Log.showTestInfo("AoeService", "close pass key getter");
        }
    }

    /**
     * Closes any previous connection, then connects without SSL to the stored gateway IP and port.
     */
    public final synchronized void startGatewayConnection() {
        closeGatewayConnection();
        GatewayInfo gatewayInfo = AoiPushSetting.readAoiGwInfo(context);
        String ip = gatewayInfo.ip;
        int port = Integer.valueOf(gatewayInfo.port);
        try {
            // Resolution here is only for the log. A lookup failure is caught, and the connection
            // is still attempted with the raw ip string.
            Log.w("AoeService", "start Thread LongIPPush the InetAddress ip is:" + InetAddress.getByName(ip));
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.w("AoeService", "start Thread LongIPPush the ip is:" + ip);
        Log.w("AoeService", "start Thread LongIPPush the port is:" + port);
        gatewayConnection = new AoiGwConnection(new ConnectionEvents(), context);
        gatewayConnection.connectWithoutSsl(ip, port);
    }

    public final synchronized void closeGatewayConnection() {
        if (gatewayConnection != null) {
            gatewayConnection.close();
        }
    }

    /**
     * The sender wraps whatever gatewayConnection holds now. Calling this before
     * startGatewayConnection hands it an old or null connection.
     */
    public final synchronized void startUpSender() {
        stopUpSender();
        upSender = new UpMsgSender(gatewayConnection);
        upSender.start();
    }

    /**
     * The watchdog reports a stalled sender; a new sender replaces the old one on the current
     * connection.
     */
    @Override
    public final void onSenderStalled() {
        startUpSender();
    }

    @Override
    public final void onHeartbeatStalled() {
        if (gatewayConnection != null) {
            gatewayConnection.scheduleHeartbeat();
        }
    }

    /**
     * Full teardown. All state listeners are removed, not just the checker, and every worker is
     * closed and nulled. resetState rebuilds the state and registers a new checker. The current
     * network availability is then reported so the state machine can start again.
     */
    @Override
    public final void onWatchdogError() {
        StateManager stateManager = AppServices.instance;
        synchronized (stateManager.listeners) {
            stateManager.listeners.clear();
        }
        if (statusChecker != null) {
            statusChecker = null;
        }
        if (dnsGetter != null) {
            dnsGetter.close();
            dnsGetter = null;
        }
        if (passkeyGetter != null) {
            passkeyGetter.close();
            passkeyGetter = null;
        }
        if (gatewayConnection != null) {
            gatewayConnection.close();
            gatewayConnection = null;
        }
        if (upSender != null) {
            upSender.requestStop();
            upSender = null;
        }
        resetState();
        if (PushHelper.isNetworkAvailable(context)) {
            AppServices.instance.updateBusiness(BusinessType.NETWORK_AVAILABLE);
        } else {
            AppServices.instance.updateBusiness(BusinessType.NETWORK_NOT_AVAILABLE);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Random random = new Random();
        // nextInt(2) yields 0 or 1, so the hours fall in 22–23 and 11–12.
        nightHour = random.nextInt(2) + 22;
        noonHour = random.nextInt(2) + 11;
        randomMinute = random.nextInt(60);
        // context must be set before DatabaseHelper.init and before other classes read it through
        // getContext.
        context = this;
        DatabaseHelper.init(context);
        // Every creation wipes the tasks table before TaskStore is initialised, so no tasks
        // survive a restart.
        DatabaseHelper.instance.getWritableDatabase().delete("tasks", null, null);
        TaskStore.getInstance(context).init();
        new StartTask(this).execute(new String[0]);
        Log.showTestInfo("AoeService", "AoeService on create");
    }

    /**
     * The process is killed at the end. Any exception before that is swallowed and skips the
     * remaining steps, including the kill.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Saved first because releaseAll nulls statusChecker, and the alarms are cancelled
            // through this reference afterwards.
            StatusMachineChecker checker = statusChecker;
            releaseAll();
            if (receiver != null) {
                // receiver is never null, so this always runs. If registerReceivers was never
                // called, unregisterReceiver throws and the rest of the block is skipped.
                unregisterReceiver(receiver);
            }
            if (gatewayConnection != null) {
                gatewayConnection.cancelHeartbeat();
                gatewayConnection.cancelUnHeartbeat();
                gatewayConnection.cancelUnRegister();
            }
            if (checker != null) {
                checker.cancelAlarms();
            }
            android.os.Process.killProcess(android.os.Process.myPid());
        } catch (Exception e) {}
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    /**
     * Only intents with a "flag" extra produce a task. "packageAdd" becomes a "reg" task, and any
     * other flag value becomes "uninstallApp". The timeout comes from PushHelper.nextTimeout.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        if (intent != null) {
            String flag = intent.getStringExtra("flag");
            if (flag != null) {
                String type = "packageAdd".equals(flag) ? "reg" : "uninstallApp";
                String appId = intent.getStringExtra("appId");
                String packageName = intent.getStringExtra("packageName");
                String timeout = PushHelper.nextTimeout();
                AoeTask task = new AoeTask();
                task.setAppId(appId);
                task.setType(type);
                task.setPkgName(packageName);
                task.setTimeout(timeout);
                handleTask(task);
            }
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }
}

/*
 * Drives push registration as a state machine through onStatusChanged: DNS registration, then
 * passkey negotiation, then gateway registration, then an open data connection. Each business
 * state either calls an AoeService start or close method or posts the next state through
 * AppServices.instance.updateBusiness. Per-phase counters allow three timeouts; DNS also gives up
 * at six DnsPusher failures. When a phase gives up, its service is closed and a repeating
 * five-minute wake-up alarm is set, which the cancel methods remove. checkRegistration runs on
 * NETWORK_AVAILABLE. It clears stale data when the SIM or AOP version changes and then chooses the
 * phase to resume from the settings that are stored.
 */
package unnamed;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.text.format.Time;

import com.cmcc.aoe.AoeService;
import com.cmcc.aoe.ds.AoiPushSetting;
import com.cmcc.aoe.util.Log;

import java.sql.Timestamp;

public final class StatusMachineChecker implements StateListener
{
    private Context context;
    private AoeService service;
    /**
     * Each phase counter is set to 1 when its phase starts and rises on every timeout, so it
     * passes 3 on the third timeout and the phase then gives up.
     */
    private int dnsRetryCount = 0;
    private int passkeyRetryCount = 0;
    private int regRetryCount = 0;
    private int gwRetryCount = 0;
    /**
     * DNS注册失败后重新发起注册时置位，下一次AOI_DNS_REGING时暂停DNS服务
     */
    private boolean dnsRegRetryPending = false;
    /**
     * dns查询间隔的AlarmManager
     */
    private AlarmManager dnsAlarmManager = null;
    private PendingIntent dnsAlarmIntent = null;
    /**
     * 密钥协商间隔的AlarmManager
     */
    private AlarmManager passAlarmManager = null;   
    private PendingIntent passAlarmIntent = null;
    
    /**
     * GW注册间隔的AlarmManager
     */
    private boolean noCardPending = false;   
    private AlarmManager noCardAlarmManager = null;    
    private PendingIntent noCardAlarmIntent = null;
    
    public StatusMachineChecker(final Context context, final AoeService service)
    {
        this.context = context;
        this.service = service;
    }

    /**
     * Wipes stored apps, tasks, gateway and DNS settings and sets the AOP version to null, which
     * is why checkRegistration writes "1.0" again afterwards.
     */
    private void clearRegistration()
    {
        PushHelper.getAppStore(this.context).clear();
        TaskStore.getInstance(this.context).clear();
        AoiPushSetting.delete(this.context);
        AoiPushSetting.deleteDNS(this.context);
        AoiPushSetting.updateAOPVersion(null, this.context);
    }

    /**
     * Used when DNS registration gives up; the broadcast carries the configured sleep time as a
     * string and fires first 300000 ms (five minutes) from now, then every five minutes, waking
     * the device.
     */
    private void scheduleDnsSleepAlarm()
    {
		Log.showTestInfo("StatusMachineChecker", "register dns>>>>>>>>>>>>>>>>>>>>>>>>>>sleep Time");
		final Intent intent = new Intent("com.synolor.aoe.dns.sleep");
		intent.putExtra("com.synolor.aoe.dns.sleep","" + PushHelper.getSleepTime(this.context));
		dnsAlarmIntent = PendingIntent.getBroadcast(this.context, 0, intent, 0);		
		dnsAlarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
		// Cancelling the matching PendingIntent first replaces an earlier repeating alarm of this
		// kind instead of adding a second one.
		dnsAlarmManager.cancel(dnsAlarmIntent);
        dnsAlarmManager.setRepeating((AlarmManager.ELAPSED_REALTIME_WAKEUP),
            SystemClock.elapsedRealtime() + 5 * 60 * 1000,
            5 * 60 * 1000,
            dnsAlarmIntent);
    }
    
    /*
     * 停止业务前记录当前时间
     */
    private static void saveSleepTime(){
    	final Time time=new Time();
    	time.setToNow(); //取得系统时间。
    	AoeService.skipGatewayCheck = true;
    	AoeService.sleepMonth = time.month;
    	AoeService.sleepDay = time.monthDay;
    	AoeService.sleepHour = time.hour;
    	AoeService.sleepMinute = time.minute;    	
    }
    
    private void scheduleNoCardSleepAlarm()
    {
    	// Both gateway counters go back to 1 so the round after the sleep gets three fresh
    	// attempts; if scheduling throws, any alarm already set is cancelled.
    	regRetryCount = 1; 
		gwRetryCount = 1;
		try {
			final Intent intent = new Intent("com.synolor.aoe.nocard.sleep");
			intent.putExtra("com.synolor.aoe.nocard.sleep","" + PushHelper.getSleepTime(this.context));

			noCardAlarmIntent = PendingIntent.getBroadcast(this.context, 0, intent, 0);		
			noCardAlarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
			noCardAlarmManager.cancel(noCardAlarmIntent);
			noCardAlarmManager.setRepeating((AlarmManager.ELAPSED_REALTIME_WAKEUP),
				SystemClock.elapsedRealtime() + 5 * 60 * 1000,
				5 * 60 * 1000,
				noCardAlarmIntent);
		} catch (Exception e) {
			cancelNoCardAlarm();
			e.printStackTrace();
		}
    }

    /**
     * Retry gateway registration unless the data connection is already open.
     */
    private void reportGatewayRegState()
    {
        if (BusinessType.AOI_GW_DATA_CONNECTION_OPEN != AppServices.instance.getState().getBusiness())
        {
            // Without a network no connection is tried, and the timeout state is posted again
            // instead.
            if (PushHelper.isNetworkAvailable(this.context))
            {
                AppServices.instance.updateBusiness(BusinessType.AOI_GW_REGING);
            }
            else
            {
                AppServices.instance.updateBusiness(BusinessType.AOI_GW_REG_TIMEOUT);
            }
        }
    }

    /**
     * 检查是否需要发起清除逻辑<br/>
     * 当aoeservice 成功进行注册以后 手机重启 或者手机插入了新卡...
     */
	public final void checkRegistration()
    {
        // The boot flag is cleared before the 30-second wait, so the wait happens once for each
        // time the flag is set; the sleep blocks the calling thread.
        if (AoiPushSetting.readBootComplete(context) > 0)
        {
            AoiPushSetting.updateBootComplete(0, context);
            try
            {
				// 如果是设备重启有可能使你的sim卡未查询到，此处进行了等待sim卡则绪的操作
            	Log.showTestInfo("StatusMachineChecker", "wait for sim ready... 30s");
                Thread.sleep(1000 * 30);
            }
            catch (InterruptedException e)
            {
                // An interruption only cuts the wait short, and the checks below still run.
                e.printStackTrace();
            }
        }

		// 保存的注册设备的IMSI
        final String regImsi = AoiPushSetting.readImsi(this.context); 
        // 当前系统的IMSI
        final String currentImsi = PushHelper.getImsi(this.context); 

        Log.showTestInfo("StatusMachineChecker", "device reg imsi:" + regImsi);
        Log.showTestInfo("StatusMachineChecker", "device current imsi:" + currentImsi);
        
        // A valid current IMSI that differs from the stored one clears the registration, and this
        // includes a null stored IMSI, since equals(null) is false.
        if(PushHelper.isMobileNumber(currentImsi,this.context))
        {
            if(!currentImsi.equals(regImsi))//插入了新卡
            {
                clearRegistration();
				// 注册与当前号码不一致，清除所有的注册信息，重新注册
				Log.showTestInfo("StatusMachineChecker","Delete old reg message currentImsi not equal regImsi");
            }
        }
        else
        {
            // With no usable SIM, the registration is cleared only when an IMSI was stored.
            if (null != regImsi)
            {
				// 当前IMSI无效，清除所有的注册信息
				Log.showTestInfo("StatusMachineChecker", "Delete old reg message regImsi is not null");
                clearRegistration();
            }
        }

        /** 刷新lid */
        if (null == AoiPushSetting.readLid(this.context))
        {
			Log.showTestInfo("StatusMachineChecker", "update lid");
			
			// 以设备号或WiFi信息加当前时间生成lid
			String lid;
			if (null != NetworkUtil.getDeviceId(this.context))
			{
				final String seed = new StringBuilder(String.valueOf(NetworkUtil.getDeviceId(this.context))).append(System.currentTimeMillis()).toString();
				lid = "";
				if (null != seed)
				{
					lid = PushHelper.digest(seed);
				}
			}
			else if (null != (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE))
			{
				final String seed;
				if (null != NetworkUtil.getMacAddress(this.context))
				{
					seed = new StringBuilder(String.valueOf(NetworkUtil.getMacAddress(this.context))).append(new Timestamp(System.currentTimeMillis()).toString()).toString();
				}
				else
				{
					seed = null;
				}
				lid = PushHelper.digest(seed);
			}
			else
			{
				// With no device id and no Wi-Fi service, lid stays null and null is still
				// written.
				lid = null;
			}
            AoiPushSetting.updateLid(
            	lid, 
                this.context);
        }
        //记录AOP协议版本
        if (null == AoiPushSetting.readAOPVersion(this.context))
        {
            AoiPushSetting.updateAOPVersion("1.0", this.context);
        }

        final GatewayInfo aoiGwInfo = AoiPushSetting.readAoiGwInfo(this.context);
        final String gwaddr12 = aoiGwInfo.address1;
        final String gwaddr2 = aoiGwInfo.address2;

        //已保存的AOP版本与当前版本不一致且存在网关地址时，清除注册信息重新注册
        Log.showTestInfo("StatusMachineChecker", "==============My AOP Version is=============1.0");
        // The version was just made non-null, so this branch runs only when a different stored
        // version meets two stored gateway addresses; everything is then wiped and DNS
        // registration restarts with fresh counters.
        if (!("1.0").equals(AoiPushSetting.readAOPVersion(this.context)) && null != gwaddr12 && null != gwaddr2)  
        {
            clearRegistration();
            
            AoiPushSetting.updateAOPVersion("1.0", this.context);
            
        	DnsPusher.failCount = 0;
            this.dnsRetryCount = 1;          
            AppServices.instance.updateBusiness(BusinessType.AOI_DNS_REGING);
            
        }
        else  {
	        // Otherwise the stored data picks the phase: a stored passkey goes straight to gateway
	        // registration, two addresses without a passkey go to passkey negotiation, and
	        // anything else starts at DNS.
	        final String gwPasskey = AoiPushSetting.readAoiGwPasskey(this.context);
	        if (null != gwPasskey) {
	            this.regRetryCount = 1;
	            this.gwRetryCount = 1;
	            AppServices.instance.updateBusiness(BusinessType.AOI_GW_REGING);
	        } else {
	            if (null != gwaddr12 && null != gwaddr2) {
	                this.passkeyRetryCount = 1;
	                AppServices.instance.updateBusiness(BusinessType.AOI_PASSKEY_GETTING);
	            }else {
	                this.dnsRetryCount = 1;
	                AppServices.instance.updateBusiness(BusinessType.AOI_DNS_REGING);
	            }
	        }
        }
    }
    
    @Override
    public final void onStatusChanged(final SessionState state)
    {
        if (state.getMode() == ProxyMode.EBusiness) {
        	//Test output
        	if(state.getBusiness()!=BusinessType.NETWORK_AVAILABLE)
        	Log.showTestInfo("AoeState BusinessState:", ""+state.getBusiness());
        	
            final BusinessType business = state.getBusiness();
            Log.showTestInfo("StatusMachineChecker", "<<<<<<<<<<<<<processBusinessStatus>>>>>>>>>>>>>" + business);
            switch (business)
            {
                case AOI_SMS_WAKEUP:
                	 System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>>AOI_SMS_WAKEUP");
                     break;
                
    			case AOI_DNS_REGING:
    				// The retry flag makes this one pass stop the DNS getter instead of starting
    				// it, and clears itself so a later AOI_DNS_REGING starts the getter again.
    				if (this.dnsRegRetryPending)
                    {
                        this.service.stopDnsGetter();
                        this.dnsRegRetryPending = false;
                    }
                    else
                    {
                        this.service.startDnsGetter();
					}
    				break;
    				
                case AOI_DNS_REG_SUCC:
                	// Success cancels any DNS sleep alarm, resets the DNS counters and starts
                	// passkey negotiation with its counter at 1.
                	cancelDnsAlarm();
                    DnsPusher.failCount = 0;
                    this.dnsRetryCount = 0;
                    this.passkeyRetryCount = 1;
                    AppServices.instance.updateBusiness(BusinessType.AOI_PASSKEY_GETTING);
                    break;

                    
                case AOI_DNS_REG_FAILED:
                	// Once DnsPusher.failCount reaches 6 the DNS phase gives up: its service is
                	// closed, the sleep moment is recorded and the wake-up alarm is set, and a
                	// failure while scheduling cancels that alarm.
                	if(DnsPusher.failCount>=6) {
                		 this.dnsRetryCount = 0;

                         // 退出DNS服务
                         this.service.closeDnsGetter();
                    	 saveSleepTime();
                         try
     					{
     						scheduleDnsSleepAlarm();
     					}
     					catch (Exception e)
     					{
     						cancelDnsAlarm();
     					}
                		break;
                	}
        			// Below that limit, with a network, the retry flag is set before
        			// AOI_DNS_REGING is posted, so that pass stops the getter; without a network
        			// the failure is posted again.
        			if (PushHelper.isNetworkAvailable(this.context))
                    {
                        this.dnsRegRetryPending = true;
                        AppServices.instance.updateBusiness(BusinessType.AOI_DNS_REGING);  	                   			 
                    }
                    else
                    {
                        AppServices.instance.updateBusiness(BusinessType.AOI_DNS_REG_FAILED);
                    }
                    break;
                    
                case AOI_DNS_REG_TIMEOUT:
                	// The counter starts at 1, so timeouts raise it to 2, 3 and then 4; the third
                	// timeout passes 3 and gives up, resetting the DNS fail count and counter
                	// before the sleep.
                	this.dnsRetryCount++;            	
                    if (this.dnsRetryCount > 3) //try 3 times
                    {
                        DnsPusher.failCount = 0;
                        this.dnsRetryCount = 0;

                        this.service.closeDnsGetter();
                        saveSleepTime();
                        try
     					{
     						scheduleDnsSleepAlarm();
     					}
     					catch (Exception e)
     					{
     						cancelDnsAlarm();
     					}
                        
                    }
                    else
                    {  
                    	if (PushHelper.isNetworkAvailable(this.context))
                        {
                    		// Clearing the flag makes the posted AOI_DNS_REGING start the getter
                    		// instead of stopping it.
                    		this.dnsRegRetryPending = false;                    	
                            AppServices.instance.updateBusiness(BusinessType.AOI_DNS_REGING);
                            
                        }
                        else
                        {
                            AppServices.instance.updateBusiness(BusinessType.AOI_DNS_REG_TIMEOUT);
                        }
                    }
                    
                    break;
                case AOI_PASSKEY_GETTING:
                	// forceSend stays false while the SSL service runs and goes back to true when
                	// passkey retries run out.
                	AoeService.forceSend = false;
                	this.service.startPasskeyGetter();
                    break;
                    
                case AOI_PASSKEY_GET_SUCC:
                	// Success cancels any passkey sleep alarm and starts gateway registration with
                	// both gateway counters at 1.
                	cancelPassAlarm();
                    this.passkeyRetryCount = 0;
                    this.regRetryCount = 1; 
                    this.gwRetryCount = 1; 
                    AppServices.instance.updateBusiness(BusinessType.AOI_GW_REGING);
                    break;
                    
                case AOI_PASSKEY_GET_FAILED:

                    // A passkey failure with a network restarts the whole chain from DNS
                    // registration, not just the passkey step.
                    if (PushHelper.isNetworkAvailable(this.context))
                    {
                        AppServices.instance.updateBusiness(BusinessType.AOI_DNS_REGING);
                    }
                    else
                    {
                        AppServices.instance.updateBusiness(BusinessType.AOI_PASSKEY_GET_FAILED);      
                    }

                    break;
                    
                case AOI_PASSKEY_GET_TIMEOUT:                	
	                    // Same three-timeout limit as DNS, with counter 1 reaching 4 on the third
	                    // timeout; giving up closes the passkey getter, sets forceSend back to
	                    // true and replaces any earlier passkey alarm with a repeating five-minute
	                    // wake-up alarm.
	                    this.passkeyRetryCount++;	               
	                    if (this.passkeyRetryCount > 3)// retry 3 times 
	                    {              	   
	                        this.passkeyRetryCount = 0;

	                        this.service.closePasskeyGetter();
	                        AoeService.forceSend = true;
	                        
	                        try
	    					{                       
	    						Log.showTestInfo("StatusMachineChecker", "register pass>>>>>>>>>>>>>>>>>>>>>>>>>>sleep Time");
	    						final Intent intent = new Intent("com.synolor.aoe.pass.sleep");	
	    						intent.putExtra("com.synolor.aoe.pass.sleep","" + PushHelper.getSleepTime(this.context));
	    						passAlarmIntent = PendingIntent.getBroadcast(this.context, 0, intent, 0);
	    						passAlarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
	    						passAlarmManager.cancel(passAlarmIntent);
	    						passAlarmManager.setRepeating((AlarmManager.ELAPSED_REALTIME_WAKEUP),
	    						SystemClock.elapsedRealtime() + 5 * 60 * 1000,
	    						5 * 60 * 1000,
	    						passAlarmIntent);
	    					}
	    					catch (Exception e)
	    					{
	    						cancelPassAlarm();
	    					}
	                    }
	                    else
	                    {
	                        if (PushHelper.isNetworkAvailable(this.context))
	                        {
	                            AppServices.instance.updateBusiness(BusinessType.AOI_PASSKEY_GETTING);
	                        }
	                        else
	                        {
	                            AppServices.instance.updateBusiness(BusinessType.AOI_PASSKEY_GET_TIMEOUT);
	                        }
	                    }
                   
                    break;
                case AOI_GW_REGING:
                    // Start the long link ip service
                	this.service.startGatewayConnection();                	
                    break;

                case AOI_GW_DATA_CONNECTION_OPEN:
	                    // The data connection being open ends registration: any no-card alarm is
	                    // cancelled, the gateway counters go to 0 and the sender starts.
	                    cancelNoCardAlarm();
	                    this.regRetryCount = 0;
	                    this.gwRetryCount = 0;
	                    this.service.startUpSender();
	                    break;

                case AOI_GW_REG_TIMEOUT:
                        // 停止所有与GW与的socket连接
                        AoiGwConnection.instance.disconnect();

                        // A pending no-card flag is used up and charged to gwRetryCount, otherwise
                        // regRetryCount is charged. Either way, counting from 1, the third timeout
                        // closes the gateway connection and schedules the no-card alarm, which
                        // resets both counters to 1; below that, reportGatewayRegState retries.
                        if (this.noCardPending)
                        {
                        	this.noCardPending = false;
    						this.gwRetryCount++;
    						if (this.gwRetryCount > 3)
                            {
                                this.gwRetryCount = 0;
                                this.service.closeGatewayConnection();

            					scheduleNoCardSleepAlarm();
                            }
                            else
                            {
                            	this.reportGatewayRegState();
                            }
                        }
                        else
                        {
                        	this.regRetryCount++;
                            if (this.regRetryCount > 3)
                            {
                                this.regRetryCount = 0;
                                this.service.closeGatewayConnection();
                                
    							scheduleNoCardSleepAlarm();
                            }
                            else
                            {
                            	this.reportGatewayRegState();
                            }
                        	
                        }  
                    break;

                case NETWORK_AVAILABLE:
                    // A network becoming available runs the full registration check again, which
                    // may clear stored data and then picks the phase to start from.
                    this.checkRegistration();
                    break;                  
            }
        }
        
        else if (state.getMode() == ProxyMode.ESocket)
        {
		    // Only disconnects with the four reasons listed below are acted on; every other socket
		    // event or reason is ignored.
		    Log.showTestInfo("AoeState SocketState:",""+state.getSocketState());
		    if(state.getSocketState() == SocketEvent.AOE_SOCK_DISCONNECTED){
		    	Log.showTestInfo("AoeState SocketDisconnectReason:",""+state.getReason());	    	
		    }
            final SocketEvent socketState = state.getSocketState();
            final BusinessType business = state.getBusiness();
            final SocketError reason = state.getReason();
            switch (socketState)
            {
            	case AOE_SOCK_DISCONNECTED:
            		switch (reason)
                    {
                        case AOE_SOCK_UNKNOWN:
                        case AOE_SOCK_TIMEOUT:
                        case AOE_SOCK_IO_EXCEPTION:
                        case AOE_SOCK_MINUS_ONE_EXCEPTION:
							// During an unfinished phase the drop becomes that phase's timeout,
							// and a drop during gateway registration also sets noCardPending so it
							// counts against gwRetryCount; this break leaves the reason switch, so
							// the disconnect below is skipped.
							if (business != BusinessType.AOI_GW_DATA_CONNECTION_OPEN && business != BusinessType.NETWORK_AVAILABLE)
							{
								
								if (business == BusinessType.AOI_GW_REGING)
								{
									// 需要延时尝试重连
                                    this.noCardPending = true;
									AppServices.instance.updateBusiness(BusinessType.AOI_GW_REG_TIMEOUT);
								}
								else if (business == BusinessType.AOI_PASSKEY_GETTING)
	                            {
	                                AppServices.instance.updateBusiness(BusinessType.AOI_PASSKEY_GET_TIMEOUT);
	                            }
								else if (business == BusinessType.AOI_DNS_REGING)
	                            {
	                                AppServices.instance.updateBusiness(BusinessType.AOI_DNS_REG_TIMEOUT);
	                            }
								break;
							}
							else if (!PushHelper.isMobileNumber(PushHelper.getImsi(this.context), this.context))
                            {	
                                // SIM卡 未插入状态
								this.noCardPending = true;
								AppServices.instance.updateBusiness(BusinessType.AOI_GW_REG_TIMEOUT);
								Log.showTestInfo("StatusMachineChecker", "<<<<<<<<<<<no card is must to restart>>>>>>>>>>>>>>");
                            }
                            else
							{
								// With a valid SIM the gateway is closed, the drop and its hour
								// are recorded in AoeService statics, and NETWORK_NOT_AVAILABLE is
								// posted.
								this.service.closeGatewayConnection();
								
								AoeService.gatewayDropped = true;
								final Time time = new Time();
								time.setToNow(); //取得系统时间。
								AoeService.gatewayDropHour = AoeService.formatHour(time);
								
								AppServices.instance.updateBusiness(BusinessType.NETWORK_NOT_AVAILABLE);
							}
							// 断开与GW的连接
							AoiGwConnection.instance.disconnect();
							break;
                       default:
    				}
            		break;
				default:
            		break;
            	}
                
        }  
        
    }

    public final void cancelDnsAlarm()
    {
        // Does nothing until a DNS sleep alarm has been scheduled, because both fields stay null
        // before that.
        if(null!=dnsAlarmManager && null!=dnsAlarmIntent)
        {
        	dnsAlarmManager.cancel(dnsAlarmIntent);
        	Log.showTestInfo("StatusMachineChecker", "pass cancle AlarmManager");
        }
    }

    public final void cancelPassAlarm()
    {
        // Does nothing until a passkey sleep alarm has been scheduled, because both fields stay
        // null before that.
        if(null!=passAlarmManager && null!=passAlarmIntent)
        {
        	passAlarmManager.cancel(passAlarmIntent);
        	Log.showTestInfo("StatusMachineChecker", "cancle pass AlarmManager");
        }
    }
    
    public final void cancelAlarms()
    {
        // Cancels all three sleep alarms, each only if it was scheduled.
        cancelDnsAlarm();
        cancelPassAlarm();
        cancelNoCardAlarm();
    }

    public final void cancelNoCardAlarm()
    {
    	// Does nothing until scheduleNoCardSleepAlarm has set both fields.
    	if(null!=noCardAlarmManager && null!=noCardAlarmIntent)
        {
    		noCardAlarmManager.cancel(noCardAlarmIntent);
        	Log.showTestInfo("StatusMachineChecker", "cancle AlarmManager");
        }
    }
}

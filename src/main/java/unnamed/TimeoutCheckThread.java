/*
 * Waits on its own thread until a registration task's deadline, then posts that task's timeout
 * only if the task is still stored. setTask must be called before start, and the task's getTimeout
 * must hold absolute epoch milliseconds as a decimal string. The row is looked up again by type
 * after the wait, so removing it from DatabaseHelper in the meantime cancels the timeout.
 */
package unnamed;

import android.content.Context;

import com.cmcc.aoe.util.Log;

/**
 * 注册超时检查
 */
public final class TimeoutCheckThread extends Thread
{
    private AoeTask task;
    private Context context;
    private AoiGwConnection connection;

    public TimeoutCheckThread(final Context context)
    {
        this.context = context;
    }

    public final void setTask(final AoeTask task)
    {
        this.task = task;
    }

    @Override
    public final void run()
    {
        long sleep = 0L;
        
        // 计算需要要睡眠的时间
        sleep = Long.parseLong(this.task.getTimeout()) - System.currentTimeMillis();

        Log.w("TimeoutChecker", "CheckThread sleep time is " + sleep + " AoeTask type is:" + this.task.getType());
        if (sleep > 0L)
        {
            try
            {
                Thread.sleep(sleep);
            }
            catch (final InterruptedException e)
            {
                e.printStackTrace();
                // An interruption drops the check without posting any timeout.
                return;
            }

            final AoeTask task = DatabaseHelper.getInstance(this.context).getTask(this.task.getType());
            if (task == null)
            {
                Log.w("TimeoutChecker", "CheckThread no time out AoeTask type is:" + this.task.getType());
                return;
            }
            else
            {
                final String type = task.getType();
                // The row is deleted before any timeout is posted; a type matching none of the
                // four names below is deleted without posting a state.
                DatabaseHelper.getInstance(this.context).deleteTask(type);

                if ("dnsreg".equals(type))
                {
                    AppServices.instance.updateBusiness(BusinessType.AOI_DNS_REG_TIMEOUT);
                    Log.showTestInfo("TimeoutChecker", "AOI_DNS_REGING time out");
                }
                else if ("passkeyreg".equals(type))
                {
                    AppServices.instance.updateBusiness(BusinessType.AOI_PASSKEY_GET_TIMEOUT);
                    Log.showTestInfo("TimeoutChecker", "AOI_PASSKEY_GETTING time out");
                }
                else if ("reg".equals(type))
                {
                    // No gateway timeout is posted once the data connection is already open.
                    if (BusinessType.AOI_GW_DATA_CONNECTION_OPEN != AppServices.instance.getState().getBusiness())
                    {
                        AppServices.instance.updateBusiness(BusinessType.AOI_GW_REG_TIMEOUT);
                    }
                    Log.showTestInfo("TimeoutChecker", "All reg time out");
                }
                else if ("heart".equals(type))
                {
                    // With a valid SIM the heartbeat timeout goes to the gateway connection;
                    // without one, an open data connection is turned into a gateway registration
                    // timeout.
                    if (PushHelper.isMobileNumber(PushHelper.getImsi(this.context),this.context ))
                    {
                        this.connection = AoiGwConnection.instance;
                        if(null!=this.connection)
                        {
                            this.connection.onHeartbeatTimeout();
                        }
                    }
                    else if (BusinessType.AOI_GW_DATA_CONNECTION_OPEN == AppServices.instance.getState().getBusiness())
                   {
                        AppServices.instance.updateBusiness(BusinessType.AOI_GW_REG_TIMEOUT);
                   }
                    Log.showTestInfo("TimeoutChecker", "Heart time out");
                }
            }
        }
        else
        {
            Log.w("TimeoutChecker", "CheckThread sleep time < 0 ");
        }
    }
}

/*
 * Reacts to a network-change message by updating the business state in AppServices. With the
 * network up, it reports availability unless the gateway data connection is already open. With the
 * network down, it stops the heartbeat and ends the gateway connection before reporting the loss.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;

import com.cmcc.aoe.AoeService;
import com.cmcc.aoe.util.Log;

public final class NetworkChangeHandler extends Handler
{
  private AoeService service = null;

  public NetworkChangeHandler(AoeService service)
  {
    this.service = service;
  }

  public final void handleMessage(Message message)
  {
    if (PushHelper.isNetworkAvailable(AoeService.getContext(service)))
    {
      if (AppServices.instance.getState().getBusiness() != BusinessType.AOI_GW_DATA_CONNECTION_OPEN)
      {
        AppServices.instance.updateBusiness(BusinessType.NETWORK_AVAILABLE);
        Log.showTestInfo("AoeService", "network is Yes!");
      }
      else
      {
        Log.showTestInfo("AoeService", "network is Yes!");
      }
    }
    else
    {
      Log.showTestInfo("AoeService", "network is No!");
      if (AoeService.getGatewayConnection(service) != null)
      {
        AoeService.getGatewayConnection(service).cancelHeartbeat();
        // An errorType of -4 is not 0, so a connected gateway reports code 4 to its manager; a
        // connection that is already down only records EDisconnected.
        AoeService.getGatewayConnection(service).onSocketDisconnected(-4, "io exception");
      }
      AppServices.instance.updateBusiness(BusinessType.NETWORK_NOT_AVAILABLE);
    }
    Log.showTestInfo("AoeService", "net is change, sleep is end...");
  }
}

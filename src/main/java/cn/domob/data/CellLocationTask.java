/*
 * Reads the GSM serving cell once per run and passes its cell ID, location area code, network code
 * and country code to the LocationHelper. Other phone types, operator codes under five characters
 * or a missing cell location give no update. Any exception, including a non-numeric operator code,
 * is caught and logged.
 */
package cn.domob.data;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

/*
 * 通过基站获取位置
 */
final class CellLocationTask implements Runnable {
  final LocationHelper helper;
  final Context context;

  CellLocationTask(LocationHelper helper, Context context) {
    this.helper = helper;
    this.context = context;
  }

  @Override
  public final void run() {
    DeviceInfo.class.getSimpleName();
    DeviceInfo.logger.debug();

    try {
      TelephonyManager telephonyManager = (TelephonyManager) context
          .getSystemService(Context.TELEPHONY_SERVICE);
      if (telephonyManager != null) {
        DeviceInfo.class.getSimpleName();
        DeviceInfo.logger.debug();
        DeviceInfo.class.getSimpleName();
        new StringBuilder("Network Operator: ")
            .append(telephonyManager.getNetworkOperator()).toString();
        DeviceInfo.logger.debug();
        // The first three characters are the country code and the next two are the network code,
        // so "46001" gives MCC 460 and MNC 1.
        if (telephonyManager.getNetworkOperator() != null
            && telephonyManager.getNetworkOperator().length() >= 5) {
          switch (telephonyManager.getPhoneType()) {
          case TelephonyManager.PHONE_TYPE_GSM:
            GsmCellLocation gsmLoc = (GsmCellLocation) telephonyManager
                .getCellLocation();
            if (gsmLoc != null) {
              int intCid = gsmLoc.getCid();
              int intLac = gsmLoc.getLac();
              int intMCC = Integer.valueOf(telephonyManager
                  .getNetworkOperator().substring(0, 3));
              int intMNC = Integer.valueOf(telephonyManager
                  .getNetworkOperator().substring(3, 5));
              // The helper takes the network code before the country code.
              helper.updateCellLocation(intCid, intLac, intMNC, intMCC);
            }
            break; // Case gsm.
          default:
            break;
          }
        }
      }
    } catch (Exception e) {
      DeviceInfo.logger.error();
    }
  }
}

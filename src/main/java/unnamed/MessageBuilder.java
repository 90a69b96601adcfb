/*
 * Turns a stored AoeTask into the AOI message to send, choosing the message by the task's type
 * string. It also builds the user-agent string used both here and in the gateway registration. The
 * task id becomes the message sequence number. Types with no branch, including install and
 * uninstall, yield null.
 */
package unnamed;

import android.content.Context;
import android.os.Build;

import com.cmcc.aoe.ds.AoiPushSetting;
import com.synolor.gegw.aoi.protocol.AoiMessage;
import com.synolor.gegw.aoi.protocol.ClientNumber;
import com.synolor.gegw.aoi.protocol.IdentifierType;
import com.synolor.gegw.aoi.protocol.LOG;
import com.synolor.gegw.aoi.protocol.POST;
import com.synolor.gegw.aoi.protocol.PSTA;
import com.synolor.gegw.aoi.protocol.PhoneNumberType;
import com.synolor.gegw.aoi.protocol.REG;
import com.synolor.gegw.aoi.protocol.factory.RegFactory;
import com.synolor.gegw.aoi.protocol.factory.UserAgent;

import java.util.HashMap;
import java.util.List;

public final class MessageBuilder
{
  public static AoiMessage createMessage(AoeTask task, Context context)
  {
    AoiMessage msg = null;
    // Both reg and uninstallApp send a REG; only the sign before the app id in the accepted field
    // differs, for example "+app1" or "-app1".
    if ("reg".equals(task.getType()) || "uninstallApp".equals(task.getType()))
    {
      String gwImsi = AoiPushSetting.readAoiGwInfo(context).imsi;
      REG reg = RegFactory.createRegWithAgent(AoiPushSetting.readLid(context), gwImsi, UserAgent.parse(buildUserAgent(context)));
      msg = reg;
      // Whether the number is mobile is judged on the IMSI stored with the gateway info, while the
      // value sent is the device's current IMSI.
      if ((gwImsi != null) && (PushHelper.isMobileNumber(gwImsi, context)))
      {
        reg.setImsi("IMSI=" + PushHelper.getImsi(context));
        reg.setNumberType(PhoneNumberType.Mobile);
      }
      else
      {
        reg.setNumberType(PhoneNumberType.NoneNumber);
      }
      if ("reg".equals(task.getType()))
        reg.setAccepted("+" + task.getAppId());
      else
        reg.setAccepted("-" + task.getAppId());
      // Integer.parseInt throws NumberFormatException for a non-numeric task id.
      reg.setSeq(Integer.parseInt(task.getId()));
      reg.setApn(PushHelper.getApn(context));
    }
    else if ("post".equals(task.getType()))
    {
      POST post = new POST();
      post.setDestination(new ClientNumber(IdentifierType.APPID, task.getAppId()));
      post.setSource(new ClientNumber(IdentifierType.LID, AoiPushSetting.readLid(context)));
      post.setDstAppId(task.getAppId());
      post.setSeq(Integer.parseInt(task.getId()));
      post.setTransMode(1);
      byte[] buffer = task.getContent();
      // Content and its length are set only for a non-empty buffer; otherwise the POST carries no
      // content.
      if ((buffer != null) && (buffer.length > 0))
      {
        post.setContent(buffer);
        post.setContentLength(buffer.length);
      }

      msg = post;
    }
    else if (("pushOn".equals(task.getType())) || ("pushOff".equals(task.getType())))
    {
      PSTA psta = new PSTA();
      ClientNumber cn = new ClientNumber(IdentifierType.LID, AoiPushSetting.readLid(context));
      HashMap destinations = new HashMap();
      // pushOn maps the app id to true and pushOff maps it to false.
      destinations.put(task.getAppId(), "pushOn".equals(task.getType()) ? Boolean.valueOf(true) : Boolean.valueOf(false));
      psta.setDestinations(destinations);
      psta.setSeq(Integer.parseInt(task.getId()));
      psta.setClientNumber(cn);
      msg = psta;
    }
    else if ((!"install".equals(task.getType())) && (!"uninstall".equals(task.getType())))
    {
      LOG log;
      if ("log".equals(task.getType()))
      {
        log = new LOG();
        log.setContent(task.getContent());
        int contentLength = task.getContent().length;
        // The length is capped at 2048 while the whole content is still set: 3000 bytes give 2048,
        // and 100 bytes give 100.
        if (contentLength >= 2048)
          log.setContentLength(2048);
        else
          log.setContentLength(contentLength);
        log.resetLogType();
        log.setSeq(Integer.parseInt(task.getId()));
        msg = log;
      }
    }
    return msg;
  }

  /**
   * Builds "AOIP=<version>;OS=<os>;DEV=<model>;SCREEN=<width>*<height>;", for example ending in
   * SCREEN=1080*1920;. The version comes from the first stored entry.
   */
  public static String buildUserAgent(Context context)
  {
    int width = context.getResources().getDisplayMetrics().widthPixels;
    int height = context.getResources().getDisplayMetrics().heightPixels;
    StringBuffer sb = new StringBuffer();
    List<AoeVersion> versionList = PushDataStore.getInstance(context).getVersions();
    if (versionList.size() == 0)
    {
      PushHelper.loadVersions(context);
      versionList = PushDataStore.getInstance(context).getVersions();
    }
    if (versionList.size() > 0)
    {
      sb.append(new StringBuilder().append("AOIP=").append(versionList.get(0).getVersion()).append(";").toString());
      sb.append(new StringBuilder().append("OS=").append(DeviceInfo.osVersion).append(";").toString());
      sb.append(new StringBuilder().append("DEV=").append(Build.MODEL).append(";").toString());
      sb.append(new StringBuilder().append("SCREEN=").append(width).append("*").append(height).append(";").toString());
    }
    else
    {
      // When versions are still empty after loading, a fixed AOIP value is used in their place.
      sb.append(new StringBuilder().append("AOIP=").append("0.9.0").append(";").toString());
      sb.append(new StringBuilder().append("OS=").append(DeviceInfo.osVersion).append(";").toString());
      sb.append(new StringBuilder().append("DEV=").append(Build.MODEL).append(";").toString());
      sb.append(new StringBuilder().append("SCREEN=").append(width).append("*").append(height).append(";").toString());
    }
    return sb.toString();
  }
}

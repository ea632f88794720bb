/*
 * Builds a notification of kind ha.g.ah holding device identifiers and sends it through ao, but
 * only while jc.g() is false and either ii.d gives a device id or ac reports true. Its extras map
 * is filled in order: imei_md5, then entries from ac, then space_id.
 */
package com.xiaomi.mipush.sdk;

import android.text.TextUtils;

import com.xiaomi.push.gq;
import com.xiaomi.push.ha;
import com.xiaomi.push.hq;
import com.xiaomi.push.ic;
import com.xiaomi.push.ii;
import com.xiaomi.push.jc;

import java.util.HashMap;

final class DeviceInfoUploadTask
  implements Runnable
{
  @Override
  public void run()
  {
    if ((!jc.g()) && ((ii.d(MiPushClient.sContext) != null) || (com.xiaomi.push.ac.a(MiPushClient.sContext).a())))
    {
      hq notification = new hq();
      notification.b(b.a_5(MiPushClient.sContext).a_6());
      notification.c(ha.g.ah);
      notification.a(com.xiaomi.push.service.ag.a());
      notification.a(new HashMap());
      String deviceId = ii.d(MiPushClient.sContext);
      String imeiMd5 = "";
      // With no device id the value stays empty, so imei_md5 is left out even when a secondary id
      // exists.
      if (!TextUtils.isEmpty(deviceId))
        imeiMd5 = "" + com.xiaomi.push.ar.a(deviceId);
      String secondaryId = ii.f(MiPushClient.sContext);
      // Both identifiers are sent together, comma separated
      if ((!TextUtils.isEmpty(imeiMd5)) && (!TextUtils.isEmpty(secondaryId)))
        imeiMd5 = imeiMd5 + "," + secondaryId;
      if (!TextUtils.isEmpty(imeiMd5))
        notification.k().put("imei_md5", imeiMd5);
      com.xiaomi.push.ac.a(MiPushClient.sContext).a(notification.k());
      int spaceId = ii.a();
      if (spaceId >= 0)
        notification.k().put("space_id", Integer.toString(spaceId));
      ao.a(MiPushClient.sContext).a((ic) notification, gq.i, false, null);
    }
  }
}

/*
 * Implements ds.a by passing each context and data item unchanged to MiTinyDataClient.upload.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;

import com.xiaomi.push.ds;
import com.xiaomi.push.gu;

final class TinyDataUploader
  implements ds.a
{
  public void uploader(Context context, gu dataItem)
  {
    MiTinyDataClient.upload(context, dataItem);
  }
}

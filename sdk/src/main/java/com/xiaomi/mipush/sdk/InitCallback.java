/*
 * Callback built with an id and description that, when run, passes its stored context to ds.b.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;

import com.xiaomi.push.ds;

final class InitCallback extends com.xiaomi.push.service.ad.a
{
  final Context context;

  InitCallback(int id, String description, Context context)
  {
    super(id, description);
    this.context = context;
  }

  protected void onCallback()
  {
    ds.b(this.context);
  }
}

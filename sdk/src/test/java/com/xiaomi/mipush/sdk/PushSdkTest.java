/*
 * Tests three SDK classes in Robolectric. DeviceInfoUploadTask's uploads are read from the sent
 * list: the first test sets MiPushClient.sContext and the static fields jc.skip, ac.available and
 * ii.spaceId before each run, then checks what each run sends. The other two tests check that
 * InitCallback leaves its context in ds.context and that TinyDataUploader hands each item to
 * MiTinyDataClient.uploads.
 */
package com.xiaomi.mipush.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Pair;

import com.xiaomi.push.ac;
import com.xiaomi.push.ds;
import com.xiaomi.push.gu;
import com.xiaomi.push.hq;
import com.xiaomi.push.ic;
import com.xiaomi.push.ii;
import com.xiaomi.push.jc;

import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J61: the three SDK classes, with the SDK's context set the way MiPushClient holds it. */
@RunWith(RobolectricTestRunner.class)
public class PushSdkTest {

    /**
     * MD5 hex digest of "abc", the device id the test gives the telephony shadow.
     */
    private static final String MD5_ABC = "900150983cd24fb0d6963f7d28e17f72";

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void deviceInfoUploadSendsHashedIdsAndSpaceId() {
        MiPushClient.sContext = app;
        // Cleared first so that indexes 0 to 2 below count only this test's uploads.
        List<ic> sent = ao.a(app).sent;
        sent.clear();
        jc.skip = false;
        ac.available = false;
        ii.spaceId = 0;
        new DeviceInfoUploadTask().run();
        // Without a device id the task sends nothing.
        assertTrue(sent.isEmpty());

        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("abc");
        new DeviceInfoUploadTask().run();
        assertEquals(1, sent.size());
        // Device id "abc" with spaceId 0 gives one upload with imei_md5 = MD5_ABC and space_id
        // "0".
        assertEquals(Map.of("imei_md5", MD5_ABC, "space_id", "0"), ((hq) sent.get(0)).k());

        // With Android ID "s2" the hash is followed by ",s2", giving
        // "900150983cd24fb0d6963f7d28e17f72,s2". With spaceId -1 the space_id key is left out.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "s2");
        ii.spaceId = -1;
        new DeviceInfoUploadTask().run();
        assertEquals(Map.of("imei_md5", MD5_ABC + ",s2"), ((hq) sent.get(1)).k());

        jc.skip = true;
        new DeviceInfoUploadTask().run();
        // With jc.skip set nothing is sent, so the count stays at 2.
        assertEquals(2, sent.size());

        jc.skip = false;
        ac.available = true;
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId(null);
        new DeviceInfoUploadTask().run();
        // A null device id with ac.available set still sends, but with an empty map.
        assertEquals(Map.of(), ((hq) sent.get(2)).k());
    }

    @Test
    public void initCallbackHandsItsContextOn() {
        new InitCallback(1, "init", app).onCallback();
        // assertSame requires the very same instance, not an equal context.
        assertSame(app, ds.context);
    }

    @Test
    public void tinyDataUploaderHandsEachItemOnWithTheSameContext() {
        MiTinyDataClient.uploads.clear();
        gu first = new gu();
        gu second = new gu();
        TinyDataUploader uploader = new TinyDataUploader();
        uploader.uploader(app, first);
        uploader.uploader(app, second);
        // Order matters: the list must hold (app, first) and then (app, second). Pair compares its
        // members with equals.
        assertEquals(List.of(Pair.create(app, first), Pair.create(app, second)), MiTinyDataClient.uploads);
    }
}

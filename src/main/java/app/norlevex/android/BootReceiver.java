package app.norlevex.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** بعد إقلاع الجهاز أو تحديث التطبيق: تشغيل الخدمة وإعادة العرض. */
public final class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context c, Intent i) {
        NorlevexService.start(c, "boot");
    }
}

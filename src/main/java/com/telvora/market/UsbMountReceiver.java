/*
 * Receives media-mounted, media-checking and USB-device-attached broadcasts, drops media events
 * whose path points to internal storage, and forwards the rest to MarketActivity.handleUsbInserted
 * with a flag that tells whether a USB device was attached.
 */
package com.telvora.market;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.util.Log;

/**
 * Реагирует на монтирование съёмного тома и подключение USB-устройства
 * и сообщает об этом {@link MarketActivity}.
 */
public class UsbMountReceiver extends BroadcastReceiver {
    private static final String TAG = "CpMarket";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) return;
        final String action = intent.getAction();
        final boolean media =
                Intent.ACTION_MEDIA_MOUNTED.equals(action) || Intent.ACTION_MEDIA_CHECKING.equals(action);
        final boolean usbAttach = UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action);
        if (!media && !usbAttach) return;
        // The path check applies only to media actions; USB attach events are always forwarded.
        if (media && !isRemovableMount(intent)) return;

        Log.i(TAG, "usb volume event " + action);
        // The flag is true only for a USB device attach; mounted and checking events pass false.
        MarketActivity.handleUsbInserted(usbAttach);
    }

    /**
     * true для пути съёмного тома или если путь не указан;
     * false для внутренней памяти (/storage/emulated, self, sdcard0) и прочих путей.
     */
    static boolean isRemovableMount(Intent intent) {
        final Uri data = intent.getData();
        // Missing data or a missing path counts as removable, so such an event is still forwarded.
        if (data == null) return true;
        final String path = data.getPath();
        if (path == null || path.isEmpty()) return true;
        // Internal-storage markers are rejected wherever they appear in the path, so
        // /storage/emulated/0 gives false while /storage/ABCD-1234 gives true.
        final String p = path.toLowerCase();
        if (p.contains("/emulated") || p.contains("/self") || p.contains("sdcard0")) {
            return false;
        }
        return p.startsWith("/storage/")
                || p.startsWith("/mnt/media_rw")
                || p.startsWith("/mnt/usb");
    }
}

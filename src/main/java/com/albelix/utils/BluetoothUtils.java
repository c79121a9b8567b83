// Stand-in: Bluetooth is a device, which is not rebuilt; this reads the adapter the Android way and
// asks the system to turn it on, and does nothing more.
package com.albelix.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.albelix.myfitapplib.App;

public class BluetoothUtils {

    public static boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public static void enableBluetooth() {
        App.instance().startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}

// Stand-in for the UVC camera library's USBMonitor: follows the USB devices that Android's UsbManager
// reports (attach / detach broadcasts, permission answers) and tells the listener; a device with
// permission is opened and handed over as a UsbControlBlock.
package com.gardario.android.anywhere.uvccamera.uvcentity.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class USBMonitor {
    public interface OnDeviceConnectListener {
        void onAttach(UsbDevice device);

        void onDettach(UsbDevice device);

        void onConnect(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew);

        void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock);

        void onCancel(UsbDevice device);
    }

    /** An opened device. */
    public static final class UsbControlBlock {
        private final UsbDevice device;
        private final UsbDeviceConnection connection;

        UsbControlBlock(UsbManager manager, UsbDevice device) {
            this.device = device;
            this.connection = manager.openDevice(device);
        }

        public UsbDevice getDevice() {
            return device;
        }

        void close() {
            if (connection != null) connection.close();
        }
    }

    private final Context context;
    private final UsbManager usbManager;
    private final OnDeviceConnectListener listener;
    private final String permissionAction;
    private final Map<String, UsbControlBlock> opened = new HashMap<>();
    private boolean registered;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device == null) return;
            String action = intent.getAction();
            if (permissionAction.equals(action)) {
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) connect(device);
                else listener.onCancel(device);
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                listener.onAttach(device);
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbControlBlock block;
                synchronized (USBMonitor.this) {
                    block = opened.remove(device.getDeviceName());
                }
                if (block != null) {
                    listener.onDisconnect(device, block);
                    block.close();
                }
                listener.onDettach(device);
            }
        }
    };

    public USBMonitor(Context context, OnDeviceConnectListener listener) {
        this.context = context;
        this.listener = listener;
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        this.permissionAction = context.getPackageName() + ".USB_PERMISSION";
    }

    /** Starts listening, and reports the devices already attached. */
    public void register() {
        IntentFilter filter = new IntentFilter(permissionAction);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        if (Build.VERSION.SDK_INT >= 33) context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else context.registerReceiver(receiver, filter);
        synchronized (this) {
            registered = true;
        }
        for (UsbDevice device : usbManager.getDeviceList().values()) listener.onAttach(device);
    }

    public void unregister() {
        context.unregisterReceiver(receiver);
        synchronized (this) {
            registered = false;
        }
    }

    public synchronized boolean isRegistered() {
        return registered;
    }

    /** Closes the devices still open. */
    public synchronized void destroy() {
        for (UsbControlBlock block : opened.values()) block.close();
        opened.clear();
    }

    public List<UsbDevice> getDeviceList(DeviceFilter filter) {
        List<UsbDevice> devices = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (filter == null || filter.matches(device)) devices.add(device);
        }
        return devices;
    }

    /**
     * With permission the device is connected at once and true is returned; otherwise the user is asked,
     * false is returned, and the answer comes to onConnect or onCancel.
     */
    public boolean requestPermission(UsbDevice device) {
        if (usbManager.hasPermission(device)) {
            connect(device);
            return true;
        }
        Intent intent = new Intent(permissionAction).setPackage(context.getPackageName());
        usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE));
        return false;
    }

    private void connect(UsbDevice device) {
        UsbControlBlock block;
        boolean createNew;
        synchronized (this) {
            block = opened.get(device.getDeviceName());
            createNew = block == null;
            if (createNew) {
                block = new UsbControlBlock(usbManager, device);
                opened.put(device.getDeviceName(), block);
            }
        }
        listener.onConnect(device, block, createNew);
    }
}

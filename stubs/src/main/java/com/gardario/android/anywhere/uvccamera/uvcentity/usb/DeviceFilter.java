// Stand-in for the UVC camera library's DeviceFilter: the <usb-device> entries of an XML resource
// (attributes vendor-id, product-id, class, subclass, protocol; a missing attribute matches anything).
package com.gardario.android.anywhere.uvccamera.uvcentity.usb;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DeviceFilter {
    private final int vendorId;
    private final int productId;
    private final int clazz;
    private final int subclass;
    private final int protocol;

    private DeviceFilter(XmlResourceParser parser) {
        vendorId = attr(parser, "vendor-id");
        productId = attr(parser, "product-id");
        clazz = attr(parser, "class");
        subclass = attr(parser, "subclass");
        protocol = attr(parser, "protocol");
    }

    public static List<DeviceFilter> getDeviceFilters(Context context, int deviceFilterXmlId) {
        List<DeviceFilter> filters = new ArrayList<>();
        try (XmlResourceParser parser = context.getResources().getXml(deviceFilterXmlId)) {
            for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
                if (e == XmlPullParser.START_TAG && "usb-device".equals(parser.getName())) filters.add(new DeviceFilter(parser));
            }
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalStateException("bad device filter resource", e);
        }
        return filters;
    }

    /** True when the device, or one of its interfaces, has the class triple, and the ids match. */
    public boolean matches(UsbDevice device) {
        if (vendorId != -1 && device.getVendorId() != vendorId) return false;
        if (productId != -1 && device.getProductId() != productId) return false;
        if (matches(device.getDeviceClass(), device.getDeviceSubclass(), device.getDeviceProtocol())) return true;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            if (matches(intf.getInterfaceClass(), intf.getInterfaceSubclass(), intf.getInterfaceProtocol())) return true;
        }
        return false;
    }

    private boolean matches(int c, int s, int p) {
        return (clazz == -1 || c == clazz) && (subclass == -1 || s == subclass) && (protocol == -1 || p == protocol);
    }

    private static int attr(XmlResourceParser parser, String name) {
        String v = parser.getAttributeValue(null, name);
        return v == null ? -1 : Integer.decode(v);
    }
}

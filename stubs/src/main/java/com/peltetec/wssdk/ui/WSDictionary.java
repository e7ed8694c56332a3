// Stand-in for the host SDK's WSDictionary: the host's own UI strings; an unknown key reads as itself (see README: stubs/).
package com.peltetec.wssdk.ui;

import host.Store;

import java.text.MessageFormat;

public class WSDictionary {
    private final String name;

    public WSDictionary(String name) { this.name = name; }

    public String getString(String key) {
        String text = Store.get().strings.get(key);
        return text == null ? key : text;
    }

    public String getFormattedString(String key, Object[] params) {
        return MessageFormat.format(getString(key), params);
    }

    public String toString() { return name; }
}

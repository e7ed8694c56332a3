// Stand-in for the host server's internal helper for rule components: the host dictionary's strings (see README: stubs/).
package com.peltetec.ws.component.rule;

import com.peltetec.wssdk.WSContext;

public class CoreUtils {
    public static String getString(WSContext context, String key) {
        return context.getUser().getDictionary("config/strings").getString(key);
    }

    public static String getFormattedString(WSContext context, String key, Object[] params) {
        return context.getUser().getDictionary("config/strings").getFormattedString(key, params);
    }
}

// Stand-in for the host SDK's WSFilter: a filter that splits an AIS file into segments (see README: stubs/).
package com.peltetec.wssdk.component.filter;

import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.ais.WSNode;

public abstract class WSFilter {
    public abstract void parse(WSContext context, WSNode node, WSSegmentWriter writer);
    public abstract String getName();
    public abstract String getDescription();
    public abstract String getVersion();

    public String escapeSegmentText(WSContext context, String text) { return text; }

    public String escapeSegmentMarkup(WSContext context, String markup) { return markup; }
}

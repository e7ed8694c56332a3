/*
 * Task automatic action that stores a fixed filter configuration, named Default under the Custom
 * XML Studio File Type filter, as the FILTER_CONFIGURATION property of the task's target metadata
 * node. It then reports Done. An AIS failure is logged and rethrown unchecked, so the action
 * declares no error return.
 */
package com.peltetec.ws.integration.profserv.commons.sample.autoaction;

import com.peltetec.ws.integration.profserv.commons.wssdk.autoaction.WSCustomTaskAutomaticAction;
import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.ais.WSAisException;
import com.peltetec.wssdk.ais.WSMetaDataNode;
import com.peltetec.wssdk.ais.WSSystemPropertyKey;
import com.peltetec.wssdk.asset.WSAssetTask;
import com.peltetec.wssdk.component.autoaction.WSActionResult;
import com.peltetec.wssdk.linguistic.WSFilterConfiguration;

import org.apache.log4j.Logger;

/**
 * Will always use the
 * <code>Custom XML Studio File Type</code> / <code>Default</code> configuration combo.
 */
public class ForceFilterConfiguration extends WSCustomTaskAutomaticAction {
    private static final Logger log = Logger.getLogger(DynamicFilterConfiguration.class);

    public WSActionResult execute(WSContext context, WSAssetTask task) {
        try {
            // The filter and configuration names are fixed, so the result does not depend on the
            // task's file type or content.
            WSFilterConfiguration filter =
                    context.getLinguisticManager().getFilterConfiguration("Custom XML Studio File Type",
                            "Default");

            // Time to set
            WSMetaDataNode targetMetadataNode = context.getAisManager().getMetaDataNode(task.getTargetPath());
            targetMetadataNode.setProperty(WSSystemPropertyKey.FILTER_CONFIGURATION, filter);
            // The message reports the filter name, not the configuration name Default.
            return new WSActionResult("Done", "Set configuration to '" + filter.getFilterName() + "'");
        } catch (WSAisException e) {
            // Wrapping in RuntimeException makes a metadata failure leave execute without any
            // declared return value.
            log.error("Internal AIS error", e);
            throw new RuntimeException(e);
        }
    }

    public String[] getReturns() {
        return new String[]{"Done"};
    }

    public String getName() {
        return "Force Filter Configuration";
    }

    public String getDescription() {
        return "Force Filter Configuration";
    }
}

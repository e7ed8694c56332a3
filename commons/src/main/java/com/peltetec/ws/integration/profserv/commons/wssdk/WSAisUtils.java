package com.peltetec.ws.integration.profserv.commons.wssdk;

import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.ais.WSAisException;
import com.peltetec.wssdk.ais.WSNode;
import com.peltetec.wssdk.asset.WSAssetTask;
import com.peltetec.wssdk.user.WSLocale;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Category;

/**
 * AIS utilities: source nodes of asset tasks and the locale of an AIS path
 */
public class WSAisUtils {

	private static Category log = Category.getInstance(WSAisUtils.class.getName());

    /**
     * The source AIS node of each task, in the tasks' order; tasks without one are left out.
     *
     * @param tasks the asset tasks
     * @return the source nodes
     */
    public static WSNode[] getSourceNodes(WSAssetTask[] tasks) {
        List<WSNode> nodes = new ArrayList<WSNode>();
        for (int x = 0; x < tasks.length; x++) {
            WSNode node = tasks[x].getSourceAisNode();
            if (node != null) {
                nodes.add(node);
            }
        }
        return nodes.toArray(new WSNode[nodes.size()]);
    }

    /**
     * The locale the host assigns to an AIS path, such as a link's target folder.
     *
     * @param context current context
     * @param aisPath the AIS path
     * @return the locale, or null when the path has none or the lookup fails
     */
    public static WSLocale getSafeLocale(WSContext context, String aisPath) {
        try {
            WSNode node = context.getAisManager().getNode(aisPath);
            return node == null ? null : node.getLocale();
        } catch (WSAisException e) {
            log.warn("No locale for " + aisPath, e);
        } catch (RuntimeException e) {
            log.warn("No locale for " + aisPath, e);
        }
        return null;
    }
}

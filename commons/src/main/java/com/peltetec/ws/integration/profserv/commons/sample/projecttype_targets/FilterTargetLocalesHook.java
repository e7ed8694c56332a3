package com.peltetec.ws.integration.profserv.commons.sample.projecttype_targets;

import com.peltetec.ws.integration.profserv.commons.CollectionUtils;
import com.peltetec.ws.integration.profserv.commons.FileUtils;
import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.ais.WSAisException;
import com.peltetec.wssdk.ais.WSNode;
import com.peltetec.wssdk.user.WSLocale;
import com.peltetec.wssdk.workflow.WSProjectType;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/** needs a cfg file named project_target_filter.properties, formatted as:
 * project type name with whitespace replaced with underscores=WSLocale of the locale you want filter
 * ex: My_Project_Type=en-GB,en-US,ru
 *
 */
public class FilterTargetLocalesHook {
    /**
     * Properties.load adds to what is already here, so a reused instance keeps keys from earlier
     * loads.
     */
    private Properties cfg = new Properties();

    /**
     * Emits one script block with a JS array of locale ids for each project type, named pt_<id>.
     * Example: type "My Project Type" with id 12 is looked up under My_Project_Type and gives
     * array pt_12. Returns "" when the config node is missing or cannot be read.
     */
    public String display(WSContext context, HttpServletRequest request) {
        StringBuilder ret = new StringBuilder();

        ret.append("<script>");
        try { //do we have the config?
            WSNode cfgNode = context.getAisManager().getNode("/Customization/project_target_filter.properties");
            if (cfgNode == null) {
                return "";
            }

            InputStream is = cfgNode.getInputStream();
            cfg.load(is);
            FileUtils.close(is);
        } catch (WSAisException e) {
            return "";
        } catch (IOException e) {
            return "";
        }

        //we have the config, do something useful then
        for (WSProjectType projectType : context.getWorkflowManager().getProjectTypes()) {

            // A space would end the key in a properties file, so keys use underscores instead.
            String values = (String) cfg.get(projectType.getName().replace(" ", "_"));
            // A project type with no entry still gets an array, but it is empty.
            if (values == null) {
                values = "";
            }

            String ptFilterIDs = getJSLocaleIDs(context, "pt_" + projectType.getId(), values);
            ret.append(ptFilterIDs).append("\n");
        }

        ret.append("</script>");
        return ret.toString();
    }

    /**
     * Builds a JS array named varName holding the ids of the known locales listed in the comma separated values.
     */
    private String getJSLocaleIDs(WSContext context, String varName, String values) {
        List<Integer> ids = new ArrayList<Integer>();
        for (String localeName : CollectionUtils.csvToArray(values)) {
            WSLocale wsLocale = context.getUserManager().getLocale(localeName);
            // Locale names that the user manager does not know are dropped without notice.
            if (wsLocale != null) {
                ids.add(wsLocale.getId());
            }
        }

        return CollectionUtils.getJSArray(ids.toArray(new Integer[ids.size()]), varName);
    }
}

/*
 * Writes a configured string value to a named task attribute and reports the change using the
 * attribute's external display name. preLoadParameters must supply both the name and the value
 * before execute runs, under the keys declared in getParameters.
 */
package com.peltetec.ws.integration.profserv.commons.wssdk.autoaction.properties;

import com.peltetec.ws.integration.profserv.commons.wssdk.autoaction.WSCustomTaskAutomaticActionWithParameters;
import com.peltetec.ws.integration.profserv.commons.wssdk.exceptions.WSInvalidParameterException;
import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.asset.WSAssetTask;
import com.peltetec.wssdk.component.WSParameter;
import com.peltetec.wssdk.component.WSParameterFactory;
import com.peltetec.wssdk.component.autoaction.WSActionResult;

import java.util.Map;

import org.apache.log4j.Category;

public class SetProperty extends WSCustomTaskAutomaticActionWithParameters {
   private static final Category log = Category.getInstance(CheckProperty.class.getName());

   private static final String ATTR_ATTR_NAME = "attrName";
   private static final String ATTR_ATTR_VALUE = "attrvalue";

   private String attrName = null;
   private String attrValue = null;

   public WSActionResult execute(WSContext context, WSAssetTask task) {
      // The value is written first, and the attribute is then read back only for its descriptor's
      // external name, so the read-back must find the attribute.
      task.setAttribute(attrName, attrValue);
      // For example, attrName "status" with external name "Status" and value "Ready" gives "Set
      // Status to Ready".
      return new WSActionResult("Done", "Set " + (task.getAttributeValue(attrName).getDescriptor().getExternalName()) + " to " + attrValue);
   }

   public String[] getReturns() {
      return new String[]{"Done"};
   }

   public String getName() {
      return "Set property";
   }

   public String getDescription() {
      return "Sets the specified property to the specified value.";
   }

   public String getVersion() {
      return ".1";
   }

   public WSParameter[] getParameters() {
      return new WSParameter[]{
            WSParameterFactory.createStringParameter(ATTR_ATTR_NAME, "Attribute name", ""),
            WSParameterFactory.createStringParameter(ATTR_ATTR_VALUE, "Value", ""),
      };
   }

   /**
    * Both values are read from the map under the keys declared in getParameters.
    */
   public void preLoadParameters(Map parameters) throws WSInvalidParameterException {
      attrName = preLoadParameter(parameters, ATTR_ATTR_NAME, true);
      attrValue = preLoadParameter(parameters, ATTR_ATTR_VALUE, true);
   }

}

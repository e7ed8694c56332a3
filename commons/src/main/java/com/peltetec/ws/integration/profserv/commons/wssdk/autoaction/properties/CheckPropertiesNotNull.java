/*
 * Checks that every attribute named in a comma-separated parameter has a non-empty value on the
 * task. It returns "Fail" for the first attribute that is null or empty, and "Success" otherwise.
 * preLoadParameters must run before execute, since it fills the list that execute walks.
 */
package com.peltetec.ws.integration.profserv.commons.wssdk.autoaction.properties;

import com.peltetec.ws.integration.profserv.commons.CollectionUtils;
import com.peltetec.ws.integration.profserv.commons.wssdk.autoaction.WSCustomTaskAutomaticActionWithParameters;
import com.peltetec.ws.integration.profserv.commons.wssdk.exceptions.WSInvalidParameterException;
import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.asset.WSAssetTask;
import com.peltetec.wssdk.attribute.WSAttributeValue;
import com.peltetec.wssdk.component.WSParameter;
import com.peltetec.wssdk.component.WSParameterFactory;
import com.peltetec.wssdk.component.autoaction.WSActionResult;

import java.util.Map;

import org.apache.log4j.Category;

public class CheckPropertiesNotNull extends WSCustomTaskAutomaticActionWithParameters {
   /**
    * The logger is registered under CheckProperty's class name.
    */
   private static final Category log = Category.getInstance(CheckProperty.class.getName());

   /**
    * Same key string that CheckProperty uses for its single attribute name.
    */
   private static final String ATTR_ATTR_LIST = "attrName";

   /**
    * Null until preLoadParameters runs, so calling execute first throws NullPointerException.
    */
   private String[] attrList = null;

   public WSActionResult execute(WSContext context, WSAssetTask task) {

      // Names are checked in list order and the loop returns at the first failure, so with "a,b"
      // and a empty it reports a without looking at b.
      for (int x = 0; x < attrList.length; x++) {
         // A value fails when it is null or equal to the empty string. If the list has no entries
         // the loop is skipped and Success is returned.
         if (task.getAttribute(attrList[x]) == null || "".equals(task.getAttribute(attrList[x]))) {
            // The message shows the attribute's external display name, looked up through its
            // attribute value, or the configured name where the task has no such attribute.
            WSAttributeValue value = task.getAttributeValue(attrList[x]);
            return new WSActionResult("Fail", (value == null ? attrList[x] : value.getDescriptor().getExternalName()) + " is null!");
         }
      }

      return new WSActionResult("Success", "All specified attributes are valid");
   }

   public String[] getReturns() {
      return new String[]{"Success", "Fail"};
   }

   public String getName() {
      return "Check properties are not null";
   }

   public String getDescription() {
      return "Checks if specified properties have non-null values.";
   }

   public String getVersion() {
      return ".1";
   }

   /**
    * Declares the one string parameter, with an empty default, that preLoadParameters reads under
    * the same key.
    */
   public WSParameter[] getParameters() {
      return new WSParameter[]{
            WSParameterFactory.createStringParameter(ATTR_ATTR_LIST, "Attribute name(s)", ""),
      };
   }

   protected void preLoadParameters(Map parameters) throws WSInvalidParameterException {
      // The raw parameter value is split into attribute names by csvToArray.
      attrList = CollectionUtils.csvToArray(preLoadParameter(parameters, ATTR_ATTR_LIST, true));
   }

}

/*
 * Compares one task attribute against a comma-separated list of accepted values, returning "Yes"
 * on a match and "No" otherwise. preLoadParameters stores the attribute name and the raw list
 * text. Subclasses such as CheckParentProperty reuse execute with a different task.
 */
package com.peltetec.ws.integration.profserv.commons.wssdk.autoaction.properties;

import com.peltetec.ws.integration.profserv.commons.CollectionUtils;
import com.peltetec.ws.integration.profserv.commons.wssdk.autoaction.WSCustomTaskAutomaticActionWithParameters;
import com.peltetec.ws.integration.profserv.commons.wssdk.exceptions.WSInvalidParameterException;
import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.asset.WSAssetTask;
import com.peltetec.wssdk.component.WSParameter;
import com.peltetec.wssdk.component.WSParameterFactory;
import com.peltetec.wssdk.component.autoaction.WSActionResult;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Category;

public class CheckProperty extends WSCustomTaskAutomaticActionWithParameters {
   private static final Category log = Category.getInstance(CheckProperty.class.getName());

   private static final String ATTR_ATTR_NAME = "attrName";
   private static final String ATTR_MATCH_LIST = "matchList";

   /**
    * Both fields are null until preLoadParameters runs.
    */
   private String attrName = null;
   private String matchList = null;

   public WSActionResult execute(WSContext context, WSAssetTask task) {
      // The list is parsed again on every execution, and contains matches by equals. With
      // "Open,Closed", a value of "Open" matches but "open" does not.
      List matches = Arrays.asList(CollectionUtils.csvToArray(matchList));
      // A null attribute value gives No unless the parsed list itself contains null.
      if (matches.contains(task.getAttribute(attrName))) {
         return new WSActionResult("Yes", "");
      }
      else {
         return new WSActionResult("No", "");
      }
   }

   public String[] getReturns() {
      return new String[]{"Yes", "No"};
   }

   public String getName() {
      return "Check property";
   }

   public String getDescription() {
      return "Checks if specified property is equal to specified value(s).";
   }

   public String getVersion() {
      return ".1";
   }

   public WSParameter[] getParameters() {
      return new WSParameter[]{
            WSParameterFactory.createStringParameter(ATTR_ATTR_NAME, "Attribute name", ""),
            WSParameterFactory.createStringParameter(ATTR_MATCH_LIST, "Matches", ""),
      };
   }

   /**
    * Both values are stored as given; matchList is split only in execute.
    */
   protected void preLoadParameters(Map parameters) throws WSInvalidParameterException {
      attrName = preLoadParameter(parameters, ATTR_ATTR_NAME, true);
      matchList = preLoadParameter(parameters, ATTR_MATCH_LIST, true);
   }

}

/*
 * Runs the inherited property check against the task's parent instead of the task itself, giving
 * the same Yes or No outcomes.
 */
package com.peltetec.ws.integration.profserv.commons.wssdk.autoaction.properties;

import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.asset.WSAssetTask;
import com.peltetec.wssdk.component.autoaction.WSActionResult;

public class CheckParentProperty extends CheckProperty {

   public WSActionResult execute(WSContext context, WSAssetTask task) {
      // A parent that is not a WSAssetTask makes this cast throw ClassCastException.
      return super.execute(context, (WSAssetTask) task.getParentTask());
   }

   public String getName() {
      return "Check Parent Property";
   }

   public String getDescription() {
      return "Gets the value of the specified property on the parent task.";
   }

   public String getVersion() {
      return ".1";
   }

}

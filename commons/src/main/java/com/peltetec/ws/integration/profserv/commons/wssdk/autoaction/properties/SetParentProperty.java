/*
 * Applies the inherited attribute write to the task's parent, so the configured name and value
 * land there and the result message describes the parent's attribute.
 */
package com.peltetec.ws.integration.profserv.commons.wssdk.autoaction.properties;

import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.asset.WSAssetTask;
import com.peltetec.wssdk.component.autoaction.WSActionResult;

public class SetParentProperty extends SetProperty {

   public WSActionResult execute(WSContext context, WSAssetTask task) {
      // A parent that is not a WSAssetTask makes this cast throw ClassCastException.
      return super.execute(context, (WSAssetTask) task.getParentTask());
   }

   public String getName() {
      return "Set Parent Property";
   }

   public String getDescription() {
      return "Sets the specified property to the specified value on the parent task.";
   }

   public String getVersion() {
      return ".1";
   }

}

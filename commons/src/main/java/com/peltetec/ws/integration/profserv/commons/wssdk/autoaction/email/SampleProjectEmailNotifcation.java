/*
 * Fills the inherited e-mail action with fixed sample placeholder values, plus the project group
 * and target locale names taken from the task's project, then sets the outcome to "Done".
 */
package com.peltetec.ws.integration.profserv.commons.wssdk.autoaction.email;

import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.asset.WSAssetTask;
import com.peltetec.wssdk.component.autoaction.WSActionResult;

public class SampleProjectEmailNotifcation extends TaskEmailNotifcation {

   public void defineVariables(WSContext context, WSAssetTask task) {
      addVariable("%%TEST2%%", "Admin");
      addVariable("%%TEST%%", "sample.user@company.example");
      // A " test" suffix is appended to the name, so a project group named Alpha yields "Alpha
      // test"; the locale line below does the same.
      addVariable("%%PROJECT_NAME%%", task.getProject().getProjectGroup().getName()+" test");
      addVariable("%%LOCALE%%", task.getProject().getTargetLocale().getName()+" test");
      addVariable("%%TO_CC%%", "nobody@company.example");
      // Each of these two values goes into only one body variant, HTML or plain text, through the
      // wrapped action's methods.
      addHtmlOnlyVariable("%%HTML_VAR%", "HTML ONLY");
      addTextOnlyVariable("%%TXT_VAR%", "TEXT ONLY");
      // Stores the outcome on the wrapped action before the inherited execute hands control to it.
      setActionResult(new WSActionResult("Done", ""));
   }

   public String getName() {
      return "Sample Commons E-mail Notifcation";
   }

   public String getDescription() {
      return "Sample Commons E-mail Notifcation";
   }

   public String[] getReturns() {
      return new String[]{"Done"};
   }
}

/*
 * Adapts a multi-task project e-mail action to the single-task action interface by delegating to a
 * private anonymous ProjectEmailNotification instance. Subclasses supply variables per task in
 * defineVariables, which execute calls before delegating. Parameters, variables and the action
 * result all pass straight through to that one wrapped instance, so every piece of state lives
 * there rather than in this class.
 */
package com.peltetec.ws.integration.profserv.commons.wssdk.autoaction.email;

import com.peltetec.ws.integration.profserv.commons.wssdk.autoaction.WSCustomTaskAutomaticActionWithParameters;
import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.asset.WSAssetTask;
import com.peltetec.wssdk.component.WSParameter;
import com.peltetec.wssdk.component.autoaction.WSActionResult;

import java.util.Map;

public abstract class TaskEmailNotifcation extends WSCustomTaskAutomaticActionWithParameters {

   /**
    * The anonymous subclass stubs the abstract members with null returns and an empty
    * defineVariables, so only its inherited parameter, variable and execution logic is used.
    */
   private ProjectEmailNotification emailAction = new ProjectEmailNotification() {
      public void defineVariables(WSContext context, WSAssetTask[] tasks) {}
      public String[] getReturns() { return null; }
      public String getName() { return null; }
      public String getDescription() { return null; }
   } ;

   public abstract void defineVariables(WSContext context, WSAssetTask task);

   public WSActionResult execute(WSContext context, WSAssetTask task) {
      // Must run first so the wrapped action already holds this task's variables and result when
      // it executes.
      defineVariables(context, task);
      // The single task is wrapped in a one-element array to fit the multi-task signature.
      return emailAction.execute(context, new WSAssetTask[] {task});
   }

   /**
    * Parameters are loaded into the wrapped instance, whose getParameters below describes them.
    */
   public void preLoadParameters(Map params) {
      emailAction.preLoadParameters(params);
   }

   public void setActionResult(WSActionResult actionResult){
      emailAction.setActionResult(actionResult);
   }

   public WSActionResult getActionResult(){
      return emailAction.getActionResult();
   }

   public abstract String getName();
   public abstract String getDescription();
   public abstract String[] getReturns();

   public WSParameter[] getParameters() {
      return emailAction.getParameters();
   }

   public void addVariable(String name, String val) {
      emailAction.addVariable(name, val);
   }

   public void addHtmlOnlyVariable(String name, String val) {
      emailAction.addHtmlOnlyVariable(name, val);
   }

   public void addTextOnlyVariable(String name, String val) {
      emailAction.addTextOnlyVariable(name, val);
   }
}

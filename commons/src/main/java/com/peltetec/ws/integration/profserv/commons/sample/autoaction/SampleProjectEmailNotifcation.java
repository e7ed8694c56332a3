/*
 * Sample notification action that registers placeholder tokens with values for the inherited
 * TaskEmailNotifcation, then sets a Done result. Some values are fixed strings and others come
 * from the task's project.
 */
package com.peltetec.ws.integration.profserv.commons.sample.autoaction;

import com.peltetec.ws.integration.profserv.commons.wssdk.autoaction.email.TaskEmailNotifcation;
import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.asset.WSAssetTask;
import com.peltetec.wssdk.component.autoaction.WSActionResult;

public class SampleProjectEmailNotifcation extends TaskEmailNotifcation {

    public void defineVariables(WSContext wsContext, WSAssetTask wsAssetTask) {
        addVariable("%%TEST2%%", "Admin");
        addVariable("%%TEST%%", "someone@mail.example");
        // The project group name and the target locale name each get " test" appended.
        addVariable("%%PROJECT_NAME%%", wsAssetTask.getProject().getProjectGroup().getName() + " test");
        addVariable("%%LOCALE%%", wsAssetTask.getProject().getTargetLocale().getName() + " test");
        addVariable("%%TO_CC%%", "noone@mail.example");
        // These two variables are registered through separate methods, one for HTML only and one
        // for text only.
        addHtmlOnlyVariable("%%HTML_VAR%", "HTML ONLY");
        addTextOnlyVariable("%%TXT_VAR%", "TEXT ONLY");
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

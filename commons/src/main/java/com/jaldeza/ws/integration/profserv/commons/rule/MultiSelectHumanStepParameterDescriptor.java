/*
 * Lists the workflow's human action names as the choices of a multi-select rule parameter. The
 * public constructor starts with an empty string-list default. The package-private one lets code
 * in this package supply a different default.
 */
package com.jaldeza.ws.integration.profserv.commons.rule;

import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.component.rule.parameter.WSClauseParameterValue;
import com.peltetec.wssdk.component.rule.parameter.WSClauseParameterValueFactory;
import com.peltetec.wssdk.workflow.WSHumanAction;
import com.peltetec.wssdk.workflow.WSWorkflowManager;

public class MultiSelectHumanStepParameterDescriptor extends MultiSelectorParameterDescriptor {

	public MultiSelectHumanStepParameterDescriptor(String name, String display, String instructions, boolean isOptional) {
		// The default is a string-list value, because a multi-select answer holds several names.
		super(name, display, instructions, WSClauseParameterValueFactory.createStringListClauseParameterValue(null), isOptional);
	}

	MultiSelectHumanStepParameterDescriptor(String name, String displayName, String instructions, WSClauseParameterValue defaultValue, boolean isOptional) {
		super(name, displayName, instructions, defaultValue, isOptional);
	}
	

	/**
	 * Each choice is a single string value, one per human action in workflow manager order. The
	 * default and stored answer use the list type instead.
	 */
	public WSClauseParameterValue[] getSelectionValues(WSContext context) {
		WSWorkflowManager wflManager = context.getWorkflowManager();
		WSHumanAction[] humanActions = wflManager.getHumanActions();
		WSClauseParameterValue[] values = new WSClauseParameterValue[humanActions.length];
		for (int i = 0; i < values.length; i++) {
			values[i] = WSClauseParameterValueFactory.createStringClauseParameterValue(humanActions[i].getName());
		}
		return values;
	}

}

/*
 * Lists the names of the workflow's human actions as the choices of a single-value rule parameter.
 * The list is built fresh from the workflow manager on each call.
 */
package com.jaldeza.ws.integration.profserv.commons.rule;

import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.component.rule.parameter.WSClauseParameterValue;
import com.peltetec.wssdk.component.rule.parameter.WSClauseParameterValueFactory;
import com.peltetec.wssdk.workflow.WSHumanAction;
import com.peltetec.wssdk.workflow.WSWorkflowManager;

public class HumanWorkflowStepParameterDescriptor extends SelectorParameterDescriptor {

	public HumanWorkflowStepParameterDescriptor(String name, String displayName, String instructions, boolean isOptional) {
		// The null string default means no step is chosen, and false makes this a single-select
		// parameter.
		super(name, displayName, instructions,
				WSClauseParameterValueFactory.createStringClauseParameterValue(null), false, isOptional);
	}

	public WSClauseParameterValue[] getSelectionValues(WSContext context) {
		WSWorkflowManager wflManager = context.getWorkflowManager();
		WSHumanAction[] humanActions = wflManager.getHumanActions();
		WSClauseParameterValue[] values = new WSClauseParameterValue[humanActions.length];
		for(int i=0; i<values.length; i++) {
			// Only the action's name is stored, so a choice refers to a step by name and not by
			// the action object.
			values[i] = WSClauseParameterValueFactory.createStringClauseParameterValue(humanActions[i].getName());
		}
		return values;
	}

}

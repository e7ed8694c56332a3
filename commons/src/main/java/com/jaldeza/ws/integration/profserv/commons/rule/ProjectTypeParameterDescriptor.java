/*
 * Describes a multi-select rule parameter whose choices are all project types known to the
 * workflow manager. Its default is an empty MultiSelectProjectTypeClauseParameterValueImp, so
 * answers are stored as project-type ids. ProjectSelectorClause reads them back in that form.
 */
package com.jaldeza.ws.integration.profserv.commons.rule;

import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.component.rule.WSClauseParameterValidator;
import com.peltetec.wssdk.component.rule.parameter.WSClauseParameterValue;
import com.peltetec.wssdk.workflow.WSProjectType;

public class ProjectTypeParameterDescriptor extends MultiSelectorParameterDescriptor {

	public ProjectTypeParameterDescriptor(String name, String displayName, String instructions, boolean isOptional) {
		// Passing null gives a list value with no selection, because projectTypes2values maps null
		// to null.
		super(name, displayName, instructions, new MultiSelectProjectTypeClauseParameterValueImp(null), isOptional);
	}

	public ProjectTypeParameterDescriptor(String name, String displayName, String instructions,
			WSClauseParameterValidator validator, boolean isOptional) {
		// Same default as above, with a validator passed on to MultiSelectorParameterDescriptor.
		super(name, displayName, instructions, new MultiSelectProjectTypeClauseParameterValueImp(null), validator,
				isOptional);
	}

	public WSClauseParameterValue[] getSelectionValues(WSContext context) {
		WSProjectType[] projectTypes = context.getWorkflowManager().getProjectTypes();
		WSClauseParameterValue[] values = new WSClauseParameterValue[projectTypes.length];
		for (int i = 0; i < projectTypes.length; i++) {
			// Each choice wraps the project type itself, using the same wrapper that stored values
			// use, so choices and answers share one type.
			values[i] = new ProjectTypeParameterValueImpl(projectTypes[i]);
		}
		return values;
	}

}

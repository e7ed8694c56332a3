/*
 * A list parameter value whose items are project-type values, which can be turned back into
 * project types.
 */
package com.jaldeza.ws.integration.profserv.commons.rule;

import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.component.rule.parameter.WSListClauseParameterValue;
import com.peltetec.wssdk.workflow.WSProjectType;

public interface MultiSelectProjectTypeClauseParameterValue extends WSListClauseParameterValue {
	
	void setValues(ProjectTypeParameterValue[] values);

	/**
	 * Resolves each selected item to its project type in the given context.
	 */
	WSProjectType[] getProjectTypes(WSContext context);
}

package com.jaldeza.ws.integration.profserv.commons.rule;

import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.component.rule.parameter.WSIntegerClauseParameterValue;
import com.peltetec.wssdk.workflow.WSProjectType;

/**
 *         A clause parameter value that represents a {@link WSProjectType} managed
 *         with the WorldServer server.
 */
public interface ProjectTypeParameterValue extends WSIntegerClauseParameterValue {
	/**
	 * Looks up the project type by the stored integer id in the given context. The implementation
	 * returns null when no id is set.
	 */
	WSProjectType getProjectType(WSContext wsc);
}

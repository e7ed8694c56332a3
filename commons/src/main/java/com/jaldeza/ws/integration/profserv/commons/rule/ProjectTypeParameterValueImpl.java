/*
 * A parameter value that holds the integer id of a project type and looks the type up again on
 * demand. It can be built from a project type, from an id or from nothing, and it can be set by
 * type name.
 */
package com.jaldeza.ws.integration.profserv.commons.rule;

import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.WSObject;
import com.peltetec.wssdk.workflow.WSProjectType;

public class ProjectTypeParameterValueImpl extends WSObjectParameterValueImp implements ProjectTypeParameterValue {
	private static final long serialVersionUID = 1L;

	public ProjectTypeParameterValueImpl() {
		super(null);
	}

	public ProjectTypeParameterValueImpl(WSProjectType pt) {
		super(pt);
	}

	protected ProjectTypeParameterValueImpl(Integer id) {
		// Starts empty, then stores the id directly without needing a project type object.
		super(null);
		setValue(id);
	}

	@Override
	public WSProjectType getProjectType(WSContext context) {
		// Without a stored id there is nothing to look up, so null is returned instead of calling
		// the workflow manager.
		if (value == null) {
			return null;
		}
		return context.getWorkflowManager().getProjectType(getValue().intValue());
	}

	/**
	 * Sets the parameter value to the id of the project type with the
	 * given name.
	 */
	public void setValue(WSContext context, String name) {
		WSProjectType pt = context.getWorkflowManager().getProjectType(name);
		// Stores only the id. If no project type has that name, the lookup's result is used
		// directly, so the name must exist.
		setValue(Integer.valueOf(pt.getId()));
	}

	@Override
	public WSObject getWSObject(WSContext context) {
		return getProjectType(context);
	}
}

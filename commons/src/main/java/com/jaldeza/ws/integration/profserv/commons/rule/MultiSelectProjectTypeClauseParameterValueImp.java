/*
 * Stores a multi-selection of project types as a list of integer ids, with each item a
 * ProjectTypeParameterValue. Project types given to the constructor are wrapped one by one. Items
 * rebuilt from ids are wrapped the same way, and setValues rejects any item of another type.
 * getProjectTypes turns the stored ids back into project types through the workflow manager and
 * fails if an id no longer resolves.
 */
package com.jaldeza.ws.integration.profserv.commons.rule;

import com.peltetec.ws.WSRuntimeException;
import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.component.rule.parameter.WSClauseParameterValue;
import com.peltetec.wssdk.workflow.WSProjectType;

public class MultiSelectProjectTypeClauseParameterValueImp extends WSIntegerListClauseParameterValueImp implements
		MultiSelectProjectTypeClauseParameterValue {

	private static final long serialVersionUID = 1L;

	/**
	 * A null array gives null, so new MultiSelectProjectTypeClauseParameterValueImp(null) begins
	 * with no selection. Otherwise each project type is wrapped in order, for example two types
	 * give two wrappers.
	 */
	private static final ProjectTypeParameterValue[] projectTypes2values(
			WSProjectType[] projectTypes) {
		if (projectTypes == null) {
			return null;
		}
		ProjectTypeParameterValue[] values = new ProjectTypeParameterValue[projectTypes.length];
		for (int i = 0; i < projectTypes.length; i++) {
			values[i] = new ProjectTypeParameterValueImpl(projectTypes[i]);
		}
		return values;
	}

	public MultiSelectProjectTypeClauseParameterValueImp(
			WSProjectType[] projectTypes) {
		super(projectTypes2values(projectTypes));
	}

	@Override
	protected WSClauseParameterValue[] getParameterValues(Integer[] values) {
		// Wraps each id with the protected Integer constructor of ProjectTypeParameterValueImpl,
		// so these items are project-type values too.
		ProjectTypeParameterValue[] projectTypes = new ProjectTypeParameterValue[values.length];
		for (int i = 0; i < values.length; i++) {
			projectTypes[i] = new ProjectTypeParameterValueImpl(
					values[i]);
		}
		return projectTypes;
	}

	@Override
	public void setValues(WSClauseParameterValue[] newValues) {
		// Null is passed on unchanged and clears the selection without any type check.
		if (newValues == null) {
			super.setValues(null);
			return;
		}
		// The per-item check is skipped when the array's runtime type is already
		// ProjectTypeParameterValue[]. In an array of a wider type, a null item fails the
		// instanceof test and is rejected.
		if (!(newValues instanceof ProjectTypeParameterValue[])) {
			for (int i = 0; i < newValues.length; i++) {
				if (!(newValues[i] instanceof ProjectTypeParameterValue)) {
					throw new WSRuntimeException(
							"Illegal values, expecting Project type parameter values");
				}
			}
		}
		super.setValues(newValues);
	}

	@Override
	public WSProjectType[] getProjectTypes(WSContext context) {
		WSClauseParameterValue[] projectTypesSelection = getValues();
		// An id that no longer matches a project type yields null. That stops the whole call with
		// a localized error naming the id, and no partial array is returned.
		WSProjectType[] projectTypes = new WSProjectType[projectTypesSelection.length];
		for (int i = 0; i < projectTypesSelection.length; i++) {
			ProjectTypeParameterValue projectTypeValue = (ProjectTypeParameterValue) projectTypesSelection[i];
			projectTypes[i] = projectTypeValue.getProjectType(context);
			if (projectTypes[i] == null)
				throw new com.peltetec.wssdk.WSRuntimeException(context.getUser().getDictionary(
						"config/strings").getFormattedString(
						"createProjectAction.cannot_find_locale",
						new Object[] { projectTypeValue.getValue() }));
		}
		return projectTypes;
	}

	@Override
	public void setValues(ProjectTypeParameterValue[] values) {
		super.setValues(values);
	}
}

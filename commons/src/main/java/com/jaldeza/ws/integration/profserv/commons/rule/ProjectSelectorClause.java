/*
 * A rule selector clause that returns the active projects whose project type is among the types
 * chosen in its "projectTypes" parameter. select first calls load, which reads the chosen types
 * from the parameter map into the projectTypes field. It then scans the active projects against
 * that field, so the field holds whatever the last call loaded.
 */
package com.jaldeza.ws.integration.profserv.commons.rule;

import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.component.rule.WSClauseException;
import com.peltetec.wssdk.component.rule.WSClauseParameterDescriptor;
import com.peltetec.wssdk.component.rule.WSSelectorClauseComponent;
import com.peltetec.wssdk.rule.WSRule;
import com.peltetec.wssdk.workflow.WSProject;
import com.peltetec.wssdk.workflow.WSProjectStatus;
import com.peltetec.wssdk.workflow.WSProjectType;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class ProjectSelectorClause extends WSSelectorClauseComponent {
	private static Logger log = Logger.getLogger(ProjectSelectorClause.class);
	/**
	 * The only parameter of this clause. Its name, "projectTypes", is the key that load uses to
	 * read the parameter map.
	 */
	WSClauseParameterDescriptor projectTypeDescriptor = 	new ProjectTypeParameterDescriptor(
			"projectTypes", "WS Project Types",
			"Select Project Types", false);
	/**
	 * Set by load on each select call and read only in select.
	 */
	private List<WSProjectType> projectTypes;

	@Override
	public String getDescription() {
		return "Select projects of selected ProjectTypes ";

	}

	@Override
	public String getName() {
		return "Select Projects with Project Types ";
	}

	@Override
	public String getVersion() {
		return "1.0";
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Set select(WSContext context, WSRule rule, Map params)
			throws WSClauseException {
		// Must run before the loop, since it fills projectTypes. If a chosen type cannot be
		// resolved, getProjectTypes throws and select stops here.
		load(context,params);
		HashSet<WSProject> selectedProjects=new HashSet<WSProject>();
		// Only projects with ACTIVE status are considered. For example, active projects A of type
		// X, B of type Y and C with no type, with [X] chosen, give {A}.
		WSProject[] activeProjects=context.getWorkflowManager().getProjects(new WSProjectStatus[] {WSProjectStatus.ACTIVE});
		for(WSProject pr:activeProjects) {
			WSProjectType pt=pr.getProjectType();
			// A project with no type is skipped and never matches.
			if(pt!=null && projectTypes.contains(pt)) {
				selectedProjects.add(pr);
			}
		}
		return selectedProjects;
	}

	@SuppressWarnings("rawtypes")
	private void load(WSContext context, Map params) {
		// The cast assumes the value stored under the descriptor's name is the project-type list
		// value that ProjectTypeParameterDescriptor supplies by default.
		MultiSelectProjectTypeClauseParameterValue projectTypesParamValue = (MultiSelectProjectTypeClauseParameterValue) params.get(projectTypeDescriptor.getName());
		WSProjectType[] pts = projectTypesParamValue.getProjectTypes(context);
		// Arrays.asList wraps the array as a fixed-size list, and contains on it is a linear scan.
		this.projectTypes = Arrays.asList(pts);
	}

	@Override
	public String getDescription(WSContext context) {
		// The {0} placeholder is left in the text for the caller to fill in.
		return "all projects created on the base of following Project Types {0}";
	}

	@Override
	public String getDisplayName(WSContext context) {
		return "All projects created on the base of specified  Project Types";
	}

	@Override
	public WSClauseParameterDescriptor[] getParameters() {
		return new WSClauseParameterDescriptor[] {projectTypeDescriptor};
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Class getSupportedClass() {
		return WSProject.class;
	}


}

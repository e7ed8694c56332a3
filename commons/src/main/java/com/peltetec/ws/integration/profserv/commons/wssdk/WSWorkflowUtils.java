/*
 * Static helpers over the workflow SDK that filter tasks, projects and users, pick vendors and
 * cost models that fit a task's project, and rewrite the role and user assignees of a named human
 * step. The project's target locale and its project group's workgroup are the shared criteria for
 * vendors and users. Vendor checks can first require a usable cost model from
 * getAvailableCostModels. Every step-based reassignStep variant first asks the workflow manager
 * whether a human action with that name exists and throws WSRuntimeException if not. It then finds
 * the step by comparing names normalized by getWorkflowStepName, and only then replaces or extends
 * the assignees.
 */
package com.peltetec.ws.integration.profserv.commons.wssdk;

import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.WSRuntimeException;
import com.peltetec.wssdk.asset.WSAssetTask;
import com.peltetec.wssdk.costmodel.WSCostModel;
import com.peltetec.wssdk.scoping.WSScopingConfiguration;
import com.peltetec.wssdk.user.WSLocale;
import com.peltetec.wssdk.user.WSRole;
import com.peltetec.wssdk.user.WSUser;
import com.peltetec.wssdk.user.WSVendor;
import com.peltetec.wssdk.user.WSWorkgroup;
import com.peltetec.wssdk.workflow.WSHumanTaskStep;
import com.peltetec.wssdk.workflow.WSProject;
import com.peltetec.wssdk.workflow.WSProjectGroup;
import com.peltetec.wssdk.workflow.WSProjectStatus;
import com.peltetec.wssdk.workflow.WSTask;
import com.peltetec.wssdk.workflow.WSTaskStep;
import com.peltetec.wssdk.workflow.WSWorkflow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class WSWorkflowUtils {

    /**
     * Shared by the vendor checks, which log each vendor's name at debug level before testing its
     * users.
     */
    private static final Logger log = Logger.getLogger(WSWorkflowUtils.class);

    /**
     * @param p     The project
     * @param tasks An array of all tasks available
     * @return An array of tasks associated to this project
     */
    public static WSAssetTask[] getTasksFromProject(WSProject p, WSAssetTask[] tasks) {
        // Tasks are matched to the project by id rather than by object identity, so different
        // instances of the same project still match; the result keeps the input order.
        List<WSAssetTask> ret = new ArrayList<WSAssetTask>();

        for (WSAssetTask t : tasks) {
            if (t.getProject().getId() == p.getId()) {
                ret.add(t);
            }
        }
        return ret.toArray(new WSAssetTask[ret.size()]);
    }

    /**
     * @param tasks An array of tasks
     * @return A unique (no duplicates) list of all projects associated to those tasks
     */
    public static WSProject[] getProjects(WSAssetTask[] tasks) {
        // Keyed by project id, so only the first instance seen for each id is kept. For tasks
        // whose projects have ids 7, 3 and 7, two projects are returned. Their order follows
        // HashMap iteration, not task order.
        Map<Integer, WSProject> uniqueWorkaround = new HashMap<Integer, WSProject>();

        for (WSAssetTask task : tasks) {
            WSProject p = task.getProject();
            if (!uniqueWorkaround.containsKey(p.getId())) {
                uniqueWorkaround.put(p.getId(), p);
            }
        }
        return uniqueWorkaround.values().toArray(new WSProject[uniqueWorkaround.size()]);
    }

    /**
     * @param projectGroup The project group
     * @param status       A project status that it must be in
     * @return All the projects with the given status.
     */
    public static WSProject[] getProjectsByStatus(WSProjectGroup projectGroup, WSProjectStatus status) {
        // Wraps the single status in a one-element array so both overloads share one filter.
        return WSWorkflowUtils.getProjectsByStatus(projectGroup, new WSProjectStatus[]{status});
    }

    /**
     * @param projectGroup The project group
     * @param status       An array of project status that it must be in
     * @return All the projects with the given status.
     */
    public static WSProject[] getProjectsByStatus(WSProjectGroup projectGroup, WSProjectStatus[] status) {
        List tmpProjects = new ArrayList();
        WSProject[] projects = projectGroup.getProjects();
        for (int x = 0; x < projects.length; x++) {
            // Membership uses equals on the status values, and a new list view is built for each
            // project. An empty status array matches nothing, so the result is empty.
            if (Arrays.asList(status).contains(projects[x].getProjectStatus())) {
                tmpProjects.add(projects[x]);
            }
        }

        // The list is raw, but every element added is a WSProject and a typed array is passed, so
        // the cast holds.
        return (WSProject[]) tmpProjects.toArray(new WSProject[tmpProjects.size()]);
    }

    public static WSWorkflow getWorkflow(WSProject p) {
        // Only ACTIVE projects yield a workflow; any other status returns null.
        if (p.getProjectStatus() != WSProjectStatus.ACTIVE) { // The workflow is the first task workflow
            return null;
        }
        // Index 0 is read without a length check, so an active project must have at least one
        // active task here.
        return p.getActiveTasks()[0].getWorkflow();
    }

    public static boolean reassignStep(WSContext context, WSTask task, String stepName, WSRole reassignRole, WSUser reassignUser) {
        // A null role or user stays null rather than becoming a one-element array, so the array
        // overload clears that kind of assignee. Existing assignees are always replaced, and only
        // the first step with the name is targeted.
        return reassignStep(context, task, stepName, reassignRole == null ? null : new WSRole[]{reassignRole}, reassignUser == null ? null : new WSUser[]{reassignUser}, true, 0);
    }

    public static boolean reassignStep(WSContext context, WSTask task, String stepName, WSRole[] reassignRole, WSUser[] reassignUser, boolean removeExistingAssignment, int stepIndex) {
        // Roles are set before users. If the role update finds no step, false is returned and
        // users are left untouched. Each call looks up the step on its own.
        if (!reassignStep(context, task, stepName, reassignRole, removeExistingAssignment, stepIndex)) {
            return false;
        }
        if (!reassignStep(context, task, stepName, reassignUser, removeExistingAssignment, stepIndex)) {
            return false;
        }
        return true;
    }

    public static boolean reassignStep(WSContext context, WSTask task, String stepName, WSRole reassignRole) {
        // Replaces the existing role assignees on the first step with this name; a null role
        // clears them.
        return reassignStep(context, task, stepName, reassignRole == null ? null : new WSRole[]{reassignRole}, true, 0);
    }

    public static boolean reassignStep(WSContext context, WSTask task, String stepName, WSRole[] reassignRole) {
        // Same defaults as above: replace existing roles and target occurrence 0.
        return reassignStep(context, task, stepName, reassignRole, true, 0);
    }

    public static boolean reassignStep(WSContext context, WSTask task, String stepName, WSRole[] reassignRole, boolean removeExistingAssignment, int stepIndex) {
        // An unknown step name is an error. A known name that has no matching step in this task
        // only returns false, below.
        if (context.getWorkflowManager().getHumanAction(stepName) == null) {
            throw new WSRuntimeException("The step specified (" + stepName + ") doesn't exist!");
        }
        WSHumanTaskStep step = getStepByName(task, stepName, stepIndex);
        if (step == null) {
            return false;
        }

        WSRole[] roleAssignment = null;
        // Roles are replaced outright when requested, or when the only current role assignee is
        // named "Nobody", so that placeholder is never kept next to new roles.
        if (removeExistingAssignment || (step.getRoleAssignees().length == 1 && step.getRoleAssignees()[0].getName().equals("Nobody"))) {
            roleAssignment = reassignRole;
        } else {
            WSRole[] currentAssignees = step.getRoleAssignees();
            // The append path reads reassignRole.length, so reassignRole must not be null when
            // existing roles are kept. For current roles [A, B] and new roles [C], the result is
            // [A, B, C]; duplicates are not removed.
            roleAssignment = new WSRole[currentAssignees.length + reassignRole.length];
            System.arraycopy(currentAssignees, 0, roleAssignment, 0, currentAssignees.length);
            System.arraycopy(reassignRole, 0, roleAssignment, currentAssignees.length, reassignRole.length);
        }
        // A null role set from the replace path becomes an empty array, which clears all role
        // assignees on the step.
        if (roleAssignment == null) {
            roleAssignment = new WSRole[0];
        }
        step.setRoleAssignees(roleAssignment);
        return true;
    }

    /**
     * @param context
     * @param task
     * @return Get a list of applicable vendors, based on vendor-associated user (locale, workgroups and/or roles) and
     *         the project locale
     */
    public static WSVendor[] getApplicableVendors(WSContext context, WSTask task) {
        // Defaults to no role restriction and to requiring a configured cost model.
        return getApplicableVendors(context, task, null);
    }

    /**
     * @param context
     * @param task
     * @param validRole the role a vendor user must have, or null for any role
     * @return Get a list of applicable vendors, based on vendor-associated user (locale, workgroups and/or roles) and
     *         the project locale
     */
    public static WSVendor[] getApplicableVendors(WSContext context, WSTask task, WSRole validRole) {
        return getApplicableVendors(context, task, validRole, true);
    }

    public static WSVendor[] getApplicableVendors_BAD(WSContext context, WSTask task, WSRole validRole, boolean requireCostConfigured) {
        WSWorkgroup validWorkgroup = task.getProject().getProjectGroup().getWorkgroup();
        WSLocale validLocale = task.getProject().getTargetLocale();

        Set<WSVendor> ret = new HashSet<WSVendor>();

        for (WSVendor vendor : context.getUserManager().getVendors()) {
            if (requireCostConfigured) {
                // The cast means the task must be a WSAssetTask whenever requireCostConfigured is
                // true.
                WSCostModel[] cms = getAvailableCostModels(context, (WSAssetTask) task, vendor);
                if (cms == null || cms.length == 0) {
                    continue; // Not valid, no cost models are available
                }
            }
            // Here a vendor qualifies if any user matches on target locale, or on workgroup, or on
            // the optional role; one criterion is enough. matched is not reset per user, so after
            // the first hit later users run only the locale loop. The vendor is already in the
            // set, so the outcome does not change.
            boolean matched = false;
            for (WSUser user : vendor.getUsers()) {
                for (WSLocale l : user.getLocales()) {
                    if (validLocale.getId() == l.getId()) {
                        matched = true;
                        ret.add(vendor);
                        break;
                    }
                }
                if (matched) {
                    continue;
                }

                for (WSWorkgroup w : user.getWorkgroups()) {
                    if (validWorkgroup.getId() == w.getId()) {
                        matched = true;
                        ret.add(vendor);
                        break;
                    }
                }
                if (matched) {
                    continue;
                }
                if (validRole != null) {
                    for (WSRole r : user.getRoles()) {
                        if (validRole.getId() == r.getId()) {
                            matched = true;
                            ret.add(vendor);
                            break;
                        }
                    }
                }

            }
        }

        return ret.toArray(new WSVendor[ret.size()]);
    }

    /**
     * Returns true when at least one user of the vendor meets every criterion: the target locale,
     * the project group's workgroup and, if given, the role. The optional cost-model check comes
     * first. It applies the same per-user test as getApplicableVendors but stops at the first
     * qualifying user.
     */
    public static boolean isVendorValid(WSContext context, WSVendor vendor, WSTask task, WSRole validRole, boolean requireCostConfigured) {
        WSWorkgroup validWorkgroup = task.getProject().getProjectGroup().getWorkgroup();
        WSLocale validLocale = task.getProject().getTargetLocale();

        if (requireCostConfigured) {
            // The cast requires an asset task when cost models are checked.
            WSCostModel[] cms = getAvailableCostModels(context, (WSAssetTask) task, vendor);
            if (cms == null || cms.length == 0) {
                return false; // Not valid, no cost models are available
            }
        }
        boolean matched = false;

        log.debug("Checking v=" + vendor.getName());
        for (WSUser user : vendor.getUsers()) {
            for (WSLocale l : user.getLocales()) {
                if (validLocale.getId() == l.getId()) {
                    matched = true;
                    break;
                }
            }
            if (!matched) {
                continue;
            }
            // Reset so that a locale match alone cannot carry over into the workgroup test.
            matched = false;
            for (WSWorkgroup w : user.getWorkgroups()) {
                if (validWorkgroup.getId() == w.getId()) {
                    matched = true;
                    break;
                }
            }

            if (!matched) {
                continue;
            }

            if (validRole != null) {
                // When validRole is null, matched stays true from the workgroup match, so locale
                // and workgroup are enough.
                matched = false;
                for (WSRole r : user.getRoles()) {
                    if (validRole.getId() == r.getId()) {
                        matched = true;
                        break;
                    }
                }
            }
            // Every path that moves on to the next user leaves matched false, so each user starts
            // unmatched; the break keeps it true for the return below.
            if(!matched) {
                continue;
            } else {
                // If we got this far and we've matched everything we need to match to be valid, then we're valid
                break;
            }
        }

        // A vendor with no users, or none that qualify, gives false.
        if(matched) {
            return true;
        }
        return false;
    }

    /**
     * Same conjunctive test as isVendorValid, applied to every vendor. A vendor is added once any
     * of its users has the target locale, the project group's workgroup and, if given, the role.
     * For target locale 5 and workgroup 9, a user with locales {5} and workgroups {2} fails, while
     * one with {5} and {9} adds the vendor.
     */
    public static WSVendor[] getApplicableVendors(WSContext context, WSTask task, WSRole validRole, boolean requireCostConfigured) {
        WSWorkgroup validWorkgroup = task.getProject().getProjectGroup().getWorkgroup();
        WSLocale validLocale = task.getProject().getTargetLocale();

        // Several users of one vendor can qualify, so the set keeps each vendor once.
        Set<WSVendor> ret = new HashSet<WSVendor>();

        for (WSVendor vendor : context.getUserManager().getVendors()) {
            if (requireCostConfigured) {
                WSCostModel[] cms = getAvailableCostModels(context, (WSAssetTask) task, vendor);
                if (cms == null || cms.length == 0) {
                    continue; // Not valid, no cost models are available
                }
            }
            boolean matched = false;

            log.debug("Checking v=" + vendor.getName());
            for (WSUser user : vendor.getUsers()) {
                for (WSLocale l : user.getLocales()) {
                    if (validLocale.getId() == l.getId()) {
                        matched = true;
                        break;
                    }
                }
                if (!matched) {
                    continue;
                }
                matched = false;
                for (WSWorkgroup w : user.getWorkgroups()) {
                    if (validWorkgroup.getId() == w.getId()) {
                        matched = true;
                        break;
                    }
                }

                if (!matched) {
                    continue;
                }

                if (validRole != null) {
                    matched = false;
                    for (WSRole r : user.getRoles()) {
                        if (validRole.getId() == r.getId()) {
                            matched = true;
                            break;
                        }
                    }
                }
                if(!matched) {
                    continue;
                }
                // Cleared before the next user so that each user's test starts unmatched.
                matched = false;
                ret.add(vendor);
            }
        }

        return ret.toArray(new WSVendor[ret.size()]);
    }

    public static WSCostModel[] getAvailableCostModels(WSContext context, WSAssetTask task, WSVendor v) {
        Set<WSCostModel> ret = new HashSet<WSCostModel>();
        // The project's own cost model decides the scoping configuration; without one, the
        // context's default scoping configuration is used.
        WSScopingConfiguration validScopingConfiguration = (task.getProject().getCostModel() != null) ?
                task.getProject().getCostModel().getScopingConfiguration() :
                context.getScopeManager().getDefaultScopingConfiguration();

        for (WSCostModel c : v.getCostModels()) {
            // A model must share the scoping configuration id and the project's source locale id,
            // and it must have costs for the project's target locale.
            if (validScopingConfiguration.getId() == c.getScopingConfiguration().getId() &&
                    task.getProject().getSourceLocale().getId() == c.getSourceLocale().getId() &&
                    c.getLocaleCosts(task.getProject().getTargetLocale()) != null) {
                // Only the fuzzy price of the first range from the model's scoping configuration
                // is read. A price of exactly 0.0 excludes the model as not priced.
                double cost = c.getLocaleCosts(task.getProject().getTargetLocale()).getFuzzyPrice(c.getScopingConfiguration().getRanges(false)[0]);
                if (cost != 0.0d) {
                    ret.add(c);
                }
            }
        }

        return ret.toArray(new WSCostModel[ret.size()]);
    }

    public static WSUser[] getApplicableUsers(WSContext context, WSProject p, WSRole[] validRoles, WSVendor validVendor) {
        // With treatNullAsValue false, a null vendor or null roles means no restriction on that
        // attribute.
        return getApplicableUsers(context, p, validRoles, validVendor, false);
    }

    public static WSUser[] getApplicableUsers(WSContext context, WSProject p, WSRole[] validRoles, WSVendor validVendor, boolean treatNullAsValue) {
        WSWorkgroup validWorkgroup = p.getProjectGroup().getWorkgroup();
        WSLocale validLocale = p.getTargetLocale();

        Set<WSUser> ret = new HashSet<WSUser>();

        for (WSUser user : context.getUserManager().getUsers()) {
            // A user is skipped if any clause holds. With treatNullAsValue, a null vendor requires
            // the user to have no vendor, and null roles require the user to have no roles. A
            // given vendor must equal the user's vendor. The user must also hold the target locale
            // and the workgroup; both are matched with equals, not by id as the vendor checks do.
            if (!((treatNullAsValue && validVendor == null && user.getVendor() != null) ||
                  (treatNullAsValue && validRoles == null && user.getRoles().length != 0) ||
                  (validVendor != null && !validVendor.equals(user.getVendor())) ||
                  !Arrays.asList(user.getLocales()).contains(validLocale) ||
                  !Arrays.asList(user.getWorkgroups()).contains(validWorkgroup))) {

                // At least one of the given roles is needed; an empty role array therefore admits
                // no users.
                if (validRoles != null) {
                    boolean hasValidRole = false;
                    for (WSRole validRole : validRoles) {
                        if (Arrays.asList(user.getRoles()).contains(validRole)) {
                            hasValidRole = true;
                            break;
                        }
                    }
                    if (!hasValidRole) {
                        continue;
                    }
                }
                ret.add(user);
            }
        }
        return ret.toArray(new WSUser[ret.size()]);
    }

    public static boolean isAssignedToMe(WSContext context, WSAssetTask task) {
        // The current step is cast to a human step, so the task must currently be on one. The
        // context user is matched by id against all user assignees of that step.
        for (WSUser validUser : ((WSHumanTaskStep) task.getCurrentTaskStep()).getAllUserAssignees()) {
            if (context.getUser().getId() == validUser.getId()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts from the project group workgroup's users instead of all users, and applies no vendor
     * filter. The user must hold the target locale, and null roles means any role.
     */
    public static WSUser[] getApplicableUsers(WSContext context, WSProject project, WSRole[] roles) {
        WSWorkgroup workgroup = project.getProjectGroup().getWorkgroup();
        WSLocale validLocale = project.getTargetLocale();

        Set<WSUser> ret = new HashSet<WSUser>();

        workgroup.getUsers();

        for (WSUser user : workgroup.getUsers()) {
            if (!Arrays.asList(user.getLocales()).contains(validLocale)) {
                continue;
            }
            if (roles != null) {
                boolean hasValidRole = false;
                for (WSRole validRole : roles) {
                    if (Arrays.asList(user.getRoles()).contains(validRole)) {
                        hasValidRole = true;
                        break;
                    }
                }
                if (!hasValidRole) {
                    continue;
                }
            }

            ret.add(user);
        }
        // A zero-length array lets toArray allocate one of the right size.
        return ret.toArray(new WSUser[0]);
    }

    public static boolean reassignStep(WSContext context, WSTask task, String stepName, WSUser reassignUser) {
        // Always replaces the existing user assignees on the first step with this name.
        return reassignStep(context, task, stepName, new WSUser[]{reassignUser}, true, 0);
    }

    public static boolean reassignStep(WSContext context, WSTask task, String stepName, WSUser[] reassignUser) {
        return reassignStep(context, task, stepName, reassignUser, true, 0);
    }

    /**
     * Mirrors the role version, but without the "Nobody" check: existing users are replaced or
     * appended to. A null user array in the replace path clears all user assignees, and the append
     * path requires a non-null array.
     */
    public static boolean reassignStep(WSContext context, WSTask task, String stepName, WSUser[] reassignUser, boolean removeExistingAssignment, int stepIndex) {
        if (context.getWorkflowManager().getHumanAction(stepName) == null) {
            throw new WSRuntimeException("The step specified (" + stepName + ") doesn't exist!");
        }
        WSHumanTaskStep step = getStepByName(task, stepName, stepIndex);
        if (step == null) {
            return false;
        }

        WSUser[] userAssignment = null;
        if (removeExistingAssignment) {
            userAssignment = reassignUser;
        } else {
            WSUser[] currentAssignees = step.getUserAssignees();
            userAssignment = new WSUser[currentAssignees.length + reassignUser.length];
            System.arraycopy(currentAssignees, 0, userAssignment, 0, currentAssignees.length);
            System.arraycopy(reassignUser, 0, userAssignment, currentAssignees.length, reassignUser.length);
        }
        if (userAssignment == null) {
            userAssignment = new WSUser[0];
        }
        step.setUserAssignees(userAssignment);

        return true;
    }

    public static WSHumanTaskStep getStepByName(WSTask task, String stepName) {
        // Returns the first human step with this normalized name.
        return getStepByName(task, stepName, 0);
    }

    /**
     * stepIndex selects the n-th human step, counted from zero, whose normalized name equals
     * stepName. Because && short-circuits, stepCount grows only on name matches. For steps
     * Translate, Review, Translate and index 1, the first Translate counts 0, Review is skipped,
     * and the second matches. An index out of range gives null.
     */
    public static WSHumanTaskStep getStepByName(WSTask task, String stepName, int stepIndex) {
        int stepCount = 0;
        WSHumanTaskStep[] steps = task.getHumanSteps();
        for (int x = 0; x < steps.length; x++) {
            if (stepName.equals(getWorkflowStepName(steps[x])) && stepIndex == stepCount++) {
                return steps[x];
            }
        }
        return null;
    }

    /**
     * Assigns only to the first step with the name. A given role becomes the sole role. If only a
     * user is given, existing roles are kept unless replaceExistingAssignments is set or the sole
     * role is "Nobody". If neither is given, roles end up empty. A given user becomes the sole
     * user; otherwise existing users are kept unless replacing. For user U, no role, replace false
     * and roles [Nobody], the step gets users [U] and no roles.
     */
    public static boolean reassignStep(WSContext context, WSTask task, String stepName, WSUser reassignUser, WSRole reassignRole, boolean replaceExistingAssignments) {
        if (context.getWorkflowManager().getHumanAction(stepName) == null) {
            throw new WSRuntimeException("The step specified (" + stepName + ") doesn't exist!");
        }
        WSHumanTaskStep[] steps = task.getHumanSteps();
        for (int x = 0; x < steps.length; x++) {
            // Assignments are computed for every step, but only a name match writes them and ends
            // the loop.
            WSRole[] roles = null;
            if (reassignRole == null && reassignUser != null) {
                roles = steps[x].getRoleAssignees();
                if (roles.length == 1 && roles[0].getName().equals("Nobody")) {
                    roles = new WSRole[0];
                } else if (replaceExistingAssignments) {
                    roles = new WSRole[0];
                }
            } else if (reassignRole != null) {
                roles = new WSRole[]{reassignRole};
            }
            WSUser[] users = null;
            if (reassignUser == null) {
                if (replaceExistingAssignments) {
                    users = null;
                } else {
                    users = steps[x].getUserAssignees();
                }
            } else {
                users = new WSUser[]{reassignUser};
            }
            if (stepName.equals(getWorkflowStepName(steps[x]))) {
                steps[x].setUserAssignees(users != null ? users : new WSUser[0]);
                steps[x].setRoleAssignees(roles != null ? roles : new WSRole[0]);
                return true;
            }
        }
        return false;
    }

    /**
     * Finds a workflow based on the specified name, falling back to treating the name as an ID
     *
     * @param name The name (or ID) of the workflow to find
     * @return The workflow, returns null if the workflow cannot be found
     */
    public static WSWorkflow getWorkflow(WSContext context, String name) {
        WSWorkflow workflow = null;

        // The name is tried first; only when that finds nothing is the same text parsed as a
        // numeric id.
        workflow = context.getWorkflowManager().getWorkflow(name);

        if (workflow == null) {
            // Try to parse the workflow as an ID
            try {
                workflow = context.getWorkflowManager().getWorkflow(Integer.parseInt(name));
            } catch (NumberFormatException e) {
            }
        }
        return workflow;
    }

    public static WSProject[] getActiveProjects(WSProjectGroup projectGroup) {
        List<WSProject> ret = new ArrayList<WSProject>();
        for (WSProject p : projectGroup.getProjects()) {
            // A project counts as active when it has at least one active task, whatever its
            // status; null and empty arrays are both skipped.
            if (p.getActiveTasks() == null || p.getActiveTasks().length == 0) {
                continue;
            }
            ret.add(p);
        }
        return ret.toArray(new WSProject[0]);
    }

    /**
     * @param projectGroup The project group
     * @return Will get all the active tasks across all child projects within this project group
     */
    public static WSTask[] getProjectGroupActiveTasks(WSProjectGroup projectGroup) {
        // Flattens active tasks in project order, then task order within each project. The list is
        // raw, but only WSTask values are added.
        List tasksToTransitionList = new ArrayList();
        WSProject[] allProjects = projectGroup.getProjects();
        for (int x = 0; x < allProjects.length; x++) {
            WSTask[] activeTasks = allProjects[x].getActiveTasks();
            for (int y = 0; y < activeTasks.length; y++) {
                tasksToTransitionList.add(activeTasks[y]);
            }
        }
        return (WSTask[]) tasksToTransitionList.toArray(new WSTask[tasksToTransitionList.size()]);
    }

    public static String getProjecStatus(WSProject project) {
        WSProjectStatus status = project.getProjectStatus();
        // Maps the five known statuses to display labels; any other value gives "Unknown".
        if (status.equals(WSProjectStatus.ACTIVE)) {
            return "Active";
        } else if (status.equals(WSProjectStatus.CANCELLED)) {
            return "Cancelled";
        } else if (status.equals(WSProjectStatus.COMPLETED)) {
            return "Completed";
        } else if (status.equals(WSProjectStatus.NOT_STARTED)) {
            return "Not Started";
        } else if (status.equals(WSProjectStatus.PARTIALLY_COMPLETED)) {
            return "Partially Completed";
        }
        return "Unknown";
    }

    public static String getProjecStatus(WSProjectGroup projectGroup, String localeName) {
        WSProject[] projects = projectGroup.getProjects();
        for (int x = 0; x < projects.length; x++) {
            // Matches the locale name case-insensitively by uppercasing both sides. The first
            // matching project wins, and "n/a" is returned when none match.
            if (localeName.toUpperCase().equals(projects[x].getLocale().getName().toUpperCase())) {
                return WSWorkflowUtils.getProjecStatus(projects[x]);
            }
        }
        return "n/a";
    }

    public static String getWorkflowStepName(WSTask[] tasks) {
        // Uses only the first task's current step; the array must not be empty.
        return getWorkflowStepName(tasks[0]);
    }

    public static boolean hasWorkflowStepName(WSTask task, String name, boolean onlyHuman) {
        // onlyHuman restricts the search to human steps; names are compared exactly, after
        // normalization.
        WSTaskStep[] steps = onlyHuman ? task.getHumanSteps() : task.getSteps();
        for (WSTaskStep step : steps) {
            if (WSWorkflowUtils.getWorkflowStepName(step).equals(name)) {
                return true;
            }
        }
        return false;
    }

    public static String getWorkflowStepName(WSTask task) {
        // A task with no current step has no name, so null is returned.
        if (task.getCurrentTaskStep() == null) {
            return null;
        }
        return getWorkflowStepName(task.getCurrentTaskStep());
    }

    public static String getWorkflowStepName(WSTaskStep step) {
        String stepName = step.getWorkflowStep().getName();
        // Strips a trailing parenthesized suffix along with the one character before it. For
        // "Review (2)", the last "(" is at 7, so substring(0, 6) gives "Review". With no space,
        // "Edit(2)" gives "Edi". A name that starts with "(" is left as is, since indexOf must be
        // above 0.
        if (stepName.indexOf("(") > 0 && stepName.endsWith(")")) {
            stepName = stepName.substring(0, stepName.lastIndexOf("(") - 1);
        }
        return stepName;
    }


}

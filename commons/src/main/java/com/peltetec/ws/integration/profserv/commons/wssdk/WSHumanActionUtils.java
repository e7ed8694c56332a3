/*
 * Helpers for human workflow steps shown in dialog pages. They check that a selection of tasks
 * covers every matching task on one step, and complete a named transition on each task that is on
 * a human step. They also build the next-step radio table with a comments box, and close the
 * dialog while telling the opener page to reload or resubmit. The transition is resolved by name
 * from the offered transitions before any task is touched. The project-group checks collect active
 * tasks that share a source node and compare their workflow step names.
 */
package com.peltetec.ws.integration.profserv.commons.wssdk;

import com.peltetec.ws.integration.profserv.commons.wssdk.ui.WSHtmlInputRadioButton;
import com.peltetec.ws.integration.profserv.commons.wssdk.ui.WSHtmlTable;
import com.peltetec.ws.integration.profserv.commons.wssdk.ui.WSHtmlTextArea;
import com.peltetec.ws.integration.profserv.commons.wssdk.ui.WSSDKDialog;
import com.peltetec.ws.integration.profserv.commons.wssdk.ui.WSStringDictionary;
import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.WSRuntimeException;
import com.peltetec.wssdk.ais.WSNode;
import com.peltetec.wssdk.asset.WSAssetTask;
import com.peltetec.wssdk.workflow.WSHumanTaskStep;
import com.peltetec.wssdk.workflow.WSProject;
import com.peltetec.wssdk.workflow.WSProjectGroup;
import com.peltetec.wssdk.workflow.WSTask;
import com.peltetec.wssdk.workflow.WSTaskStep;
import com.peltetec.wssdk.workflow.WSWorkflowTransition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class WSHumanActionUtils {


    private static Logger log = Logger.getLogger(WSHumanActionUtils.class);

    /**
     * Dictionary keys for the two row labels of the transitions table.
     */
    private static final String KEY_NEXT_STEP = "common.nextstep";

    private static final String KEY_COMMENTS = "common.comments";

    /**
     * Refresh types for closeDialog; any other value, such as the -1 passed by the one-argument
     * overload, falls back to REFRESH.
     */
    public static final int REFRESH = 0;
    public static final int RESUBMIT = 1;
    public static final int RESUBMIT_DONT_CLOSE = 2;


    /**
     * Sets the script that runs in the opener window on close, then closes the dialog.
     */
    public static void closeDialog(WSSDKDialog dialog, int refreshType) {
      switch (refreshType) {
        case REFRESH:{
          dialog.setCloseScript("opener.document.location=opener.document.location;");
          break;
        }
        case RESUBMIT:{
          dialog.setCloseScript("window.opener.document.forms[0].submit();");
          break;
        }
        case RESUBMIT_DONT_CLOSE:{
          // Sets the opener's refreshOnly field to 'true' before submitting its first form, and
          // returns, so close() is not reached for this type.
          dialog.setCloseScript("window.opener.document.forms[0].refreshOnly.value='true';window.opener.document.forms[0].submit();");
          return;
        }
        default:{
            // Unknown types are handled as REFRESH by recursing with that type.
            closeDialog(dialog, REFRESH);
            break;
        }
      }
      dialog.close();

    }

  public static void closeDialog(WSSDKDialog dialog) {
    closeDialog(dialog, -1);
  }


  /**
   * Without a context the assignment check is skipped, so every matching task in the project must
   * be selected, whoever holds it.
   */
  public static boolean checkAllTasksSelected(WSTask[] tasks) {
      return checkAllTasksSelected(null, tasks);
  
  }


  /**
   * True only when the tasks share one step and each task of the first task's project that matches
   * all of these appears in the array: same step name, same workflow name, on a human step,
   * outside Translated Content Retrieval, and assigned to the current user when a context is
   * given.
   */
  public static boolean checkAllTasksSelected(WSContext context, WSTask[] tasks) {
        // An empty array counts as not all selected.
        if (tasks.length ==0) return false;
        WSTask keyTask = tasks[0];

        if (!checkTasksStep(tasks)) return false;

        WSWorkflowUtils.getWorkflowStepName(tasks);

        String wfName = keyTask.getWorkflow().getName();
        List selectedTasks = Arrays.asList(tasks);
        String keyStepName = WSWorkflowUtils.getWorkflowStepName(keyTask);
        WSTask[] allTasks = keyTask.getProject().getTasks();
        for (int x=0;x<allTasks.length;x++) {
            WSTask currentAllTask = allTasks[x];
            if ( (keyStepName.equals(WSWorkflowUtils.getWorkflowStepName(currentAllTask)))
                      && ((context == null)|| ( WSWorkflowUtils.isAssignedToMe(context, (WSAssetTask)currentAllTask)) )
                      && (wfName.equals(currentAllTask.getWorkflow().getName())
                      && (currentAllTask.getCurrentTaskStep() instanceof WSHumanTaskStep) && (!WSWorkflowUtils.getWorkflowStepName(currentAllTask).contains("Translated Content Retrieval")))){
                // Membership uses List.contains, so tasks are matched by equals; for example,
                // three matching project tasks with two selected returns false at the missing one.
                if (!selectedTasks.contains(currentAllTask)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Tasks that are not on a human step, or whose step name contains Translated Content
     * Retrieval, are ignored. Each remaining task is compared by workflow step name with the
     * previous one, so an empty array returns true. For example, steps Review, Review, Translate
     * return false at the third.
     */
    public static boolean checkTasksStep(WSTask[] tasks) {
         WSTask prevTask = null;
         for (int x=0; x<tasks.length;x++) {
                if ( (!WSWorkflowUtils.getWorkflowStepName(tasks[x]).contains("Translated Content Retrieval")) && (tasks[x].getCurrentTaskStep() instanceof WSHumanTaskStep) ) {
                    if (tasks[x]!=null) {
                        
                        if ((prevTask != null) && (!tasks[x].getCurrentTaskStep().getWorkflowStep().getName().equals(prevTask.getCurrentTaskStep().getWorkflowStep().getName()))) {
                            return false;
                        }
                        prevTask = tasks[x];
                    }
                }
            }
        return true;
    }



      public static void completeWorkflowStep(WSContext context, WSTask[] tasks,
                                              String transitionName,
                                              String transitionDescription,
                                              WSWorkflowTransition[] completionTransitions) {

        // Resolved before the loop, so an unknown transition name throws before any task is
        // completed.
        WSWorkflowTransition completionTransition = getWorkflowCompletionTransition(transitionName, completionTransitions);
        for (int i = 0; i < tasks.length; i++) {

          // Tasks not on a human step are skipped without error; each other task is completed in
          // its own call with a one-element array.
          if (tasks[i].getCurrentTaskStep() instanceof WSHumanTaskStep) {
	          context.getWorkflowManager().completeCurrentTaskStep(new WSTask[]{tasks[i]},
	                                                               completionTransition,
	                                                               transitionDescription);
	          }
        }
      }



    public static WSWorkflowTransition getWorkflowCompletionTransition(String transitionName, WSWorkflowTransition[]
            completionTransitions) {
        // Exact, case-sensitive name match where the first match wins; no match, including a null
        // name, throws.
        for (int i = 0; i < completionTransitions.length; i++) {
            WSWorkflowTransition transition = completionTransitions[i];
            if (transition.getName().equals(transitionName)) {
                return transition;
            }
        }
        throw new WSRuntimeException("Invalid Completion Transition was selected.");
    }


    public static WSHtmlTable getTransitionsTable(WSContext context, HttpServletRequest request,
                                                  HttpServletResponse response,
                                                  String[] transitions) {
        // Each name maps to itself, so duplicate names collapse into one radio button.
        Map<String, String> transitionMap = new HashMap<String, String>();
        for (String transition : transitions) {
            transitionMap.put(transition, transition);
        }
        return getTransitionsTable(context, request, response, transitionMap);
    }


    public static WSHtmlTable getTransitionsTable(WSContext context, HttpServletRequest request,
                                                  HttpServletResponse response,
                                                  Map<String, String> transitionMap) {
        // Two-column outer table with labels on the left and the radio list and comments box on
        // the right; escaping is off for both tables so the nested HTML is rendered.
        WSHtmlTable table = new WSHtmlTable(context, request, response, 2, false);
        WSStringDictionary dict = new WSStringDictionary(context.getUser(), context);
        String nextStepLabel = dict.getString(KEY_NEXT_STEP);
        String commentsLabel = dict.getString(KEY_COMMENTS);

        table.setEscaping(false);

        WSHtmlTable tansitionsTable = new WSHtmlTable(context, request, response, 1, false);
        tansitionsTable.setEscaping(false);

        String currentSelection = request.getParameter("nextStep");
        // Order follows the map's key set; for a HashMap that order is unspecified, so which
        // transition is first, and preselected, is too.
        String[] transitions = transitionMap.keySet().toArray(new String[0]);
        for (int x = 0; x < transitions.length; x++) {
            boolean checked = false;
            // without a current selection the first transition is preselected
            if ((currentSelection != null && !"".equals(currentSelection)) || x != 0) {
                // A selection that matches no key leaves every button unchecked.
                if (transitions[x].equals(currentSelection)) {
                    checked = true;
                }
            } else {
                checked = true;
            }
            WSHtmlInputRadioButton button = new WSHtmlInputRadioButton(context, request, response, "nextStep", transitionMap.get(transitions[x]), transitions[x], Boolean.valueOf(checked));
            tansitionsTable.addRow(button);
        }
        tansitionsTable.setAttribute("cellpadding", "0");
        tansitionsTable.setAttribute("border", "0");
        tansitionsTable.setAttribute("cellspacing", "0");
        table.addRow(new Object[]{nextStepLabel + ": ", tansitionsTable});
        table.addRow(new Object[]{commentsLabel + ": ", new WSHtmlTextArea(context, request, response, "comments", "")});
        table.setAttribute("width", "425");
        table.setAttribute("cellpadding", "5");
        table.setAttribute("cellspacing", "2");
        table.setAttribute("border", "0");
        table.setColAttribute(0, "class", "prop_table_left_side");
        table.setColAttribute(1, "class", "prop_table_right_side");
        table.setColAttribute(1, "width", "250");
        return table;
    }

    /**
     *  return true if all tasks of the same project group with the same source node are on the same step
     */
    public static boolean checkIfAllTasksOfProjectGroupWithTheSameSourceNodeAreOnTheSameStep(WSContext context, WSTask task){
    	// Starts true, so an empty list of matching tasks counts as valid.
    	boolean valid = true;
    	
    	WSProjectGroup pg = task.getProject().getProjectGroup();
    	WSNode sourceNode = task.getSourceAisNode();
    	
    	WSTaskStep currentStep = task.getCurrentTaskStep();
    	// The list holds at most one active task per project of the group.
    	List<WSAssetTask> tasks = getAllTasksOfTheProjectGroupWithTheSameAsset(context, pg, sourceNode);
    	for (Iterator iterator = tasks.iterator(); iterator.hasNext();) {
			WSTask t = (WSAssetTask) iterator.next();
			
			// Compared by workflow step name, not by step object; the first mismatch stops the
			// loop.
			if( !currentStep.getWorkflowStep().getName().equals(t.getCurrentTaskStep().getWorkflowStep().getName())){
				valid = false;
				break;
			}

		}
        
        return valid;
    }
    
    /**
     * return all tasks of the project group with the same source node as the task
     */
    public static List<WSAssetTask> getAllTasksOfTheProjectGroupWithTheSameAsset(WSContext context, WSProjectGroup pg, WSTask task){
    	WSNode sourceNode = task.getSourceAisNode();
    	return getAllTasksOfTheProjectGroupWithTheSameAsset(context, pg, sourceNode);
    }
    
    /**
     * return all tasks of the project group with the same source node as the given one
     */
    public static List<WSAssetTask> getAllTasksOfTheProjectGroupWithTheSameAsset(WSContext context, WSProjectGroup pg, WSNode sourceNode){
    	
    	List<WSAssetTask> tasks = new ArrayList<WSAssetTask>();
    	for (WSProject p : pg.getProjects()) {
			for (WSTask t : p.getActiveTasks()) {
				
				// Every active task is cast, so a task of another type throws ClassCastException.
				WSAssetTask assetTask = (WSAssetTask) t;
				WSNode node = t.getSourceAisNode();
				
				// A task with a null source node throws here; the break keeps only the first
				// matching active task of each project.
				if(node.equals(sourceNode)){
					tasks.add(assetTask);
					break;
				}
			}
		}
    	
    	return tasks;

    }

}

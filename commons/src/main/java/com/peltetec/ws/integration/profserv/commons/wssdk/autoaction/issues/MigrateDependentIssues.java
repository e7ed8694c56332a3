/*
 * Copies each open dependent issue on the given tasks into a new independent issue, replays its
 * history on the copy, then closes the original with a fixed marker note. The marker also works as
 * a skip flag: an issue whose latest history note equals it is passed over, so a rerun does not
 * duplicate work. The creation step and each history update run as separate WSRunnable
 * transactions through WSContextManager.run. Each update finds the new issue by id through the
 * core context. Control returns "Done" with the number migrated.
 */
package com.peltetec.ws.integration.profserv.commons.wssdk.autoaction.issues;

import com.peltetec.ws.integration.profserv.commons.wssdk.autoaction.WSCustomProjectAutomaticAction;
import com.peltetec.ws.issue.IndependentIssue;
import com.peltetec.ws.issue.Issue;
import com.peltetec.ws.sdkcore.WSContextImp;
import com.peltetec.ws.sdkcore.issue.WSIndependentIssueImp;
import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.WSContextManager;
import com.peltetec.wssdk.WSRunnable;
import com.peltetec.wssdk.asset.WSAssetTask;
import com.peltetec.wssdk.component.autoaction.WSActionResult;
import com.peltetec.wssdk.issue.WSDependentIssue;
import com.peltetec.wssdk.issue.WSIndependentIssue;
import com.peltetec.wssdk.issue.WSIssueHistory;
import com.peltetec.wssdk.issue.WSIssueSeverity;
import com.peltetec.wssdk.issue.WSIssueStatus;
import com.peltetec.wssdk.user.WSRole;
import com.peltetec.wssdk.user.WSUser;
import com.peltetec.wssdk.workflow.WSProject;

public class MigrateDependentIssues extends WSCustomProjectAutomaticAction {
   /**
    * One text serves three roles: the new issue's initial note, the closing note on the original,
    * and the marker that identifies already-migrated issues.
    */
   private static final String _ARCHIVE_MSG = "Auto-migrated dependent issue to independent issue.";

   public WSActionResult execute(WSContext context, WSAssetTask[] assetTasks) {
      int count = 0;
      for (WSAssetTask assetTask : assetTasks) {
         // Get all open issues
         WSDependentIssue[] dependentIssues = assetTask.getIssues(true);

         // Migrate dependent issues
         for (WSDependentIssue dependentIssue : dependentIssues) {
            // Skip issues that have already been archived
            if (_ARCHIVE_MSG.equals(dependentIssue.getLastHistory().getNotes())) {
               // Skipped issues are not counted, so the message reports only issues migrated in
               // this run.
               continue;
            }

            count++;

            // Create a new independent issue representing the dependent issue
            int issueId = createIssue(context, dependentIssue, assetTasks[0].getProject());

            // Record each history item of the dependent issue on the independent issue
            for (WSIssueHistory history : dependentIssue.getHistory()) {
               // History is replayed in the order getHistory returns it, each entry as its own
               // transaction.
               updateMigratedIssue(context, issueId, history, dependentIssue);
            }

            // Archive dependent issue
            dependentIssue.update(WSIssueStatus.CLOSED, dependentIssue.getIssueSeverity(), _ARCHIVE_MSG);
         }
      }
      // For example, two tasks with one unmigrated open issue each give "Migrated 2 issue(s)."
      return new WSActionResult("Done", "Migrated " + count + " issue(s).");
   }

   /**
    * Every issue is created against the project of the first task in the array, whichever task it
    * came from. The locale and workgroup ids come from that project, and the user id from the
    * author of the dependent issue's first history entry.
    */
   private int createIssue(final WSContext context, final WSDependentIssue dependentIssue, final WSProject project) {
      CreateIssueTransaction ci = new CreateIssueTransaction(
            dependentIssue.getTitle(),
            dependentIssue.getIssueSeverity(),
            project.getTargetLocale().getId(),
            project.getProjectGroup().getWorkgroup().getId(),
            dependentIssue.getHistory()[0].getUpdatedByUser().getId()
      );
      WSContextManager.run(context, ci);
      // Reads the id the runnable stored during run.
      return ci.getIssueId();
   }

   /**
    * Replays one history entry, taking status, user and notes from the entry and severity from the
    * dependent issue's current value.
    */
   private void updateMigratedIssue(final WSContext context, final int issueId, final WSIssueHistory history, final WSDependentIssue dependentIssue) {
      UpdateIssueTransaction ui = new UpdateIssueTransaction(
            issueId,
            history.getStatus(),
            dependentIssue.getIssueSeverity(),
            history.getUpdatedByUser().getId(),
            history.getNotes());
      WSContextManager.run(context, ui);
   }

   /**
    * Creates an independent issue in its own transaction.
    */
   class CreateIssueTransaction implements WSRunnable {
      /**
       * Holds -1 until run stores the created issue's id.
       */
      private int issueId = -1;
      private String title = null;
      private WSIssueSeverity issueSeverity = null;
      private int localeId = -1;
      private int workgroupId = -1;
      private int userId = -1;

      public CreateIssueTransaction(String title, WSIssueSeverity issueSeverity, int localeId, int workgroupId, int userId) {
         this.title = title;
         this.issueSeverity = issueSeverity;
         this.localeId = localeId;
         this.workgroupId = workgroupId;
         this.userId = userId;
      }

      public boolean run(WSContext context) {
         // The new issue gets no roles, and the marker text becomes its first note.
         WSIndependentIssue independentIssue = context.getIssueManager().createIndependentIssue(
               title,
               issueSeverity,
               context.getUserManager().getLocale(localeId),
               context.getUserManager().getWorkgroup(workgroupId),
               new WSRole[0],
               new WSUser[] { context.getUserManager().getUser(1) }, // Assigned to the user with id 1
               _ARCHIVE_MSG);
         issueId = independentIssue.getId();
         return true;
      }

      public int getIssueId() {
         return issueId;
      }
   }

   /**
    * Updates an independent issue in its own transaction.
    */
   class UpdateIssueTransaction implements WSRunnable {
      private int issueId = -1;
      private WSIssueStatus status = null;
      private WSIssueSeverity severity = null;
      private String notes = null;
      private int userId = -1;

      public UpdateIssueTransaction(int issueId, WSIssueStatus status, WSIssueSeverity severity, int userId, String notes) {
         this.status = status;
         this.severity = severity;
         this.issueId = issueId;
         this.userId = userId;
         this.notes = notes;
      }

      public boolean run(WSContext context) {
         // The issue is fetched afresh by id from this run's context, not carried over from the
         // create step.
         WSIndependentIssue independentIssue = getIssueById(context, issueId);
         // Each replayed entry assigns the issue to that entry's author alone, with no roles.
         independentIssue.update(
               status,
               severity,
               new WSRole[0],
               new WSUser[] { context.getUserManager().getUser(userId) },
               notes);
         return true;
      }
   }

   /**
    * Requires the context to be a WSContextImp and the stored issue to be an IndependentIssue,
    * otherwise the casts throw ClassCastException.
    */
   private WSIndependentIssue getIssueById(WSContext context, int issueId) {
      // Extract core context from wssdk and get the issue.
      com.peltetec.ws.WSContext coreContext = ((WSContextImp) context).getWsContext();
      Issue coreIssue = coreContext.getObjectManager().getIssue(issueId);
      // Wraps the core issue in the SDK implementation so the caller can use the SDK update
      // method.
      return new WSIndependentIssueImp(coreContext, (IndependentIssue) coreIssue);
   }

   public String[] getReturns() {
      return new String[]{"Done"};
   }

   public String getName() {
      return "Migrate dependent issues";
   }

   public String getDescription() {
      return "Migrates dependent (task-related) issues to independent issues, to ensure they will not be archived";
   }
}

/*
 * Defines a project-level set-attributes step where a user picks a workflow, target locales, a due
 * date and a work order attachment, and then new projects are created from the current tasks. On
 * completion, handleComplete reads the workflow and locales from the submitted form. It creates
 * projects in the first task's project group and copies the kept attributes (due date and
 * attachment) onto each new project's active tasks. After that it clears every attribute named
 * here on the source side. Every attribute list is built fresh on each call.
 */
package com.peltetec.ws.integration.profserv.commons.sample.servlet;

import com.peltetec.ws.integration.profserv.commons.wssdk.WSAAUtils;
import com.peltetec.ws.integration.profserv.commons.wssdk.WSAisUtils;
import com.peltetec.ws.integration.profserv.commons.wssdk.WSAttributeUtils;
import com.peltetec.ws.integration.profserv.commons.wssdk.WSUtils;
import com.peltetec.ws.integration.profserv.commons.wssdk.WSWorkflowUtils;
import com.peltetec.ws.integration.profserv.commons.wssdk.servlet.BaseSetAttributes;
import com.peltetec.ws.integration.profserv.commons.wssdk.ui.WSHtmlComponent;
import com.peltetec.ws.integration.profserv.commons.wssdk.ui.WSSDKDialog;
import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.WSRuntimeException;
import com.peltetec.wssdk.ais.WSNode;
import com.peltetec.wssdk.asset.WSAssetTask;
import com.peltetec.wssdk.attribute.WSAttributable;
import com.peltetec.wssdk.user.WSLocale;
import com.peltetec.wssdk.workflow.WSProject;
import com.peltetec.wssdk.workflow.WSWorkflow;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CreateTranslationProjectControlWorkflowUI extends BaseSetAttributes
{

   /**
    * Kept attribute: it is copied to the new projects' tasks and is not required.
    */
   public static final String _WORKORDER_ATTACHMENT = "work_order";
   public static final String _TEMP_DUE_DATE = "due_date";
   public static final String _WORKFLOW = "workflow";
   public static final String _LOCALES = "locales";

   /**
    * handleComplete compares the request's nextStep parameter only against the cancel label, so
    * any other value, including the create label, goes on to create projects.
    */
   private static final String TRANSITION_CREATE = "Create Project(s)";
   private static final String TRANSITION_CANCEL = "Cancel";

   public AttributableType getAttributableType()
   {
      return AttributableType.PROJECT;
   }

   /**
    * tasks[0] must exist. Only workflow and locales get custom controls, which leave out the
    * first task's workflow and its project's target locale. Every other name returns null.
    */
   public WSHtmlComponent getCustomSelector(final WSContext context, final WSAssetTask[] tasks, final String attrName, final HttpServletRequest request,
                                            final HttpServletResponse response, final WSAttributable[] wsAttributable)
   {
      if (_WORKFLOW.equals(attrName))
      {
         // The value shown as current is the workflow attribute stored on the first attributable.
         return WSAttributeUtils.getWorkflowDisplayableValue(context, request, response, _WORKFLOW, wsAttributable[0].getAttribute(_WORKFLOW), new WSWorkflow[]{tasks[0].getWorkflow()});
      }
         else if (_LOCALES.equals(attrName))
      {
         return WSAttributeUtils.getLocaleSelectionTable(context, tasks[0].getProject(), request, response, _LOCALES, wsAttributable[0].getAttribute(_LOCALES), 
                 new WSLocale[]{tasks[0].getProject().getTargetLocale()});
      }
      return null;
   }

   public boolean handleComplete(final WSContext context, final WSAssetTask[] tasks, final HttpServletRequest request, final HttpServletResponse response, final WSSDKDialog dialog)
   {
      // Cancel returns true at once: nothing is created, and the stored attributes stay untouched
      // because cleanup runs only after creation succeeds.
      if (TRANSITION_CANCEL.equals(request.getParameter("nextStep")))
      {
         return true;
      }
      // Source nodes come from all tasks, while the locales and the workflow come from the
      // submitted form values, not from stored attributes.
      final WSNode[] nodes = WSAisUtils.getSourceNodes(tasks);
      final WSLocale[] targetLocales = WSUtils.getLocales(context, request.getParameterValues(_LOCALES));
      final WSWorkflow workflow = WSWorkflowUtils.getWorkflow(context, request.getParameter(_WORKFLOW));

      return createProject(tasks, nodes, targetLocales, workflow);
   }

   public List validateInput(final WSContext context, final HttpServletRequest request, final HttpServletResponse response, final WSAttributable[] wsAttributable, final WSSDKDialog dialog, final List errors)
   {
      //Simple validator
      try
      {
         // An unparseable date adds an error below. A missing date or a future date passes.
         Date tempDate = formatDate(request.getParameter(_TEMP_DUE_DATE));
         // The check compares with the current instant, including time of day.
         if (tempDate != null && tempDate.before(new Date(System.currentTimeMillis())))
         {
            // Inserted at due_date's position in getAttributeNames, which is 0 because
            // non-transient names come first, so this message always goes to the front of the
            // error list.
            errors.add(getAttributeNames().indexOf(_TEMP_DUE_DATE), dict.getString(getGenericUIToken()+".setError")+" '"+"Due Date"+"': "+"Can't be before current date!");
         }
      } catch (ParseException e)
      {
         // A parse failure is appended at the end instead and carries the parser's own message.
         errors.add(dict.getString(getGenericUIToken()+".setError")+" '"+"Due Date"+"': "+e.getMessage());
      }

      return errors;
   }

   private boolean createProject(final WSAssetTask[] tasks, final WSNode[] nodes, final WSLocale[] targetLocales, final WSWorkflow workflow)
   {
      // A null or empty result reports failure, and the source attributes are left in place.
      final WSProject[] newProjects = tasks[0].getProject().getProjectGroup().createProjects(targetLocales, nodes, workflow);
      if (newProjects == null || newProjects.length == 0)
      {
         return false;
      }

      for (int x=0;x<newProjects.length;x++)
      {
         // Source and target arrays are paired by index, so copyNonTransientAttributes throws
         // unless they match in length; for example, two source tasks need exactly two active
         // tasks in every new project.
         copyNonTransientAttributes(getAttributableObject(tasks), getAttributableObject(WSAAUtils.getAssetTasks(newProjects[x].getActiveTasks())));
      }

      // Runs only after every copy, since clearing first would leave nothing to copy; it clears
      // transient and non-transient names alike.
      cleanup(getAttributableObject(tasks));
      return true;
   }

   private void copyNonTransientAttributes(final WSAttributable[] source, final WSAttributable[] target)
   {
      List attrs = getNonTransientAttributeNames();
      Iterator it = attrs.iterator();

      if (source.length != target.length)
      {
         throw new WSRuntimeException("Source and target attributable objects are different lengths!");
      }

      while (it.hasNext())
      {
         String attrName = (String) it.next();
         for (int x=0;x<source.length;x++)
         {
            // The due date is read as a date and applied through setDueDate, while every other
            // attribute is copied as its raw value.
            if (attrName.equals(_TEMP_DUE_DATE))
            {
               setDueDate(target[x], WSAttributeUtils.getDateAttribute(this, source[x], attrName));
            }
            else target[x].setAttribute(attrName, source[x].getAttribute(attrName));
         }
      }
   }

   private void cleanup(final WSAttributable[] attributable)
   {
      List attrs = getAttributeNames();
      Iterator it = attrs.iterator();

      while (it.hasNext())
      {
         String attrName = (String) it.next();
         for (int x=0;x<attributable.length;x++)
         {
            // Setting null clears each name from getAttributeNames on each source object.
            attributable[x].setAttribute(attrName, null);
         }
      }
   }

   public String[] getSupportedTransitionNames()
   {
      return new String[]{TRANSITION_CREATE, TRANSITION_CANCEL};
   }

   public List getAttributeNames()
   {
      // Non-transient names come first, which puts due_date at index 0 for validateInput.
      List attrs = new ArrayList();
      attrs.addAll(getNonTransientAttributeNames());
      attrs.addAll(getTransientAttributeNames());
      return attrs;
   }

   /**
    * These attributes are deleted once they finish setting attributes and go to the next task
    *
    * @return List String instances for attribute names to be deleted
    */
   public List getTransientAttributeNames()
   {
      List attrs = new ArrayList();
      attrs.add(_WORKFLOW);
      attrs.add(_LOCALES);
      return attrs;
   }

   /**
    * These attributes are not deleted once they finish setting attributes and go to the next task
    * 
    * @return List String instances for attribute names to be kept
    */
   public List getNonTransientAttributeNames()
   {
      List attrs = new ArrayList();
      attrs.add(_TEMP_DUE_DATE);
      attrs.add(_WORKORDER_ATTACHMENT);
      return attrs;
   }

   /**
    * Workflow, locales and due date are required, while the work order attachment is optional.
    */
   public List getRequiredAttributes()
   {
      List attrs = new ArrayList();
      attrs.addAll(getTransientAttributeNames());
      attrs.add(_TEMP_DUE_DATE);
      return attrs;
   }

   public List getReadOnlyAttributes()
   {
      return new ArrayList();
   }

   /**
    * The built-in due date is hidden and not required because this step collects its own due_date
    * attribute.
    */
   public boolean showDueDate()
   {
      return false;
   }

   public boolean isDueDateRequired()
   {
      return false;
   }

   public String getCustomUIToken()
   {
      return "pretranslate";
   }

   public String getDescription()
   {
      return "Allows the selection of due date, workflow and file attachments";
   }

   public String getName()
   {
      return "Control Workflow Set Pre-Translation Attributes";
   }

   public String getVersion()
   {
      return "1.0";
   }
}

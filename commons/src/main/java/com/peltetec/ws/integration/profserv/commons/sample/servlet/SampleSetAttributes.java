/*
 * Minimal task-level set-attributes step that lists four free-form attributes, none of them
 * required or read-only, with the built-in due date both shown and required. All behaviour beyond
 * these declarations comes from BaseSetAttributes.
 */
package com.peltetec.ws.integration.profserv.commons.sample.servlet;

import com.peltetec.ws.integration.profserv.commons.wssdk.servlet.BaseSetAttributes;

import java.util.ArrayList;
import java.util.List;

public class SampleSetAttributes extends BaseSetAttributes
{
   public AttributableType getAttributableType()
   {
      return AttributableType.TASK;
   }

   public List getAttributeNames()
   {
      // Names come back in this order, and a new list is built on each call.
      List attrs = new ArrayList();
      attrs.add("projectOwner"); //$NON-NLS-1$
      attrs.add("designer"); //$NON-NLS-1$
      attrs.add("printReadyOriginal"); //$NON-NLS-1$
      attrs.add("printReadyPDFPreview"); //$NON-NLS-1$

      return attrs;
   }

   public List getReadOnlyAttributes()
   {
      return new ArrayList();
   }

   public List getRequiredAttributes()
   {
      return new ArrayList();
   }

   @Override
   public boolean showDueDate()
   {
      return true;
   }

   @Override
   public boolean isDueDateRequired()
   {
      return true;
   }

   public String getCustomUIToken()
   {
      return "test"; //$NON-NLS-1$
   }

   public String getDescription()
   {
      return "Sample"; //$NON-NLS-1$
   }

   public String getName()
   {
      return "Sample"; //$NON-NLS-1$
   }

   public String getVersion()
   {
      return "1.0"; //$NON-NLS-1$
   }
}

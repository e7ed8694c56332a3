/*
 * Static helpers that connect attributable workflow objects to HTML form widgets and back. Typed
 * getters and setters route through _internalGetAttribute and _internalSetAttribute, which look
 * the attribute up with validateAttr; missing or unsupported attributes go to handleError, which
 * records the message on a page or UI hook parent or else throws. The widget builders let a
 * request parameter with the same id override the stored value, so a resubmitted form shows what
 * was posted, and _getDisplayableValue picks the builder from the descriptor type. Date widgets
 * take their pattern and separator from the user's SHORT locale date format, and a refreshOnly
 * request parameter switches editable fields to show posted values only.
 */
package com.peltetec.ws.integration.profserv.commons.wssdk;

import com.peltetec.ws.integration.profserv.commons.CollectionUtils;
import com.peltetec.ws.integration.profserv.commons.wssdk.ui.WSHtmlComponent;
import com.peltetec.ws.integration.profserv.commons.wssdk.ui.WSHtmlContainer;
import com.peltetec.ws.integration.profserv.commons.wssdk.ui.WSHtmlImage;
import com.peltetec.ws.integration.profserv.commons.wssdk.ui.WSHtmlInput;
import com.peltetec.ws.integration.profserv.commons.wssdk.ui.WSHtmlInputCheckbox;
import com.peltetec.ws.integration.profserv.commons.wssdk.ui.WSHtmlInputFile;
import com.peltetec.ws.integration.profserv.commons.wssdk.ui.WSHtmlInputText;
import com.peltetec.ws.integration.profserv.commons.wssdk.ui.WSHtmlLink;
import com.peltetec.ws.integration.profserv.commons.wssdk.ui.WSHtmlPage;
import com.peltetec.ws.integration.profserv.commons.wssdk.ui.WSHtmlSelect;
import com.peltetec.ws.integration.profserv.commons.wssdk.ui.WSHtmlTable;
import com.peltetec.ws.integration.profserv.commons.wssdk.ui.WSHtmlTextArea;
import com.peltetec.ws.integration.profserv.commons.wssdk.ui.WSHtmlUIHook;
import com.peltetec.ws.integration.profserv.commons.wssdk.ui.WSPopupLink;
import com.peltetec.ws.integration.profserv.commons.wssdk.ui.WSStringDictionary;
import com.peltetec.ws.sdkcore.linguistic.WSLanguageImp;
import com.peltetec.wssdk.WSAttributeNotSupportedException;
import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.WSRuntimeException;
import com.peltetec.wssdk.ais.WSAisException;
import com.peltetec.wssdk.ais.WSNode;
import com.peltetec.wssdk.asset.WSAssetTask;
import com.peltetec.wssdk.attribute.WSAttributable;
import com.peltetec.wssdk.attribute.WSAttributeDescriptorType;
import com.peltetec.wssdk.attribute.WSAttributeValue;
import com.peltetec.wssdk.attribute.WSBooleanAttributeValue;
import com.peltetec.wssdk.attribute.WSDateAttributeValue;
import com.peltetec.wssdk.attribute.WSFileAttributeValue;
import com.peltetec.wssdk.attribute.WSIntegerAttributeValue;
import com.peltetec.wssdk.attribute.WSSelectStringAttributeValue;
import com.peltetec.wssdk.attribute.WSUserAttributeValue;
import com.peltetec.wssdk.costmodel.WSCostModelEvaluationResult;
import com.peltetec.wssdk.linguistic.WSLanguage;
import com.peltetec.wssdk.linkage.WSLink;
import com.peltetec.wssdk.linkage.WSLinkActivityStatus;
import com.peltetec.wssdk.linkage.WSLinkInheritanceStatus;
import com.peltetec.wssdk.user.WSLocale;
import com.peltetec.wssdk.user.WSRole;
import com.peltetec.wssdk.user.WSUser;
import com.peltetec.wssdk.user.WSVendor;
import com.peltetec.wssdk.user.WSWorkgroup;
import com.peltetec.wssdk.workflow.WSProject;
import com.peltetec.wssdk.workflow.WSProjectGroup;
import com.peltetec.wssdk.workflow.WSProjectStatus;
import com.peltetec.wssdk.workflow.WSTask;
import com.peltetec.wssdk.workflow.WSWorkflow;

import java.io.File;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Currency;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Category;

public class WSAttributeUtils {
    /**
     * JavaScript placed on the page by the locale selection table: handle_selectAll looks up the
     * form field named by id and the select-all checkbox in the first form through eval, then
     * copies the select-all checked state onto every box in that field. It depends on all locale
     * checkboxes sharing one name, as the table builds them.
     */
    public static final String _SELECT_ALL_JS =
            "function handle_selectAll(id,selectAllId) {\n" +
                    "        eval('var boxes = document.forms[0].' + id);\n" +
                    "        eval('var checked = document.forms[0].' + selectAllId + '.checked');\n" +
                    "        for (i = 0; i<boxes.length; i++)\n" +
                    "        {\n" +
                    "            boxes[i].checked = checked;\n" +
                    "        }\n" +
                    "    }";

    /**
     * log4j Category used to log date formatting failures and cost formatting errors.
     */
    private static final Category log = Category.getInstance(WSAttributeUtils.class.getName());

    /**
     * Uses the descriptor's external name as the label, so the label follows the display name
     * rather than the internal attribute name.
     */
    public static String getDisplayableKey(WSAttributeValue attribValue, boolean required) {
        return getDisplayableKey(attribValue.getDescriptor().getExternalName(), required);
    }

    /**
     * Builds a form label; for example "Due Date" with required true gives "Due Date * :", and
     * with required false gives "Due Date :".
     */
    public static String getDisplayableKey(String keyName, boolean required) {
        return keyName + (required ? " *" : "") + " :";
    }


    /**
     * Returns null when the attribute is missing and the parent records errors instead of
     * throwing; the cast fails if the attribute holds a non-date value type.
     */
    public static java.util.Date getDateAttribute(Object parent, WSAttributable wsAttribObject, String attrName) {
        return (java.util.Date) _internalGetAttribute(parent, wsAttribObject, attrName);
    }


    /**
     * Same lookup as the date getter; null comes back for a missing attribute when the parent
     * collects errors.
     */
    public static WSUser getUserAttribute(Object parent, WSAttributable wsAttribObject, String attrName) {
        return (WSUser) _internalGetAttribute(parent, wsAttribObject, attrName);
    }

    /**
     * Returns the whole File array held by a file attribute, which may be null when nothing has
     * been attached.
     */
    public static File[] getFileAttribute(Object parent, WSAttributable wsAttribObject, String attrName) {
        return (File[]) _internalGetAttribute(parent, wsAttribObject, attrName);
    }

    /**
     * A missing attribute or unset value maps to false rather than null, so callers cannot tell
     * "false" from "absent".
     */
    public static boolean getBooleanAttribute(Object parent, WSAttributable wsAttribObject, String attrName) {
        Boolean val = (Boolean) _internalGetAttribute(parent, wsAttribObject, attrName);

        return val != null ? val.booleanValue() : false;
    }

    /**
     * A missing attribute or unset value maps to 0, in the same way the boolean getter maps to
     * false.
     */
    public static int getIntegerAttribute(Object parent, WSAttributable wsAttribObject, String attrName) {
        Integer val = (Integer) _internalGetAttribute(parent, wsAttribObject, attrName);

        return val != null ? val.intValue() : 0;
    }


    /**
     * Returns false when the attribute is missing or is not a user attribute, after handleError
     * has recorded or thrown the message.
     */
    public static boolean setUserAttribute(Object parent, WSAttributable wsAttribObject, String attrName, WSUser newValue) {
        return _internalSetAttribute(parent, wsAttribObject, attrName, newValue);
    }

    /**
     * The value is cast to Date inside _internalSetAttribute, so the attribute must be a date
     * attribute or the call reports a type error.
     */
    public static boolean setDateAttribute(Object parent, WSAttributable wsAttribObject, String attrName, java.util.Date newValue) {
        return _internalSetAttribute(parent, wsAttribObject, attrName, newValue);
    }

    /**
     * Boxes the primitive, because the shared setter works on Object values and casts to Boolean
     * for boolean attributes.
     */
    public static boolean setBooleanAttribute(Object parent, WSAttributable wsAttribObject, String attrName, boolean newValue) {
        return _internalSetAttribute(parent, wsAttribObject, attrName, new Boolean(newValue));
    }

    /**
     * A single File is appended to the attachments already stored rather than replacing them; see
     * _internalSetAttribute.
     */
    public static boolean setFileAttribute(Object parent, WSAttributable wsAttribObject, String attrName, File newValue) {
        return _internalSetAttribute(parent, wsAttribObject, attrName, newValue);
    }

    /**
     * Passing an array replaces every stored attachment with exactly the given files.
     */
    public static boolean setFileAttribute(Object parent, WSAttributable wsAttribObject, String attrName, File[] newValue) {
        return _internalSetAttribute(parent, wsAttribObject, attrName, newValue);
    }

    /**
     * Parses with the current user's regional settings, so the same text can mean different dates
     * for users in different locales.
     */
    public static java.util.Date getDate(WSContext context, String date) throws ParseException {
        return getDate(context.getUser(), date);
    }

    /**
     * Parsing uses the SHORT date style for the user's regional locale; text that does not fit it
     * raises ParseException to the caller.
     */
    public static java.util.Date getDate(WSUser u, String date) throws ParseException {
        return getDateFormat(u).parse(date);
    }

    /**
     * A null date yields an empty string, which lets form fields render blank instead of failing.
     */
    public static String getDate(WSContext context, java.util.Date date) throws ParseException {
        if (date == null) {
            return "";
        }

        // Formats in the SHORT style of the context user's regional locale, the same format the
        // parse methods accept.
        return getDateFormat(context.getUser()).format(date);
    }

    /**
     * Unlike the context overload, this variant does not test for null before formatting.
     */
    public static String getDate(WSUser u, java.util.Date date) throws ParseException {
        return getDateFormat(u).format(date);
    }

    /**
     * Resolves the pattern for the context's current user.
     */
    public static String getDatePattern(WSContext context) {
        return getDatePattern(context.getUser());
    }

    /**
     * Return the date pattern as a string
     *
     * @param u the user
     * @return String
     */
    public static String getDatePattern(WSUser u) {
        // Reduces the locale pattern to a compact field order for the date picker, for example
        // dd.MM.yy becomes ddMMyy after removing non-word characters, then dMy after collapsing
        // each doubled character, then dmy after lowercasing.
        SimpleDateFormat df = getDateFormat(u);
        String format = df.toPattern();
        // Strips separators and any other non-word characters, leaving only the pattern letters.
        String ret = format.replaceAll("\\W", "");
        if (ret != null && ret.length() >= 1) {
            // The backreference replaces each pair of identical characters with one; a four-letter
            // run such as yyyy collapses pairwise to yy, not to a single y.
            ret = ret.replaceAll("(.)\\1", "$1");
            return ret.toLowerCase();
        } else {
            // Only reached when the pattern has no letters at all, since the replace result is
            // never null.
            throw new IllegalArgumentException("Unknown date format: " + ret);
        }
    }

    /**
     * Resolves the separator for the context's current user.
     */
    public static String getDatePatternBreak(WSContext context) {
        return getDatePatternBreak(context.getUser());
    }

    /**
     * Return the date pattern break as a string
     *
     * @param u the user
     * @return String
     */
    public static String getDatePatternBreak(WSUser u) {
        // Keeps only the separator characters and returns the first, so M/d/yy gives "//" and then
        // "/", and dd.MM.yy gives ".".
        SimpleDateFormat df = getDateFormat(u);
        String format = df.toPattern();
        String ret = format.replaceAll("\\w", "");
        if (ret != null && ret.length() >= 1) {
            return ret.substring(0, 1);
        } else {
            // Thrown when the pattern has no separator between its fields, since the picker cannot
            // split such a date.
            throw new IllegalArgumentException("Unknown date format: " + ret);
        }
    }

    private static SimpleDateFormat getDateFormat(WSUser u) {
        // Relies on the locale's SHORT date instance being a SimpleDateFormat, because callers
        // need toPattern; any other DateFormat type makes the cast fail.
        return (SimpleDateFormat) SimpleDateFormat.getDateInstance(DateFormat.SHORT, u.getRegionalSettingsLanguage().getLocale());
    }

    /**
     * Builds a text input with an attached date picker; the value shown is the posted parameter if
     * present, otherwise the stored date formatted for the user.
     */
    public static WSHtmlComponent getDateDisplayableValue(WSContext context, HttpServletRequest request, HttpServletResponse response, String id, java.util.Date currentValue) {
        String strVal = null;
        if (currentValue != null) {
            try {
                // Formats the stored date in the user's locale before it is shown.
                strVal = getDate(context, currentValue);
            } catch (ParseException e) {
                // ParseException is wrapped as IllegalArgumentException so the unchecked failure
                // reaches the caller.
                log.error("error=", e);
                //this should never happen
                throw new IllegalArgumentException(e);
            } catch (NumberFormatException e) {
                // A NumberFormatException from formatting is only logged, leaving strVal null so
                // the field renders with no stored value.
                log.error("error=", e);
                e.printStackTrace();
            }
        }
        // The posted value wins over the stored one, so after a submit with validation errors the
        // user sees what they typed.
        strVal = request.getParameter(id) != null ? request.getParameter(id) : strVal;

        // The container holds the input; registerDatePicker runs before the input is added so the
        // script is already set on it.
        WSHtmlContainer holder = new WSHtmlContainer(context, request, response);
        WSHtmlInputText value = new WSHtmlInputText(context, request, response, id, strVal);
        registerDatePicker(context, id, value, holder);
        holder.add(value);
        return holder;
    }

    /**
     * Treats currentValue as milliseconds since the epoch; for example "0" gives the first instant
     * of 1970 UTC, while "" or any non-numeric text falls back to null and an empty field.
     */
    public static WSHtmlComponent getDateDisplayableValue(WSContext context, HttpServletRequest request, HttpServletResponse response, String id, String currentValue) {
        java.util.Date d = null;
        try {
            // Long.parseLong throws for "", which is what _getDisplayableValue passes when current
            // values are hidden, so that case lands in the empty catch.
            d = currentValue != null ? new java.util.Date(Long.parseLong(currentValue)) : null;
        } catch (NumberFormatException e) {

        }
        return getDateDisplayableValue(context, request, response, id, d);
    }

    /**
     * Register a date picker to the given WSHtmlInput
     *
     * @param context the context
     * @param id      the id of the date picker text box
     * @param value   the input
     * @param page    the containing page
     */
    public static void registerDatePicker(WSContext context, String id, WSHtmlInput value, WSHtmlContainer page) {
        // Pattern and separator come from the user's SHORT locale format so the picker writes
        // dates the server can parse back with getDate.
        String datePattern = getDatePattern(context);
        String dateBreak = getDatePatternBreak(context);
        // Both branches set the same displayDatePicker call on the input, passing the field id,
        // false, the compact pattern and the separator.
        if (!isJqueryUIDatePicker(context)) {
            value.setJScript("displayDatePicker('" + id + "',false, '" + datePattern + "', '" + dateBreak + "');");
        } else {
            value.setJScript("displayDatePicker('" + id + "',false, '" + datePattern + "', '" + dateBreak + "');");
        }
    }

    /**
     * Whether the theme compatible date picker is used.
     *
     * @param context the context
     * @return true if the js date picker is theme compatible
     */
    public static boolean isJqueryUIDatePicker(WSContext context) {
        // Always true here, so callers that branch on it always take the theme-compatible path.
        return true;
    }

    /**
     * Add the helper scripts needed if you're creating a manual web page.
     * <p/>
     * <p/>Only needs to be called once.</p>
     *
     * @param context the context
     * @param page    the page to add the scripts to
     */
    public static void addDatePickerHelper(WSContext context, WSHtmlContainer page) {
        // The pattern and separator are written into page-level JavaScript variables that the date
        // picker script reads.
        String datePattern = getDatePattern(context);
        String dateBreak = getDatePatternBreak(context);
        // With isJqueryUIDatePicker returning true, only this branch runs: it adds the globals and
        // datepicker.js, then a second include fetched through the include_proxy servlet with the
        // session token.
        if (isJqueryUIDatePicker(context)) {
            page.add("<script language=JavaScript>\n" +
                    "var firstDayOfWeek=0;\n" +
                    "    var dayArrayShort = new Array('Sun', 'Mon', 'Tue', 'Wed', 'Thu', 'Fri', 'Sat');\n" +
                    "\n" +
                    "    var monthArrayLong = new Array('January', 'February', 'March', 'April', 'May', 'June', 'July', 'August', 'September', 'October', 'November', 'December', '');\n" +
                    "var dateFormatParameter='" + datePattern + "';var dateSeparatorParameter='" + dateBreak + "';var thisMonthBtn='This month';var closeBtn='Close';</script>"
                    + "<script language=JavaScript src='js/datepicker.js'></script>"
            );
            page.add("<script language=JavaScript src='ws_ext?servlet=include_proxy&fileName=datepicker.js&token=" + context.getSessionToken() + "'></script>");
        } else {
            // Adds the same globals and the local datepicker.js without the proxied include.
            page.add("<script language=JavaScript>\n" +
                    "var firstDayOfWeek=0;\n" +
                    "    var dayArrayShort = new Array('Sun', 'Mon', 'Tue', 'Wed', 'Thu', 'Fri', 'Sat');\n" +
                    "\n" +
                    "    var monthArrayLong = new Array('January', 'February', 'March', 'April', 'May', 'June', 'July', 'August', 'September', 'October', 'November', 'December', '');\n" +
                    "var dateFormatParameter='" + datePattern + "';var dateSeparatorParameter='" + dateBreak + "';var thisMonthBtn='This month';var closeBtn='Close';</script>"
                    + "<script language=JavaScript src='js/datepicker.js'></script>"
            );
        }
    }

    /**
     * Plain single-line text input; the posted parameter overrides the stored value.
     */
    public static WSHtmlComponent getTextDisplayableValue(WSContext context, HttpServletRequest request, HttpServletResponse response, String id, String currentValue) {
        currentValue = request.getParameter(id) != null ? request.getParameter(id) : currentValue;
        WSHtmlInputText value = new WSHtmlInputText(context, request, response, id, currentValue);
        return value;
    }

    /**
     * Multi-line input sized to three rows of 35 columns, with the same posted-value-first rule as
     * the text input.
     */
    public static WSHtmlComponent getTextAreaDisplayableValue(WSContext context, HttpServletRequest request, HttpServletResponse response, String id, String currentValue) {
        currentValue = request.getParameter(id) != null ? request.getParameter(id) : currentValue;
        WSHtmlTextArea value = new WSHtmlTextArea(context, request, response, id, currentValue);
        value.setAttribute("rows", "3");
        value.setAttribute("cols", "35");
        return value;
    }

    /**
     * Wraps a single attributable in an array so it uses the multi-object builder and the popup
     * upload link.
     */
    public static WSHtmlComponent getFileDisplayableValue(WSContext context, HttpServletRequest request, HttpServletResponse response, WSAttributable attributable, String id, File[] currentValue, boolean readOnly) {
        return getFileDisplayableValue(context, request, response, new WSAttributable[]{attributable}, id, currentValue, readOnly);
    }


    /**
     * Gets you a displayable value, but from the AIS node.
     *
     * @param context
     * @param request
     * @param response
     * @param task
     * @param isSource
     * @return
     */
    public static WSHtmlComponent getFileDisplayableValueFromAIS(WSContext context, HttpServletRequest request, HttpServletResponse response, WSAssetTask task, boolean isSource) {
        // Wraps the single task in an array; with one task the entry is not italicised and has no
        // leading dash.
        return getFileDisplayableValueFromAIS(context, request, response, new WSAssetTask[]{task}, isSource);
    }

    /**
     * Lists a download link per task from its source or target AIS node; a task without a node or
     * file shows "No content" instead.
     */
    public static WSHtmlComponent getFileDisplayableValueFromAIS(WSContext context, HttpServletRequest request, HttpServletResponse response, WSAssetTask[] tasks, boolean isSource) {
        WSHtmlContainer container = new WSHtmlContainer(context, request, response);
        for (WSAssetTask task : tasks) {
            // isSource picks which side of the asset task to show; a null node is treated the same
            // as a node without a file.
            WSNode n = isSource ? task.getSourceAisNode() : task.getTargetAisNode();
            if (n != null && n.getFile() != null) {
                File aisFile = n.getFile();
                String fileName = aisFile.getName();
                String displayName = fileName;

                // The italic dash markup is added only when several tasks are listed, so each
                // entry is set apart; a single task shows just the link.
                if (tasks.length > 1) {
                    container.add("<i>- ");
                }
                // The node path is passed through WSEscape.escapeUrl, and the link reuses the
                // token parameter of the current request, so the request must carry one for the
                // download to work.
                WSHtmlLink link = new WSHtmlLink(context, request, response, "ws_ext?servlet=download_servlet&isAis=true&fileName=" + WSEscape.escapeUrl(n.getPath()) + "&token=" + request.getParameter("token"), displayName);
                // Opens the download in a window named download_dialog rather than replacing the
                // current page.
                link.setAttribute("target", "download_dialog");
                container.add(link);

                if (tasks.length > 1) {
                    container.add("</i>&nbsp;");
                }
            } else {
                if (tasks.length > 1) {
                    container.add("<i>");
                }
                container.add("No content");
                if (tasks.length > 1) {
                    container.add("</i>");
                }
            }
        }

        return container;
    }


    /**
     * Defaults to the popup upload link rather than the multiple-file input.
     */
    public static WSHtmlComponent getFileDisplayableValue(WSContext context, HttpServletRequest request, HttpServletResponse response, WSAttributable attributable[], String id, File[] currentValue, boolean readOnly) {
        return getFileDisplayableValue(context, request, response, attributable, id, currentValue, readOnly, false);
    }

    /**
     * Same listing, but the upload control is an inline multiple-file input instead of a popup
     * link.
     */
    public static WSHtmlComponent getEnhancedFileDisplayableValue(WSContext context, HttpServletRequest request, HttpServletResponse response, WSAttributable attributable[], String id, File[] currentValue, boolean readOnly) {
        return getFileDisplayableValue(context, request, response, attributable, id, currentValue, readOnly, true);
    }

    /**
     * @param context         the WSContext context
     * @param request         the HttpServletRequest request
     * @param response        the HttpServletResponse response
     * @param attributable    the attributable
     * @param id              the id of this attribute
     * @param currentValue    the list of current attachments
     * @param readOnly        if the user is allowed to modify this file attribute
     * @param newFileSelector if the new enhanced file selector should be used (instead of the popup) for multiple files
     * @return a btutton to view, and a link to delete the given attachments.  If process is readOnly, the delete buttons and the "upload new attachment button" will not be shown.
     */
    public static WSHtmlComponent getFileDisplayableValue(WSContext context, HttpServletRequest request, HttpServletResponse response, WSAttributable attributable[], String id, File[] currentValue, boolean readOnly, boolean newFileSelector) {
        // Renders one line per attachment with a download link and, when editable, a delete icon,
        // then an upload control; an empty list shows "No attachments" followed by the upload
        // control.
        WSHtmlContainer container = new WSHtmlContainer(context, request, response);

        if (currentValue == null || currentValue.length == 0) {
            container.add("<i>No attachments</i>");
        }
        for (int x = 0; currentValue != null && x < currentValue.length; x++) {
            String fileName = currentValue[x].getName();
            // Hides the internal prefix up to and including the first underscore, for example
            // "12_report.pdf" shows as "report.pdf"; with no underscore indexOf gives -1 and the
            // whole name is shown.
            String displayName = fileName.substring(fileName.indexOf('_') + 1);
            String encodedFileName = URLEncoder.encode(fileName); //security: must send the encoded file name to prevent URL injection
            container.add("<i>- ");
            // The download link is built from the full stored name, prefix included, so the server
            // can locate the exact file.
            WSHtmlLink link = new WSHtmlLink(context, request, response, "ws_ext?servlet=download_servlet&fileName=" + encodedFileName + "&token=" + request.getParameter("token"), displayName);
            link.setAttribute("target", "download_dialog");
            container.add(link);
            container.add("</i>&nbsp;");
            if (!readOnly) {
                // Clicking the icon writes the file name and attribute id into hidden fields
                // deleteFileName and deleteFileAttr of the first form and submits it, so the page
                // must provide both fields; both values are JavaScript-escaped because they sit
                // inside a quoted string in an HTML attribute.
                container.add("<a href='#'><img src='images/common/delete.gif' border=0 onclick=" + "\"document.forms[0].deleteFileName.value='" + escapeJavaScriptString(fileName) + "';document.forms[0].deleteFileAttr.value='" +
                        escapeJavaScriptString(id) + "';document.forms[0].submit();\">" + "</a>");
            }
            container.add("<br>");
        }
        if (!readOnly) {
            if (!newFileSelector) {
                // For example id "d42_contract" on projects 42 and 43 gives
                // "...&fileAttr=d42_contract&project=42,43&token=...", letting the upload servlet
                // attach the file to every listed object.
                String popupUrl = "ws_ext?servlet=upload_file_project_attributes&fileAttr=" + id + fileAttributableParamaterAndObjectIds(attributable) + "&token=" + request.getParameter("token");
                WSPopupLink link = new WSPopupLink(context, request, response, "Upload", popupUrl, "<b>Add file ... </b>", WSPopupLink.SMALL);
                // The link label contains bold markup, so escaping is turned off to keep it as
                // HTML.
                link.setEscaping(false);// we have some HTML here, don't escape it.
                container.add("<p>");
                container.add(link);
            } else {
                // All files share the field name uploadedFile[], and the wsFile attribute carries
                // the attribute id so the receiving code can tell which attribute they belong to.
                WSHtmlInputFile fileInput = new WSHtmlInputFile(context, request, response, "uploadedFile[]");
                fileInput.setAttribute("multiple");
                fileInput.setAttribute("wsFile", id);
                container.add(fileInput);
            }
        }

        return container;
    }

    /**
     * Encodes a value for use inside a quoted JavaScript string within an HTML attribute.
     *
     * @param value the value
     * @return the encoded value
     */
    private static String escapeJavaScriptString(String value) {
        // Null becomes an empty string so callers can concatenate the result directly.
        if (value == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c < 128 && Character.isLetterOrDigit(c)) || c == ' ' || c == '_' || c == '.' || c == '-') {
                sb.append(c);
            } else {
                // Each char is escaped separately, so a character outside the basic plane becomes
                // two escapes, one per surrogate, which JavaScript joins back into one character.
                sb.append("\\u").append(String.format("%04x", (int) c));
            }
        }
        return sb.toString();
    }

    /**
     * Used in creating the file attribute for uploading.
     *
     * @param attributables
     * @return
     */
    private static String fileAttributableParamaterAndObjectIds(WSAttributable attributables[]) {
        // Picks the parameter name from the type of the objects and joins their ids with commas,
        // for example projects 5 and 9 give "&project=5,9"; the array needs at least one element
        // and every element must be of the first one's type, or the cast inside the loop fails.
        StringBuffer ret = new StringBuffer();
        // Project groups are tested first, then projects, then tasks; each test checks either the
        // array's runtime type or its first element.
        if (attributables instanceof WSProjectGroup[] || attributables[0] instanceof WSProjectGroup) {
            ret.append("&projectGroup=");
            for (int x = 0; x < attributables.length; x++) {
                WSProjectGroup g = (WSProjectGroup) attributables[x];
                ret.append(g.getId());
                if (x < attributables.length - 1) {
                    ret.append(",");
                }
            }
        } else if (attributables[0] instanceof WSProject || attributables instanceof WSProject[]) {
            ret.append("&project=");
            for (int x = 0; x < attributables.length; x++) {
                WSProject g = (WSProject) attributables[x];
                ret.append(g.getId());
                if (x < attributables.length - 1) {
                    ret.append(",");
                }
            }
        } else if (attributables[0] instanceof WSTask || attributables instanceof WSTask[]) {
            ret.append("&task=");
            for (int x = 0; x < attributables.length; x++) {
                WSTask g = (WSTask) attributables[x];
                ret.append(g.getId());
                if (x < attributables.length - 1) {
                    ret.append(",");
                }
            }
        } else {
            // Any other attributable type cannot be uploaded to, so the failure is raised
            // immediately rather than building a URL the servlet would not understand.
            throw new IllegalArgumentException("Invalid attributable: " + attributables[0]);
        }

        return ret.toString();
    }

    /**
     * Checkbox with no label, checked from the given boolean; it does not look at the request.
     */
    public static WSHtmlComponent getBooleanDisplayableValue(WSContext context, HttpServletRequest request, HttpServletResponse response, String id, boolean value) {
        WSHtmlInputCheckbox check = new WSHtmlInputCheckbox(context, request, response, id, "", value);

        return check;
    }

    public static WSHtmlComponent getBooleanDisplayableValue(WSContext context, HttpServletRequest request, HttpServletResponse response, String id, String currentValue) {
        // An unchecked box is not posted by the browser, so in that case the stored value is used
        // instead of the request.
        currentValue = request.getParameter(id) != null ? request.getParameter(id) : currentValue;
        // Checked only when the value is exactly "true" or "on", the browser's default value for a
        // checked box; any other text, including "TRUE", leaves it unchecked.
        boolean boolValue = currentValue == null ? false : currentValue.matches("true|on");
        WSHtmlInputCheckbox check = new WSHtmlInputCheckbox(context, request, response, id, "", boolValue);

        return check;
    }

    /**
     * Non-discrete lookup: the parameter name is the attribute id itself.
     */
    public static String getCurrentValue(HttpServletRequest request, String id, WSAttributable[] attributable) {
        return getCurrentValue(request, id, attributable, false);
    }


    /**
     * @param request
     * @param id
     * @param attributable     list of attributable values
     * @param discrete         if true, the request parameter is looked up by the id of the single attributable
     * @return the value of the parameter, or the attribute value of the given attributable id and attributable list.
     */
    public static String getCurrentValue(HttpServletRequest request, String id, WSAttributable[] attributable, boolean discrete) {
        // A discrete parameter name carries one object's id, so it cannot stand for several
        // objects.
        if (discrete && attributable.length > 1) {
            throw new IllegalArgumentException("Discrete values can only be associated with a single object!");
        }
        // When WSUtils.checkAllAttributesEqual reports that the objects differ, a blank value is
        // shown rather than picking one object's value.
        if (!discrete && !WSUtils.checkAllAttributesEqual(attributable, id)) {
            return "";
        }
        // refreshOnly is set by the refresh links built in getScopingInfo and getScopingInfoItem.
        boolean isRefresh = request.getParameter("refreshOnly") != null;

        // For example project 42 and attribute "dueDate" give "d42_dueDate", the same name
        // _getDisplayableValue gives the field when an id is added to the attribute name.
        String requestId = discrete ? "d" + getAttributableId(attributable[0]) + "_" + id : id;

        // Order of precedence: posted value, then nothing during a refresh, then the first
        // object's stored attribute.
        String ret = request.getParameter(requestId) != null ? request.getParameter(requestId) : isRefresh ? null : attributable[0].getAttribute(id);
        // Null from any source is normalised to "" so callers never see null.
        if (ret == null) {
            ret = "";
        }
        return ret;
    }


    public static WSHtmlComponent getUserSelectorDisplayableValue(WSContext context, HttpServletRequest request, HttpServletResponse response, String id, String currentValue, WSUser[] dontShow) {
        // Offers every user from the user manager, minus those in dontShow; labels are full names
        // and option values are user ids.
        WSUser availibleUsers[] = context.getUserManager().getUsers();
        // Exclusion uses List.contains, so it depends on the equals of the user objects.
        List dontShowList = dontShow != null ? new ArrayList(Arrays.asList(dontShow)) : new ArrayList();

        currentValue = request.getParameter(id) != null ? request.getParameter(id) : currentValue;
        WSHtmlSelect select = new WSHtmlSelect(context, request, response, id, currentValue);
        // The leading blank option allows clearing the selection.
        select.addOption("", "");

        for (int x = 0; x < availibleUsers.length; x++) {
            if (!dontShowList.contains(availibleUsers[x])) {
                select.addOption(availibleUsers[x].getFullName(), availibleUsers[x].getId());
            }
        }

        return select;
    }

    public static WSHtmlComponent getSelectorDisplayableValue(WSContext context, HttpServletRequest request, HttpServletResponse response, String id, String currentValue,
                                                              String[] availibleValues) {
        // Each value is both label and option value, so the list overload can be reused.
        List<String[]> kvPair = new ArrayList();
        for (String val : availibleValues) {
            kvPair.add(new String[]{val, val});
        }
        return getSelectorDisplayableValue(context, request, response, id, currentValue, kvPair);
    }

    public static WSHtmlComponent getSelectorDisplayableValue(WSContext context, HttpServletRequest request, HttpServletResponse response, String id, String currentValue,
                                                              List<String[]> availibleValues) {
        // The posted value overrides the stored one, as in the other builders.
        currentValue = request.getParameter(id) != null ? request.getParameter(id) : currentValue;
        WSHtmlSelect select = new WSHtmlSelect(context, request, response, id, currentValue);

        // Ids naming a required field get no blank option; contains catches ids with a discrete
        // prefix such as "d42_notNullStatus", which startsWith alone would miss.
        if (!id.startsWith("notNull") && !id.contains("_notNull")) {
            select.addOption("", "");
        }
        for (String[] kvPair : availibleValues) {
            // The first element of each pair goes first to addOption, in the same order the user
            // selector passes full name then id.
            select.addOption(kvPair[0], kvPair[1]);
        }

        return select;
    }

    public static WSHtmlComponent getWorkgroupSelectorDisplayableValue(WSContext context, HttpServletRequest request, HttpServletResponse response, String id, String currentValue) {
        // Lists every workgroup by name for both label and value, with no blank option.
        WSWorkgroup workgroups[] = context.getUserManager().getWorkgroups();

        currentValue = request.getParameter(id) != null ? request.getParameter(id) : currentValue;
        WSHtmlSelect select = new WSHtmlSelect(context, request, response, id, currentValue);

        for (int x = 0; x < workgroups.length; x++) {
            select.addOption(workgroups[x].getName(), workgroups[x].getName());
        }

        return select;
    }

    public static WSHtmlComponent getVendorDisplayableValue(WSContext context, HttpServletRequest request, HttpServletResponse response, String id, String currentValue) {
        // Vendors are identified by name for both label and option value.
        WSVendor vendors[] = context.getUserManager().getVendors();

        currentValue = request.getParameter(id) != null ? request.getParameter(id) : currentValue;

        // With no vendors, a plain "N/A" container is returned, so no field with this id is
        // posted.
        if (vendors.length == 0) {
            WSHtmlContainer noVendors = new WSHtmlContainer(context, request, response);
            noVendors.add("N/A");
            return noVendors;
        }
        WSHtmlSelect select = new WSHtmlSelect(context, request, response, id, currentValue);
        select.addOption("", "");

        for (int x = 0; x < vendors.length; x++) {
            select.addOption(vendors[x].getName(), vendors[x].getName());
        }

        return select;
    }

    public static WSHtmlComponent getWorkflowRoleDisplayableValue(WSContext context, HttpServletRequest request,
                                                                  HttpServletResponse response, String id, String currentValue) {

        // Passes a null exclusion list, which the full overload turns into an empty list.
        return getWorkflowRoleDisplayableValue(context, request, response, id, currentValue, null);
    }

    public static WSHtmlComponent getWorkflowRoleDisplayableValue(WSContext context, HttpServletRequest request, HttpServletResponse response, String id, String currentValue, WSRole dontShow[]) {
        // Same shape as the vendor selector, with role names as labels and values and dontShow
        // removed by equals.
        WSRole roles[] = context.getUserManager().getRoles();
        List dontShowList = dontShow != null ? new ArrayList(Arrays.asList(dontShow)) : new ArrayList();
        currentValue = request.getParameter(id) != null ? request.getParameter(id) : currentValue;
        // No roles gives an "N/A" text instead of an empty select.
        if (roles.length == 0) {
            WSHtmlContainer noWorkflows = new WSHtmlContainer(context, request, response);
            noWorkflows.add("N/A");
            return noWorkflows;
        }
        WSHtmlSelect select = new WSHtmlSelect(context, request, response, id, currentValue);
        select.addOption("", "");

        for (int x = 0; x < roles.length; x++) {
            if (!dontShowList.contains(roles[x])) {
                select.addOption(roles[x].getName(), roles[x].getName());
            }
        }

        return select;
    }

    public static WSHtmlComponent getWorkflowDisplayableValue(WSContext context, HttpServletRequest request,
                                                              HttpServletResponse response, String id,
                                                              String currentValue) {

        // Passes a null exclusion list, so every workflow is offered.
        return getWorkflowDisplayableValue(context, request, response, id, currentValue, null);
    }

    /**
     * @param context
     * @param request
     * @param response
     * @param id
     * @param currentValue
     * @param dontShow     a list of workflows not to show as a selection
     * @return
     */
    public static WSHtmlComponent getWorkflowDisplayableValue(WSContext context, HttpServletRequest request,
                                                              HttpServletResponse response, String id,
                                                              String currentValue, WSWorkflow dontShow[]) {
        // Workflows are offered by name; the blank option lets the user choose none.
        WSWorkflow workflows[] = context.getWorkflowManager().getWorkflows();
        List dontShowList = dontShow != null ? new ArrayList(Arrays.asList(dontShow)) : new ArrayList();
        currentValue = request.getParameter(id) != null ? request.getParameter(id) : currentValue;
        // No workflows gives a plain "N/A" text, so no field with this id is posted.
        if (workflows.length == 0) {
            WSHtmlContainer noWorkflows = new WSHtmlContainer(context, request, response);
            noWorkflows.add("N/A");
            return noWorkflows;
        }
        WSHtmlSelect select = new WSHtmlSelect(context, request, response, id, currentValue);
        select.addOption("", "");

        for (int x = 0; x < workflows.length; x++) {
            if (!dontShowList.contains(workflows[x])) {
                select.addOption(workflows[x].getName(), workflows[x].getName());
            }
        }

        return select;
    }

    private static List<WSLocale> getValidProjectLocales(WSContext context, WSNode node) throws WSAisException {
        // Only active links, whether explicit or inherited, from the node count as candidate
        // targets.
        WSLink links[] = context.getLinkManager()
                .getLinksBySource(node, new WSLinkActivityStatus[]{WSLinkActivityStatus.ACTIVE},
                        new WSLinkInheritanceStatus[]{WSLinkInheritanceStatus.EXPLICIT, WSLinkInheritanceStatus.INHERITED});
        List<WSLocale> localeHolder = new ArrayList();
        for (WSLink link : links) {
            // The link target path is mapped to a locale through WSAisUtils.getSafeLocale; a null
            // result is skipped.
            WSLocale locale = WSAisUtils.getSafeLocale(context, link.getTargetPath());
            if (locale != null) {
                localeHolder.add(locale);
            }
        }
        return localeHolder;
    }

    /**
     * Builds the single-column locale table for the locales linked from the node.
     */
    public static WSHtmlComponent getLocaleSelectionTable(WSContext context, HttpServletRequest request, HttpServletResponse response, String id, String currentValue, WSNode candidateNode) {
        try {
            return getLocaleSelectionTable(context, request, response, id, currentValue, getValidProjectLocales(context, candidateNode));
        } catch (WSAisException e) {
            // The checked AIS exception is rethrown unchecked so this builder does not declare it.
            throw new WSRuntimeException(e);
        }
    }

    /**
     * Lists one scoping line per project, then a total and the optional download-all and refresh
     * links; projects must be non-empty because the first entry is read after the loop.
     */
    public static String getScopingInfo(WSContext context, HttpServletRequest request, HttpServletResponse response, WSProject[] projects, boolean displayRefresh) {
        StringBuilder builder = new StringBuilder();
        double totalCost = 0;
        for (WSProject p : projects) {
            builder.append(WSAttributeUtils.getScopingInfoItem(context, request, response, p, true, false));
            builder.append("<br>");

            // Only projects with a cost model are evaluated and added to the total; the others
            // still get their status line from getScopingInfoItem.
            if (p.getCostModel() != null) {
                WSCostModelEvaluationResult evaluationResult = context.getCostManager().evaluateCost(p);
                totalCost += evaluationResult.getTotal();
            }
        }

        // The total of all projects is formatted in the currency of the first project with a cost
        // model; when none has one, "N/A" is shown.
        Currency currency = getCurrency(projects);
        builder.append("<strong>");
        builder.append("Total: ");
        builder.append(currency != null ? new WSStringDictionary(context.getUser(), context).getFormattedCurrency(totalCost, currency, true) : "N/A");
        builder.append("</strong>");

        // The download-all link is based on the first project only and is added only when that
        // project has a cost model.
        WSProject p = projects[0];

        if (p != null && p.getCostModel() != null) {
            String aggregateDetailsDownload = p.getCostModel() == null
                    ? "N/A"
                    : "<a href='ws_ext?servlet=custom_download_csv&token=" + context.getSessionToken() + "&project=" + p.getId() + "'" +
                    "><img src='images/explorer/asset.download.png' border='0' title=\"Download All\"</img></a>";

            builder.append(aggregateDetailsDownload);
        }
        if (displayRefresh) {
            // The refresh link marks refreshOnly before submitting, which makes editable fields
            // show only posted values; see _getDisplayableValue and getCurrentValue.
            builder.append("&nbsp;<a href =\"#\" onclick=\"javascript:document.forms[0].refreshOnly.value='true';document.forms[0].submit();\"><img src='images/common/refresh.gif'/ border='0' title='Refresh'></a>");
        }

        return builder.toString();
    }

    /**
     * Returns the currency of the first project with a cost model, or null when no project has
     * one.
     */
    private static Currency getCurrency(WSProject[] projects) {
        for (WSProject p : projects) {
            if (p.getCostModel() != null) {
                return Currency.getInstance(p.getCostModel().getCurrencyCode());
            }
        }

        return null;
    }

    public static String getScopingInfoItem(WSContext context, HttpServletRequest request, HttpServletResponse response,
                                            WSProject p, boolean displayLanguage, boolean displayRefresh) {
        // Non-active projects show only their status text, with no cost evaluation.
        if (p.getProjectStatus() != WSProjectStatus.ACTIVE) {
            return p.getProjectStatus().toString();
        }
        if (p.getCostModel() == null) {
            return "<b>No cost model!</b>";
        }
        StringBuilder builder = new StringBuilder();

        // Link target for the per-project scoping details opened in a new window.
        String link = "assignments_project_info_scope?&token=" + context.getSessionToken() + "&project=" + p.getId() + "&action=none";

        String scopingDetailsLink = "<a href='" + link + "' target='_blank' border='0'><img border='0' src='images/explorer/asset.search.png' title=\"View Details\"</img></a>";

        String scopingDetailsDownload = null;
        // The CSV link carries the project, its scoping configuration and its cost model ids; the
        // N/A branch is not reached because a missing cost model returned earlier.
        scopingDetailsDownload = p.getCostModel() == null
                ? "N/A"
                : "<a href='csv_download?&token=" + context.getSessionToken() + "&project=" + p.getId() + "&config=" + p.getCostModel().getScopingConfiguration().getId() + "&cost_model=" +
                p.getCostModel().getId() + "&mode=project'" +
                "><img border='0' src='images/explorer/asset.download.png' border='0' title=\"Download\"</img></a>";

        // The cost is evaluated again here for each project, separately from the evaluation in
        // getScopingInfo.
        double cost = context.getCostManager().evaluateCost(p).getTotal();
        String costSummary = "";
        // Formatting failures are logged and leave the amount blank so the rest of the line still
        // renders.
        try {
            WSStringDictionary dict = new WSStringDictionary(context.getUser(), context);
            costSummary = dict.getFormattedCurrency(cost, Currency.getInstance(p.getCostModel().getCurrencyCode()), true);
        } catch (Exception e) {
            log.error("internal error", e);
        }

        // The span id "d<projectId>_project" follows the same prefix scheme as discrete field
        // names, for example "d42_project".
        builder.append("<span id='d" + p.getId() + "_project" + "'><em>" + (displayLanguage ? "" + p.getTargetLocale().getName() + ": " : "") + costSummary + " " + scopingDetailsLink + " " + scopingDetailsDownload +
                "</em></span>");

        if (displayRefresh) {
            builder.append("&nbsp;<a href ='' onclick=\"document.forms[0].refreshOnly.value='true'; document.forms[0].submit();\"><img src='images/common/refresh.gif'/ title='Refresh' border='0'></a>");
        }
        return builder.toString();
    }

    /*
    * Returns the html for a locale selection table item.  This should be used whenever displaying a list of locales and choosing a subset of them.
    * If there is more than one locale available, it also shows a select all checkbox.
   */
    public static WSHtmlComponent getLocaleSelectionTable(WSContext context,
                                                          HttpServletRequest request, HttpServletResponse response,
                                                          String id, String currentValue, List<WSLocale> availibleLocales) throws WSAisException {
        // Defaults to one column without flags.
        return getLocaleSelectionTable(context, request, response, id, currentValue, availibleLocales, 1, false);
    }

    /**
     * @param context generic
     * @param request generic
     * @param response generic
     * @param id the id
     * @param currentValue the current value
     * @param availibleLocales the locales
     * @param cols the number of columns
     * @param flags if true, a flag image is shown beside each locale
     * @return
     * @throws WSAisException
     */
    public static WSHtmlComponent getLocaleSelectionTable(WSContext context,
                                                          HttpServletRequest request, HttpServletResponse response,
                                                          String id, String currentValue, List<WSLocale> availibleLocales,
                                                          int cols, boolean flags) throws WSAisException {
        // The posted selection wins over currentValue, and is read through
        // WSServletUtils.getParameterValues because the checkboxes share one name.
        currentValue = WSServletUtils.getParameterValues(request, id) != null ? WSServletUtils.getParameterValues(request, id) : currentValue;
        // The comma-separated selection becomes a list of id strings; a locale is checked when its
        // id, as a string, is in that list.
        List currentlySelected = CollectionUtils.csvToList(currentValue);

        // Sorts the caller's list in place with WSLocaleComparator, so callers see the reordered
        // list afterwards.
        Collections.sort(availibleLocales, new WSLocaleComparator());

        // The outer table holds a single cell that contains the locale grid.
        WSHtmlTable pagedTable = new WSHtmlTable(context, request, response, 1, true);


        int colIdx = 0;
        // A column count of zero or less falls back to one column.
        cols = cols <= 0 ? 1 : cols;
        WSHtmlContainer[] rowHolder = new WSHtmlContainer[cols];
        WSHtmlTable localeHolder = new WSHtmlTable(context, request, response, cols, true);

        // The select-all checkbox and its script are added only when there are at least two
        // locales.
        if (availibleLocales.size() > 1) {
            //perform a select all.  I know the table logic is convoluted
            WSHtmlInputCheckbox selectAll = new WSHtmlInputCheckbox(context, request, response, "localeselectall", "Select All", false);
            selectAll.setJScript("handle_selectAll('" + id + "', 'localeselectall');");

            WSHtmlInputCheckbox[] selectAllArray = new WSHtmlInputCheckbox[cols];
            // The select-all box fills the first cell of its own row; the other cells stay empty.
            selectAllArray[0] = selectAll;

            localeHolder.addRow(selectAllArray);
            localeHolder.add("<script language=JavaScript>\n" + _SELECT_ALL_JS + "\n</script>");
        }

        for (int x = 0; x < availibleLocales.size(); x++) {
            WSLocale locale = availibleLocales.get(x);
            String localeName = locale.getName();
            String localeId = locale.getId() + "";

            rowHolder[colIdx] = new WSHtmlContainer(context, request, response);
            // Every checkbox shares the name id and carries the locale id as its value, which is
            // what handle_selectAll and the posted multi-value parameter depend on.
            WSHtmlInputCheckbox checkbox = new WSHtmlInputCheckbox(context, request, response, id, "", localeId, new Boolean(currentlySelected.contains(localeId)), null);
            rowHolder[colIdx].add(checkbox);
            if (flags) {
                rowHolder[colIdx].add("&nbsp;");
                rowHolder[colIdx].add(getLocaleFlag(context, request, response, locale.getLanguage()));
                rowHolder[colIdx].add("&nbsp;");
            }
            rowHolder[colIdx].add(localeName);

            // A row is emitted when it fills; for example 5 locales in 2 columns emit rows [0,1]
            // and [2,3] here, and the partial row [4] after the loop.
            if (++colIdx == cols) {
                localeHolder.addRow(rowHolder);
                rowHolder = new WSHtmlContainer[cols];
                colIdx = 0;
            }
        }

        // Adds the final row, padded with empty cells when the locale count is not a multiple of
        // cols.
        localeHolder.addRow(rowHolder);
        pagedTable.addRow(new Object[]{localeHolder});

        return pagedTable;
    }

    /**
     * @param context         the WSContext
     * @param project         the candidate files belong to this project
     * @param request         the request
     * @param response        the response
     * @param id              the id
     * @param currentValue    the current value
     * @param dontShow        the dont show locales list
     * @return the locale selection table for the locales of the project's first active task
     */
    public static WSHtmlComponent getLocaleSelectionTable(WSContext context, WSProject project,
                                                          HttpServletRequest request, HttpServletResponse response,
                                                          String id, String currentValue, WSLocale[] dontShow) {
        try {
            // Exclusion relies on the equals of the locale objects.
            List dontShowList = dontShow != null ? new ArrayList(Arrays.asList(dontShow)) : new ArrayList();
            // Locales come from the project's first active task, cast to an asset task, so the
            // project needs at least one active task of that kind.
            List availibleLocales = new ArrayList(Arrays.asList(WSUtils.getValidProjectLocales(context, (WSAssetTask) project.getActiveTasks()[0])));
            availibleLocales.removeAll(dontShowList);
            return getLocaleSelectionTable(context, request, response, id, currentValue, availibleLocales);
        } catch (WSAisException e) {
            // The checked AIS exception is rethrown unchecked, as in the node-based overload.
            throw new WSRuntimeException(e);
        }

    }


    /**
     * Ensure the attribute is valid for the given type (common function)
     *
     * @param parent
     * @param wsAttribObject
     * @param attrName
     * @return
     */
    private static WSAttributeValue validateAttr(Object parent, WSAttributable wsAttribObject, String attrName) {
        // WSAttributeNotSupportedException is treated the same as a missing attribute.
        WSAttributeValue wsAttribValue = null;
        try {
            wsAttribValue = wsAttribObject.getAttributeValue(attrName);
        } catch (WSAttributeNotSupportedException e) {
            //fall through
        }
        if (wsAttribValue == null) {
            // handleError either records the message on a page or UI hook and returns, leaving
            // null for the caller, or throws.
            handleError(parent, attrName);
        }

        return wsAttribValue;
    }

    /**
     * @param context          the context
     * @param request          the request
     * @param response         the response
     * @param attrPerProject   if specified, then the id's will be attached to the returned components (for discrete values).  This is good for if you have a shared current value across multiple projects.
     * @param attributable     the attributables this item maps to, such as a project.  If more than 1, then you're either getting blank, or a shared value, depending if the value is discrete.
     * @param attribValue      the attribute
     * @param showCurrentValue if true, then the given (or blank) component is filled with the CURRENT values (not just the attributable's value)
     * @param readOnly         if true, then the component is read only
     * @return the displayable value of this attribute, depending on its type.
     */
    public static WSHtmlComponent getDisplayableValue(WSContext context, HttpServletRequest request, HttpServletResponse response, WSAttributable attributable[],
                                                      WSAttributeValue attribValue, boolean showCurrentValue, boolean readOnly, WSAttributable attrPerProject) {
        // Only a project or task adds an id to the field name; any other attributable gives the
        // plain attribute name.
        String id = null;
        if (attrPerProject != null) {
            if (attrPerProject instanceof WSProject) {
                id = ((WSProject) attrPerProject).getId() + "";
            } else if (attrPerProject instanceof WSTask) {
                id = ((WSTask) attrPerProject).getId() + "";
            }
        }
        return _getDisplayableValue(context, request, response, attributable, attribValue, showCurrentValue, readOnly, id);
    }

    public static WSHtmlComponent getDisplayableValue(WSContext context, HttpServletRequest request, HttpServletResponse response, WSAttributable attributable[],
                                                      WSAttributeValue attribValue, boolean showCurrentValue, boolean readOnly) {
        return _getDisplayableValue(context, request, response, attributable, attribValue, showCurrentValue, readOnly, null);
    }

    private static WSHtmlComponent _getDisplayableValue(WSContext context, HttpServletRequest request, HttpServletResponse response, WSAttributable attributable[],
                                                        WSAttributeValue attribValue, boolean showCurrentValue, boolean readOnly, String addToAttrName) {
        // The descriptor type selects the widget; internalId reads the stored value, while
        // displayName is the field name in the form.
        WSAttributeDescriptorType type = attribValue.getDescriptor().getDescriptorType();
        String internalId = attribValue.getDescriptor().getName();
        // For example project 42 and attribute "dueDate" give the field name "d42_dueDate";
        // without an id the name is just "dueDate".
        String displayName = (addToAttrName != null ? "d" + addToAttrName + "_" : "") + attribValue.getDescriptor().getName();

        // During a refresh, editable fields ignore stored values and show only what was posted;
        // file fields are excluded because attachments are not carried in request parameters.
        if (!readOnly && request.getParameter("refreshOnly") != null && type != WSAttributeDescriptorType.FILE_TYPE) {
            showCurrentValue = false;
        }
        if (type == WSAttributeDescriptorType.DATE_TYPE) {
            // The stored attribute string goes to the String overload, which reads it as epoch
            // milliseconds; "" yields an empty field.
            return getDateDisplayableValue(context, request, response, displayName, showCurrentValue ? attributable[0].getAttribute(internalId) : "");
        } else if (type == WSAttributeDescriptorType.FILE_TYPE) {
            // With a null parent a missing attribute throws a "does not exist" error, which
            // _internalGetAttribute turns into null, and the widget then shows "No attachments".
            File files[] = getFileAttribute(null, attributable[0], attribValue.getDescriptor().getName());
            // The field is read-only if either the descriptor or the caller says so.
            return getFileDisplayableValue(context, request, response, attributable, displayName, showCurrentValue ? files : null, attribValue.getDescriptor().isReadOnly() || readOnly);
        } else if (type == WSAttributeDescriptorType.USER_TYPE) {
            return getUserSelectorDisplayableValue(context, request, response, displayName, showCurrentValue ? attributable[0].getAttribute(internalId) : null, null);
        } else if (type == WSAttributeDescriptorType.SELECT_TYPE) {
            return getSelectorDisplayableValue(context, request, response, displayName, showCurrentValue ? attributable[0].getAttribute(internalId) : null,
                    attribValue.getDescriptor().getSelectionValues());
        } else if (type == WSAttributeDescriptorType.TEXT_TYPE) {
            return getTextDisplayableValue(context, request, response, displayName, showCurrentValue ? attributable[0].getAttribute(internalId) : "");
        } else if (type == WSAttributeDescriptorType.TEXT_AREA_TYPE) {
            return getTextAreaDisplayableValue(context, request, response, displayName, showCurrentValue ? attributable[0].getAttribute(internalId) : "");
        } else if (type == WSAttributeDescriptorType.BOOLEAN_TYPE) {
            // The stored boolean is passed as text and is checked only if it reads "true" or "on".
            return getBooleanDisplayableValue(context, request, response, displayName, showCurrentValue ? attributable[0].getAttribute(internalId) : "");
        } else {
            // Unrecognised types fall back to a plain text input.
            return getTextDisplayableValue(context, request, response, displayName, showCurrentValue ? attributable[0].getAttribute(internalId) : "");

        }
    }

    public static String getStringValue(WSContext context, WSAttributeValue attribValue) throws ParseException {
        WSAttributeDescriptorType type = attribValue.getDescriptor().getDescriptorType();

        // A null raw value gives "" before any cast, so the typed branches do not meet a missing
        // value.
        if (attribValue.getAttributeValue() == null) {
            return "";
        }

        if (type == WSAttributeDescriptorType.DATE_TYPE) {
            // Dates are formatted in the context user's SHORT locale format.
            return getDate(context, ((WSDateAttributeValue) attribValue).getValue());
        } else if (type == WSAttributeDescriptorType.FILE_TYPE) {
            // Only the name of the single value returned by getValue is used.
            return ((WSFileAttributeValue) attribValue).getValue().getName();
        } else if (type == WSAttributeDescriptorType.USER_TYPE) {
            return ((WSUserAttributeValue) attribValue).getValue().getFullName();
        } else if (type == WSAttributeDescriptorType.SELECT_TYPE) {
            return ((WSSelectStringAttributeValue) attribValue).getValue();
        } else if (type == WSAttributeDescriptorType.TEXT_TYPE) {
            return attribValue.getAttributeValue();
        } else if (type == WSAttributeDescriptorType.TEXT_AREA_TYPE) {
            return attribValue.getAttributeValue();
        } else if (type == WSAttributeDescriptorType.BOOLEAN_TYPE) {
            // String concatenation turns the Boolean into "true" or "false".
            return ((WSBooleanAttributeValue) attribValue).getValue() + "";
        } else {
            return attribValue.getAttributeValue();
        }
    }

    /**
     * Used to remove the internal identifiers on the file attachment name, which looks like number_filename.  Note that the returned file will no longer be unique if you're uploading files with
     * the same name but different content.
     *
     * @param file the file
     * @return the file name without the internal prefix.
     */
    public static String getCleanFileAttachmentName(File file) {
        return getCleanFileAttachmentName(file.getName());
    }

    public static String getCleanFileAttachmentName(String filename) {
        // For example "attr12_report.pdf" becomes "report.pdf"; the underscore test is always past
        // index 0 because "attr" comes first.
        if (filename.startsWith("attr") && filename.indexOf("_") > 0) {
            return filename.substring(filename.indexOf("_") + 1);
        } else if (filename.startsWith("upload_")) {
            // For example "upload_123.report.pdf" first becomes "123.report.pdf", then loses
            // everything up to the first dot, giving "report.pdf".
            String retName = filename.substring(filename.indexOf("_") + 1);
            retName = retName.substring(retName.indexOf(".") + 1);
            return retName;
        } else {
            // Names with neither prefix are returned unchanged.
            return filename;
        }
    }

    private static boolean _internalSetAttribute(Object parent, WSAttributable wsAttribObject, String attrName, Object newValue) {
        WSAttributeValue wsAttribValue = null;

        // A missing attribute is reported by handleError; when that does not throw, null comes
        // back and the call returns false.
        wsAttribValue = validateAttr(parent, wsAttribObject, attrName);

        if (wsAttribValue == null) {
            return false;
        }

        // The value is cast to the type the attribute expects, so a mismatched value type raises
        // ClassCastException.
        if (wsAttribValue instanceof WSUserAttributeValue) {
            ((WSUserAttributeValue) wsAttribValue).setValue((WSUser) newValue);
        } else if (wsAttribValue instanceof WSDateAttributeValue) {
            ((WSDateAttributeValue) wsAttribValue).setValue((java.util.Date) newValue);
        } else if (wsAttribValue instanceof WSBooleanAttributeValue) {
            ((WSBooleanAttributeValue) wsAttribValue).setValue((Boolean) newValue);
        } else if (wsAttribValue instanceof WSFileAttributeValue) {
            File newValues[];
            // An array replaces every stored file at once.
            if (newValue instanceof File[]) {
                newValues = (File[]) newValue; //allow the updating of all values
            } else {
                //else add the previous value
                File[] existingValues = ((WSFileAttributeValue) wsAttribValue).getValues();

                // With nothing stored yet, the single file is wrapped in a one-element array and
                // the method recurses to take the replace path.
                if (existingValues == null || existingValues.length == 0) {
                    return _internalSetAttribute(parent, wsAttribObject, attrName, new File[]{(File) newValue});
                }
                // For example stored files [a, b] plus new file c give [a, b, c].
                newValues = new File[(existingValues == null ? 0 : existingValues.length) + 1];

                System.arraycopy(existingValues, 0, newValues, 0, existingValues.length);
                newValues[newValues.length - 1] = (File) newValue;  //the last entry is the modified entry
            }
            ((WSFileAttributeValue) wsAttribValue).setValues(newValues);
        } else {
            // Integer and other attribute types cannot be set here; the type error is reported and
            // false returned.
            handleError(parent, attrName, wsAttribValue.getClass());
            return false;
        }
        return true;
    }

    /**
     * Returns the attribute's typed value, or null when it is missing, unset, or of an unsupported
     * type and the parent collects errors.
     */
    private static Object _internalGetAttribute(Object parent, WSAttributable wsAttribObject, String attrName) {
        try {
            WSAttributeValue wsAttribValue = null;
            wsAttribValue = validateAttr(parent, wsAttribObject, attrName);

            if (wsAttribValue == null) {
                return null;
            }

            if (wsAttribValue instanceof WSUserAttributeValue) {
                return ((WSUserAttributeValue) wsAttribValue).getValue();
            } else if (wsAttribValue instanceof WSDateAttributeValue) {
                return ((WSDateAttributeValue) wsAttribValue).getValue();
            } else if (wsAttribValue instanceof WSFileAttributeValue) {
                // File attributes return the full array of values, not a single file.
                return ((WSFileAttributeValue) wsAttribValue).getValues();
            } else if (wsAttribValue instanceof WSBooleanAttributeValue) {
                return ((WSBooleanAttributeValue) wsAttribValue).getValue();
            } else if (wsAttribValue instanceof WSIntegerAttributeValue) {
                return ((WSIntegerAttributeValue) wsAttribValue).getValue();
            } else {
                // Unsupported value types are reported as a type error; null is returned if
                // handleError did not throw.
                handleError(parent, attrName, wsAttribValue.getClass());
                return null;
            }
        } catch (WSRuntimeException e) {
            //null if the value doesnt exist
            if (e.getMessage().contains("does not exist")) {
                // Matches the message built by getExistError, so a missing attribute yields null
                // even when handleError throws because the parent is neither a page nor a UI hook.
                return null;
            }
            // Any other runtime failure propagates unchanged.
            throw e;
        }
    }

    /**
     * Return the pretty string of the attribute value, if applicable.
     * <p/>
     * <p/>Any WSUser types will return the FULL name of the user, and file types a comma separated list
     * of the file names.</p>
     *
     * @param parent         the parent, used for possibly throwing any errors if the attribute doesnt exist.
     * @param wsAttribObject the attributable
     * @param attrName       the attribute name
     * @return the pretty string value if applicable, or the string value if not applicable (EG text fields)
     */
    public static String getPrettyValue(Object parent, WSAttributable wsAttribObject, String attrName) {
        WSAttributeValue wsAttribValue = null;
        wsAttribValue = validateAttr(parent, wsAttribObject, attrName);

        String retVal = null;
        // A missing attribute or unset raw value returns "" before any type-specific formatting.
        if (wsAttribValue == null || wsAttribValue.getAttributeValue() == null) {
            return "";
        }


        if (wsAttribValue instanceof WSUserAttributeValue) {
            retVal = ((WSUserAttributeValue) wsAttribValue).getValue().getFullName();
        } else if (wsAttribValue instanceof WSDateAttributeValue) {
            // Dates use Date.toString rather than the user's locale format used by getStringValue.
            retVal = ((WSDateAttributeValue) wsAttribValue).getValue().toString();
        } else if (wsAttribValue instanceof WSFileAttributeValue) {
            File values[] = ((WSFileAttributeValue) wsAttribValue).getValues();
            StringBuffer ret = new StringBuffer();
            for (File f : values) {
                ret.append(f.getName() + ", ");
            }
            // Drops the trailing separator, for example [a.txt, b.txt] becomes "a.txt, b.txt".
            retVal = ret.substring(0, ret.length() - 2);

        } else if (wsAttribValue instanceof WSBooleanAttributeValue) {
            retVal = ((WSBooleanAttributeValue) wsAttribValue).getValue().toString();
        } else if (wsAttribValue instanceof WSIntegerAttributeValue) {
            retVal = ((WSIntegerAttributeValue) wsAttribValue).getValue().toString();
        } else {
            // Other types use the raw string value.
            retVal = wsAttribValue.getAttributeValue();
        }

        // Only a null from the branches above becomes "No selection"; an empty string is kept as
        // it is.
        if (retVal == null) {
            retVal = "No selection";
        }

        return retVal;
    }


    /**
     * getExistError's wording includes "does not exist", which _internalGetAttribute relies on to
     * treat a missing attribute as null.
     */
    private static String getExistError(String attrName) {
        return "The attribute " + attrName + " does not exist!";
    }

    private static String getTypeError(String attrName, Class type) {
        return "The attribute " + attrName + " is not of the type " + type.getName() + " or " +
                "the specified type can not be processed by this class!";
    }

    /**
     * Without a type the missing-attribute message is used.
     */
    private static void handleError(Object parent, String attrName) {
        handleError(parent, attrName, null);
    }

    private static void handleError(Object parent, String attrName, Class type) {
        // A non-null type selects the type error, otherwise the missing-attribute message.
        String error = type != null ? getTypeError(attrName, type) : getExistError(attrName);
        // Pages and UI hooks collect the message and the caller carries on with a null or false
        // result; any other parent, including null, makes the error throw.
        if (parent instanceof WSHtmlPage) {
            ((WSHtmlPage) parent).addError(error);
        } else if (parent instanceof WSHtmlUIHook) {
            ((WSHtmlUIHook) parent).addError(error);
        } else {
            throw new WSRuntimeException(error);
        }
    }

    /**
     * Projects and tasks give their own id; any other attributable gives -1.
     */
    public static int getAttributableId(WSAttributable attributable) {
        if (attributable instanceof WSProject) {
            return ((WSProject) attributable).getId();
        } else if (attributable instanceof WSTask) {
            return ((WSTask) attributable).getId();
        }
        return -1;
    }

    /**
     * Keeps the input order, with -1 for entries that are neither project nor task.
     */
    public static int[] getAttributableIds(WSAttributable[] attributables) {
        int[] ret = new int[attributables.length];
        for (int x = 0; x < attributables.length; x++) {
            ret[x] = getAttributableId(attributables[x]);
        }
        return ret;
    }

    public static WSHtmlImage getLocaleFlag(WSContext context, HttpServletRequest request, HttpServletResponse response, WSLanguage language) {

        // Casts to WSLanguageImp to reach the image id, so any other WSLanguage implementation
        // fails here.
        String imageId = ((WSLanguageImp) language).getLanguage().getImageId();
        // The flag image path is "flags/<imageId>.gif", aligned to the middle of the surrounding
        // text.
        WSHtmlImage image = new WSHtmlImage(context, request, response, "flags/" + imageId + ".gif", "");
        image.setAttribute("align", "absmiddle");
        return image;
    }
}

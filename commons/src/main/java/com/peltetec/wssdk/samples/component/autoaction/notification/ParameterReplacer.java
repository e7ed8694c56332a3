package com.peltetec.wssdk.samples.component.autoaction.notification;

import com.peltetec.wssdk.WSAttributeNotSupportedException;
import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.user.WSClient;
import com.peltetec.wssdk.user.WSLocale;
import com.peltetec.wssdk.user.WSUser;
import com.peltetec.wssdk.user.WSWorkgroup;
import com.peltetec.wssdk.workflow.WSProject;
import com.peltetec.wssdk.workflow.WSProjectType;
import com.peltetec.wssdk.workflow.WSTask;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces the ${project.*} placeholders listed by ProjectEmailNotificationAutomaticAction with
 * the values of the project of the first task. Unknown placeholders are left as they are, and
 * missing values become "".
 */
public class ParameterReplacer {

	/**
	 * Format of ${project.creationdate} and ${project.duedate}.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm";

	/**
	 * Any ${project.XXX} placeholder, with XXX as group 1.
	 */
	private static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("\\$\\{project\\.([^}]+)\\}");

	/**
	 * Prefix of XXX in ${project.attribute.XXX}, where XXX is the attribute name.
	 */
	private static final String ATTRIBUTE_PREFIX = "attribute.";

	private final WSProject project;

	public ParameterReplacer(WSContext context, WSTask[] tasks) {
		// All tasks belong to the same project, so the first one is enough to reach it.
		project = tasks[0].getProject();
	}

	/**
	 * Returns the text with every known placeholder replaced; null stays null. The text is read
	 * once, so placeholders inside the inserted values are not replaced.
	 */
	public String replaceParameters(String text) {
		if (text == null)
			return null;

		Map<String, String> values = null;
		Matcher matcher = PLACEHOLDER_PATTERN.matcher(text);
		StringBuffer result = new StringBuffer();
		while (matcher.find()) {
			String key = matcher.group(1);
			String value;
			if (key.startsWith(ATTRIBUTE_PREFIX)) {
				try {
					value = project.getAttribute(key.substring(ATTRIBUTE_PREFIX.length()));
				} catch (WSAttributeNotSupportedException e) {
					// An attribute the project does not have is an unknown placeholder and stays.
					value = matcher.group();
				}
			} else {
				if (values == null)
					values = getValues();
				// Unknown placeholders stay as they are.
				value = values.containsKey(key) ? values.get(key) : matcher.group();
			}
			matcher.appendReplacement(result, Matcher.quoteReplacement(value == null ? "" : value));
		}
		matcher.appendTail(result);
		return result.toString();
	}

	/**
	 * The placeholders other than attributes, by the text between "${project." and "}", with
	 * their values (null when there is none).
	 */
	private Map<String, String> getValues() {
		WSUser creator = project.getCreator();
		WSProjectType projectType = project.getProjectType();
		WSClient client = project.getClient();
		WSWorkgroup workgroup = project.getProjectGroup().getWorkgroup();

		Map<String, String> values = new HashMap<String, String>();
		values.put("creationdate", formatDate(project.getCreationDate()));
		values.put("creator.email", creator == null ? null : creator.getEmail());
		values.put("creator.firstname", creator == null ? null : creator.getFirstName());
		values.put("creator.lastname", creator == null ? null : creator.getLastName());
		values.put("creator.fullname", creator == null ? null : creator.getFullName());
		values.put("creator.username", creator == null ? null : creator.getUserName());
		values.put("description", project.getDescription());
		values.put("duedate", formatDate(project.getDueDate()));
		values.put("locale", getName(project.getTargetLocale()));
		values.put("projecttype.name", projectType == null ? null : projectType.getName());
		values.put("number", String.valueOf(project.getId()));
		values.put("sourcelocale", getName(project.getSourceLocale()));
		values.put("client.name", client == null ? null : client.getName());
		values.put("workgroup", workgroup == null ? null : workgroup.getName());
		values.put("name", project.getName());
		return values;
	}

	private static String getName(WSLocale locale) {
		return locale == null ? null : locale.getName();
	}

	private static String formatDate(Date date) {
		return date == null ? null : new SimpleDateFormat(DATE_FORMAT).format(date);
	}
}

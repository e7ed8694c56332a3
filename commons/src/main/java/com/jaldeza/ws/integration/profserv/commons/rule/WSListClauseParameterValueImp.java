package com.jaldeza.ws.integration.profserv.commons.rule;

import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.component.rule.parameter.WSClauseParameterValue;
import com.peltetec.wssdk.component.rule.parameter.WSListClauseParameterValue;
import com.peltetec.wssdk.ui.WSDictionary;

/**
 * The list is held as an array of values in the inherited value field.
 */
public abstract class WSListClauseParameterValueImp extends WSClauseParameterValueImp
		implements WSListClauseParameterValue {

	private static final long serialVersionUID = 8089111068765952638L;

	public WSListClauseParameterValueImp(WSClauseParameterValue[] values) {
		super(values);
	}

	public WSClauseParameterValue[] getValues() {
		// The stored object must be a WSClauseParameterValue array, or the cast fails.
		return (WSClauseParameterValue[])getValueObject();
	}

	public void setValues(WSClauseParameterValue[] newValues) {
		value = newValues;
	}

	/**
	 * Retrieves the string of characters to be used as a delimiter when formatting
	 * the list of parameter items in the display UI and the return {@link #getDisplayName}.
	 * The default implementation uses the word "and" in a localized format.
	 *
	 * @return
	 *		the list delimiter.
	 */
	public String getDisplayDelimiter(WSContext context) {

		// Padded with spaces so values read as "A and B". Subclasses may override this delimiter.
		WSDictionary dictionary = context.getUser().getDictionary("config/strings");
		return " " + dictionary.getString("andLowercase") + " ";
	}


	public String getDisplayName(WSContext context) 
	{
		WSClauseParameterValue[] values = getValues();
		WSDictionary dictionary = context.getUser().getDictionary("config/strings");
		String delimeter = getDisplayDelimiter(context);
		StringBuffer res = new StringBuffer();
		for (int i = 0; i < values.length; i++) 
		{
			if(i > 0)
				res.append(delimeter);
			String display = values[i].getDisplayName(context);
			// An element with no display name shows the localized illegal-parameter text, so the
			// rest of the list still renders.
			if (null == display)
				display = dictionary.getString("rules_wizard.illegal_parameter");
			res.append(display);
		}
		return res.toString();
	}

	public String toString() {

		WSClauseParameterValue[] values = getValues();
		// A null list gives null, and an empty list gives "".
		if (values == null)
			return null;

		// Uses a fixed, unlocalized ", ", unlike getDisplayName. Ids 3 and 7 give "3, 7".
		String concatStr = ", ";
		StringBuffer res = new StringBuffer();
		for (int i = 0; i < values.length; i++) {
			if (i > 0)
				res.append(concatStr);

			res.append(values[i].toString());
		}
		return res.toString();
	}

}

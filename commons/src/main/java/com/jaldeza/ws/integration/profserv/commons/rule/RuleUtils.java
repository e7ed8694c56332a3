package com.jaldeza.ws.integration.profserv.commons.rule;

import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.component.rule.WSClauseParameterDescriptor;
import com.peltetec.wssdk.component.rule.WSClauseParameterDescriptorFactory;
import com.peltetec.wssdk.linguistic.WSLanguage;
import com.peltetec.wssdk.td.WSTdTerm;
import com.peltetec.wssdk.ui.WSDictionary;
import com.peltetec.wssdk.user.WSLocale;

import java.util.Iterator;

public class RuleUtils
{
	public static final String NEW_LINE = "<br>";
	public static final String PARAGRAPH = "<p>";

	/**
	 * Method that returns localized string corresponding to a given key for the given context.<br>
	 * If context is null, the key is returned
	 * @param context - context to get localization for
	 * @param token - resource key
	 * @return the localized string
	 */
	public static String getString(WSContext context, String token)
	{
		if (context == null) return token;
		WSDictionary dictionary = context.getUser().getDictionary("config/strings");
		return dictionary.getString(token);
	}

	/**
	 * Method that returns formatted localized string corresponding to a given key for the given context.<br>
	 * If context is null, the key is returned
	 * @param context - context to get localization for
	 * @param token - resource key
	 * @param params - array of parameters to embed into a string using MessageFormat mechanism
	 * @return the localized formatted string
	 */
	public static String getFormattedString(WSContext context, String token, Object[] params)
	{
		if (context == null) return token;
		WSDictionary dictionary = context.getUser().getDictionary("config/strings");
		return dictionary.getFormattedString(token, params);
	}

	/**
	 * Wraps the formatted message in a span with the page_error class. With a null context, the
	 * raw token is wrapped unformatted.
	 */
	public static String getError(WSContext context, String errorToken, Object[] params)
	{
		return "<span class=\"page_error\">" + getFormattedString(context,errorToken,params) + "</span>";
	}

	/**
	 * Concatenates the given iterator to the string with a standard delimiter
	 */
	public static String join(Iterator it)
	{
		// An empty iterator gives "". The iterator is consumed. Elements a, b and c give "a, b,
		// c".
		String ret = "";
		while(it.hasNext())
		{
			ret += it.next();
			// The delimiter goes only between elements, so there is never a trailing ", ".
			if (it.hasNext()) ret += ", ";
		}
		return ret;
	}

	/**
	 * Concatenates the given values in the string delimited with delimeter.
	 */
	public static String join(Object[] values, String delimeter)
	{
		StringBuffer ret = new StringBuffer();
		// Stops one short so the last element is added without a delimiter. For example, {"x","y"}
		// with "-" gives "x-y", and an empty array gives "".
		for(int i = 0; i < values.length - 1; i++)
		{
			ret.append(values[i]).append(delimeter);
		}
		if (values.length > 0) ret.append(values[values.length - 1]);
		return ret.toString();
	}

	/**
	 * @return a selector parameter descriptor offering all supported time units
	 */
	public static WSClauseParameterDescriptor getTimeUnitParameterDescriptor()
	{
		// The offered choices are the same strings used as keys in
		// TimeUnitConstants.getTimeFactorMap(), so a selected unit can be looked up there
		// directly.
		return WSClauseParameterDescriptorFactory.createSelectorParameterDescriptor(
				"unit",
				"Time unit",
				"Enter time unit",
				false,
				false,
				new String[]{TimeUnitConstants.UNIT_DAYS, TimeUnitConstants.UNIT_HOURS, TimeUnitConstants.UNIT_MINUTES});
	}

	/**
	 * Returns the first locale whose language equals the term's language. Returns null when none
	 * match or the array is empty.
	 */
	public static WSLocale getLocaleForTerms(WSLocale[] locales, WSTdTerm term){
		WSLanguage lang = term.getLanguage();
		for (int i = 0; i < locales.length; i++) {
			if(locales[i].getLanguage().equals(lang))
				return locales[i];
		}
		return null;
	}
}

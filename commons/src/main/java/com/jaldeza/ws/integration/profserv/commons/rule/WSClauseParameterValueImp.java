package com.jaldeza.ws.integration.profserv.commons.rule;

import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.component.rule.parameter.WSClauseParameterValue;

/**
 * Base of the clause parameter values: holds the value in the value field, which subclasses read
 * and set directly.
 */
public abstract class WSClauseParameterValueImp implements WSClauseParameterValue, java.io.Serializable {
	private static final long serialVersionUID = 1L;

	protected Object value;

	public WSClauseParameterValueImp(Object value) {
		this.value = value;
	}

	/**
	 * Gets value in the object form.
	 */
	public Object getValueObject() {
		return value;
	}

	/**
	 * Description string to display in the UI: the value as a string.
	 * @return String - Description string.
	 */
	public String getDisplayName(WSContext context) {
		return toString();
	}

	/**
	 * Converts value into a string.
	 *
	 * @return String object representative, null for a null value.
	 */
	public String toString() {
		return value == null ? null : value.toString();
	}
}

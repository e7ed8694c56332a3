/*
 * List parameter whose items are integer clause values, converting between that list and a plain
 * Integer array in both directions.
 */
package com.jaldeza.ws.integration.profserv.commons.rule;

import com.peltetec.wssdk.component.rule.parameter.WSClauseParameterValue;
import com.peltetec.wssdk.component.rule.parameter.WSIntegerClauseParameterValue;
import com.peltetec.wssdk.component.rule.parameter.WSIntegerListClauseParameterValue;

public class WSIntegerListClauseParameterValueImp extends WSListClauseParameterValueImp
		implements WSIntegerListClauseParameterValue {
	private static final long serialVersionUID = -8446753963244462337L;
	
	public WSIntegerListClauseParameterValueImp(WSIntegerClauseParameterValue[] values) {
		super(values);
	}
	
	/**
	 * A null list gives null; an item that is not an integer clause value makes the cast throw
	 * ClassCastException.
	 */
	public Integer[] getIntegerValues() {
		WSClauseParameterValue[] values = getValues();
		if (values == null)
			return null;

		Integer[] integers = new Integer[values.length];
		for (int i = 0; i < values.length; i++) {
			WSIntegerClauseParameterValue value =
					(WSIntegerClauseParameterValue) values[i];

			integers[i] = value.getValue();
		}
		return integers;
	}
	
	/**
	 * Example: {3, 7} becomes two WSIntegerClauseParameterValueImp items holding 3 and 7, and
	 * getIntegerValues returns {3, 7} again; null clears the list.
	 */
	public void setIntegerValues(Integer[] values) {
		if (null == values)
			super.setValues(null);
		else
			setValues(getParameterValues(values));
	}
	
	/**
	 * Protected so subclasses can change how each Integer is wrapped; setIntegerValues goes
	 * through it.
	 */
	protected WSClauseParameterValue[] getParameterValues(Integer[] values) {
		WSIntegerClauseParameterValue[] clauseParamValues =
				new WSIntegerClauseParameterValue[values.length];
		for (int i = 0; i < values.length; i++)
			clauseParamValues[i] = new WSIntegerClauseParameterValueImp(values[i]);
		return clauseParamValues;
	}
}

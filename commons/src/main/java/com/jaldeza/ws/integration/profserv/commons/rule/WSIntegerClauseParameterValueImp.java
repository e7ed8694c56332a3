/*
 * Clause parameter holding one Integer in the inherited value field; getValue casts it back, so
 * that field must hold an Integer or null.
 */
package com.jaldeza.ws.integration.profserv.commons.rule;

import com.peltetec.wssdk.component.rule.parameter.WSIntegerClauseParameterValue;

public class WSIntegerClauseParameterValueImp extends WSClauseParameterValueImp
		implements WSIntegerClauseParameterValue {
	private static final long serialVersionUID = 2264402134569612394L;
	
	public WSIntegerClauseParameterValueImp(Integer value) {
		super(value);
	}

	public Integer getValue() {
		return (Integer)value;
	}
	
	public void setValue(Integer newValue) {
		value = newValue;
	}
}

/*
 * Base for rule parameter descriptors whose answer may hold several selected values. Both
 * constructors pass true for the selector flag that single-select descriptors such as
 * AttributeParameterDescriptor set to false.
 */
package com.jaldeza.ws.integration.profserv.commons.rule;

import com.peltetec.wssdk.component.rule.WSClauseParameterValidator;
import com.peltetec.wssdk.component.rule.parameter.WSClauseParameterValue;

public abstract class MultiSelectorParameterDescriptor extends SelectorParameterDescriptor {

	MultiSelectorParameterDescriptor(String name, String displayName, String instructions,
			WSClauseParameterValue defaultValue, boolean isOptional) {
		super(name, displayName, instructions, defaultValue, true, isOptional);
	}

	MultiSelectorParameterDescriptor(String name, String displayName, String instructions,
			WSClauseParameterValue defaultValue, WSClauseParameterValidator validator, boolean isOptional) {
		// Same as the constructor above, but with a validator passed on to the superclass.
		super(name, displayName, instructions, defaultValue, true, validator, isOptional);
	}

}

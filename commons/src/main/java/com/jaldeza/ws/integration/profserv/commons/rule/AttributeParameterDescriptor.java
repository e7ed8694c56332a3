/*
 * Offers the attribute names defined for one object class as the choices of a single-value rule
 * parameter. The class is fixed at construction, and the choices are re-read from the attribute
 * manager on every call.
 */
package com.jaldeza.ws.integration.profserv.commons.rule;

import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.component.rule.parameter.WSClauseParameterValue;
import com.peltetec.wssdk.component.rule.parameter.WSClauseParameterValueFactory;

public class AttributeParameterDescriptor extends SelectorParameterDescriptor {
	
    /**
     * The class whose attribute names are listed. It is passed as-is to the attribute manager.
     */
    private Class objectType;

	public AttributeParameterDescriptor(String name,
            String displayName,
            String instructions,
            boolean isOptional,
            Class objectType) {
		// The default is a string value holding null, so nothing is selected at first. The false
		// passed here is the flag that MultiSelectorParameterDescriptor always sets to true.
		super(name, displayName, instructions, WSClauseParameterValueFactory.createStringClauseParameterValue(null), false, isOptional);
		this.objectType = objectType;		
	}

	@Override
	public WSClauseParameterValue[] getSelectionValues(WSContext context) {
		// If the class has no attributes, an empty array comes back and the loop below does not
		// run.
		String[] names = context.getAttributeManager().getAttributeNames(objectType);
		WSClauseParameterValue[] values = new WSClauseParameterValue[names.length];
		for(int i=0; i<values.length; i++) {
			values[i] = WSClauseParameterValueFactory.createStringClauseParameterValue(names[i]);
		}
		return values;
	}

}

/*
 * Single-choice selector parameter whose options are all TMs from the context's TM manager, each
 * wrapped as a TmParameterValueImp that holds the TM's id.
 */
package com.jaldeza.ws.integration.profserv.commons.rule;

import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.component.rule.parameter.WSClauseParameterValue;
import com.peltetec.wssdk.tm.WSTm;

public class TmParameterDescriptor extends SelectorParameterDescriptor {

	public TmParameterDescriptor(String name, String displayName, String instructions) {
		// The default value is an empty TmParameterValueImp with a null id, so getTm on it returns
		// null.
		super(name, displayName, instructions,new TmParameterValueImp(), false);
	}

	public WSClauseParameterValue[] getSelectionValues(WSContext context) {
		WSTm[] tms = context.getTmManager().getAllTms();
        WSClauseParameterValue[] values = new WSClauseParameterValue[tms.length];
        for (int i = 0; i < values.length; i++) {
			 values[i] = new TmParameterValueImp(tms[i]);
		}
		return values;
	}

}

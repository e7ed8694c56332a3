/*
 * Abstract selector parameter descriptor that keeps a parameter's name, display-name key,
 * instructions key, default value and multi-select flag, and derives its type and localized texts
 * from them. Each constructor passes the optional flag and validator to the superclass when given,
 * then stores the rest through init. Subclasses such as TmParameterDescriptor supply the
 * selectable values.
 */
package com.jaldeza.ws.integration.profserv.commons.rule;

import com.peltetec.ws.component.rule.CoreUtils;
import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.component.rule.WSClauseParameterDescriptorType;
import com.peltetec.wssdk.component.rule.WSClauseParameterValidator;
import com.peltetec.wssdk.component.rule.WSSelectorParameterDescriptor;
import com.peltetec.wssdk.component.rule.parameter.WSClauseParameterValue;

public abstract class SelectorParameterDescriptor extends WSSelectorParameterDescriptor
{

	String name;
	String displayName;
	String instructions;
	WSClauseParameterValue defaultValue;
	/**
	 * This initializer runs before the constructor body, so the multiSelect argument given to init
	 * is the value that stays.
	 */
	boolean multiSelect = false;

	/**
	 * Uses the superclass's no-argument constructor and makes a single-choice selector.
	 */
	public SelectorParameterDescriptor(String name, String displayName, String instructions,WSClauseParameterValue defaultValue) {
		init(name, displayName, instructions, defaultValue, false);
	}
	public SelectorParameterDescriptor(String name, String displayName, String instructions,WSClauseParameterValue defaultValue,boolean multiSelect) {
		init(name, displayName, instructions, defaultValue, multiSelect);
	}
	public SelectorParameterDescriptor(String name, String displayName, String instructions,WSClauseParameterValue defaultValue,boolean multiSelect,boolean optional) {
		super(optional);
		init(name, displayName, instructions, defaultValue, multiSelect);
	}
	public SelectorParameterDescriptor(String name, String displayName, String instructions,WSClauseParameterValue defaultValue,boolean multiSelect, WSClauseParameterValidator validator,boolean optional) {
		super(validator,optional);
		init(name, displayName, instructions, defaultValue, multiSelect);
	}

	private void init(String name, String displayName, String instructions,WSClauseParameterValue defaultValue,boolean multiSelect) {
		this.name = name;
		this.displayName = displayName;
		this.instructions = instructions;
		this.defaultValue = defaultValue;
		this.multiSelect = multiSelect;
	}

	/**
	 * Final, so subclasses cannot change the mapping: multiSelect true gives MULTI_SELECTOR, false
	 * gives SELECTOR.
	 */
	public final WSClauseParameterDescriptorType getType() {
		if(multiSelect)
			return WSClauseParameterDescriptorType.MULTI_SELECTOR;
		else
			return WSClauseParameterDescriptorType.SELECTOR;
	}

	public String getName() {
		return name;
	}

	/**
	 * displayName is a lookup key rather than the shown text; CoreUtils.getString resolves it for
	 * the given context.
	 */
	public String getExternalName(WSContext context) {
		return CoreUtils.getString(context, displayName);
	}

	public WSClauseParameterValue getDefaultValue() {
		return defaultValue;
	}

	/**
	 * The instructions key is formatted with the localized display name as its only argument, so
	 * the instructions text can embed the parameter's shown name.
	 */
	public String getInstructions(WSContext context) {
		return CoreUtils.getFormattedString(context, instructions, new Object []{getExternalName(context)});
	}

}

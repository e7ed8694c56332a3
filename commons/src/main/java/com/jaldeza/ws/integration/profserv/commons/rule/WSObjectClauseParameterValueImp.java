package com.jaldeza.ws.integration.profserv.commons.rule;

import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.WSExportable;
import com.peltetec.wssdk.WSObject;
import com.peltetec.wssdk.component.rule.parameter.WSExportableClauseParameterValue;

/**
 * Stores the referenced object's id as an Integer. Subclasses map the id back through getWSObject.
 */
public abstract class WSObjectClauseParameterValueImp extends WSIntegerClauseParameterValueImp
		implements WSExportableClauseParameterValue {
	private static final long serialVersionUID = 6950154329294568574L;
	
	public WSObjectClauseParameterValueImp(WSObject value) {
		// A null object stores a null id.
		super(value == null ? null : new Integer(value.getId()));
	}
	
	public void setValue(WSObject value) {
		// Unlike the constructor, this has no null check, so value must not be null.
		setValue(new Integer(value.getId()));
	}

	public abstract WSObject getWSObject(WSContext context);
	
	/**
	 * Description string to display in the UI.
	 * @return String - Description string.
	 */
	public String getDisplayName(WSContext context) {
		WSObject value = getWSObject(context);
		// Falls back to the superclass display name when the id cannot be resolved.
		return value == null ? super.getDisplayName(context) : value.getDisplayString();
	}
	
	/**
	 * Export / Import name string.
	 * @return String - Export / Import name string.
	 */
	public String getName(WSContext context) {
		WSExportable exportable = getWSExportable(context);
		return exportable == null ? null : exportable.getName();
	}

	/**
	 * Object that will be serializes into WSExportable interface to do
	 * export/import for the object.
	 * @return WSExportable - the entity used to do export/import
	 */
	public WSExportable getWSExportable(WSContext context) {
		WSObject value = getWSObject(context);
		// Objects that are not WSExportable give null, and then getName also gives null.
		return (value instanceof WSExportable ? (WSExportable)value : null);
		
	}
}

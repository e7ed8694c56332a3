package com.jaldeza.ws.integration.profserv.commons.rule;

import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.WSExportable;
import com.peltetec.wssdk.WSObject;
import com.peltetec.wssdk.component.rule.parameter.WSExportableClauseParameterValue;
import com.peltetec.wssdk.component.rule.parameter.WSIntegerClauseParameterValue;

/**
 * Keeps the referenced object's id in its own field instead of extending
 * WSClauseParameterValueImp.
 */
public abstract class WSObjectParameterValueImp
        implements WSIntegerClauseParameterValue, WSExportableClauseParameterValue {
	private static final long serialVersionUID = 1L;
	Integer value;
	public WSObjectParameterValueImp(WSObject value) {
		setValue(value);
	}
	public abstract WSObject getWSObject(WSContext ctx);
	
	 /**
     * Sets value.
     */
    public void setValue(WSObject value) {
        // A null object stores a null id.
        setValue(value == null ? null : new Integer(value.getId()));
    }

    /**
     * Gets value in the object form.
     */
    public Object getValueObject() {
        return value;
    }

    /**
     * Converts value into a string.
     *
     * @return String object representative.
     */
    public String toString() {
        // A null id gives null, not the string "null".
        return value == null ? null : value.toString();
    }

    /**
     * Compares this object with another.
     */
    public boolean equals(Object obj) {
        if (this == obj)
            return true;

        // Equal to any WSIntegerClauseParameterValue carrying the same id, whatever its concrete
        // class.
        if (!(obj instanceof WSIntegerClauseParameterValue))
            return false;

        WSIntegerClauseParameterValue valueImp = (WSIntegerClauseParameterValue) obj;
        // A null id never equals another object. It equals only this instance, through the
        // identity check above.
        return value != null && value.equals(valueImp.getValue());
    }

    /**
     * Generates a hashcode for this object.
     */
    public int hashCode() {
        // Uses the Integer hash, so equal ids hash alike, and a null id hashes to 0.
        return value == null ? 0 : value.hashCode();
    }

	/**
	 * Retrieves integer id of the referred object.
	 *
	 * @return Integer object representative.
	 */
	public Integer getValue() {
		return value;
	}

	/**
	 * Sets value.
	 */
	 public void setValue(Integer newValue) {
	     value = newValue;
	 }
     /**
      * Description string to display in the UI.
      * @return String - Description string.
      */
     public String getDisplayName(WSContext context) {
         WSObject object = getWSObject(context);
         // When the object cannot be resolved, the id string is shown, which is null if the id is
         // null.
         return object == null ? toString() : object.getDisplayString();
         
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
         WSObject object = getWSObject(context);
         // Objects that are not WSExportable give null, and then getName also gives null.
         return (object instanceof WSExportable ? (WSExportable)object : null);

     }

	

}

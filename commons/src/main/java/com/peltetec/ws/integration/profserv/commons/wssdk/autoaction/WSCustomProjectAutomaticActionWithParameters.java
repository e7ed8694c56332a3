package com.peltetec.ws.integration.profserv.commons.wssdk.autoaction;

import com.peltetec.ws.integration.profserv.commons.wssdk.exceptions.WSInvalidParameterException;
import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.component.autoaction.WSActionResult;
import com.peltetec.wssdk.workflow.WSTask;

import java.util.Map;

/**
 * Project Automatic Action that automatically processes validation of parameters
 */
public abstract class WSCustomProjectAutomaticActionWithParameters extends WSCustomProjectAutomaticAction {
    @Override
    public WSActionResult execute(WSContext context, Map parameters, WSTask[] tasks) {
        // Parameters are read before any task conversion, so invalid parameters stop the action
        // before any work. execute declares no checked exception, so WSInvalidParameterException
        // is unchecked and propagates out of execute.
        preLoadParameters(parameters);
        return super.execute(context, parameters, tasks);
    }
    
    /**
     * This method would be called at the beginning of action execution in order to preload action parameters
     *
     * @param parameters Parameters passed from action execution
     * @throws WSInvalidParameterException Thrown if one of parameters is invalid
     */
    protected abstract void preLoadParameters(Map parameters) throws WSInvalidParameterException;

    /**
     * Loads a parameter from the specified map
     *
     * @param parameters Parameters Map to load parameter from
     * @param key Key of the parameter to load
     * @param required True if parameter is required
     * @return Value of the parameter
     * @throws WSInvalidParameterException Thrown if a required parameter wasn't found or can't be read
     */
    protected String preLoadParameter(Map parameters, String key, boolean required) throws WSInvalidParameterException {
        try {
            // A non-String value fails the cast, and that ClassCastException is rethrown as
            // WSInvalidParameterException. The "Missing" exception is also caught and rewrapped
            // with its message kept. An optional missing key returns null.
            String value = (String) parameters.get(key);
            if (required && value == null) {
                throw new WSInvalidParameterException("Missing " + key + " attribute.");
            }
            return value;
        } catch (Exception e) {
            throw new WSInvalidParameterException(e.getMessage(), e);
        }
    }
}

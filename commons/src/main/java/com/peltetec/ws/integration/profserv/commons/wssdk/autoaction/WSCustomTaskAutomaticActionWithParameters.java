package com.peltetec.ws.integration.profserv.commons.wssdk.autoaction;

import com.peltetec.ws.integration.profserv.commons.wssdk.exceptions.WSInvalidParameterException;
import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.component.autoaction.WSActionResult;
import com.peltetec.wssdk.workflow.WSTask;

import java.util.Map;

/**
 * Task Automatic Action that automatically processes validation of parameters
 */
public abstract class WSCustomTaskAutomaticActionWithParameters extends WSCustomTaskAutomaticAction {
    @Override
    public WSActionResult execute(WSContext context, Map parameters, WSTask task) {
        // Parameters are loaded before the task is converted, so a bad parameter stops the action
        // first. The unchecked WSInvalidParameterException propagates out of execute.
        preLoadParameters(parameters);
        return super.execute(context, parameters, task);
    }
    
    /**
     * This method would be called at the beginning of action execution in order to load action parameters
     * @param parameters Parameters passed from action execution
     * @throws WSInvalidParameterException Thrown if one of parameters is invalid
     */
    protected abstract void preLoadParameters(Map parameters)
            throws WSInvalidParameterException;

    /**
     * Loads parameter from action with specified key
     *
     * @param parameters Action parameters map
     * @param key Name of the parameter
     * @param required Is parameter required or not
     *
     * @return Value of the parameter
     *
     * @throws WSInvalidParameterException Thrown if value of the parameter can't be found or is not valid
     */
    protected String preLoadParameter(Map parameters, String key, boolean required) throws WSInvalidParameterException {
        try {
            // A non-String value fails the cast and is rethrown as WSInvalidParameterException, as
            // is the "Missing" exception, with its message kept. A missing optional key returns
            // null.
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

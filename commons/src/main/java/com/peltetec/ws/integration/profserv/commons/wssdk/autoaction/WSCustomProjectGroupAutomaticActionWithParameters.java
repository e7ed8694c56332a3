package com.peltetec.ws.integration.profserv.commons.wssdk.autoaction;

import com.peltetec.ws.integration.profserv.commons.wssdk.exceptions.WSInvalidParameterException;
import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.component.autoaction.WSActionResult;
import com.peltetec.wssdk.workflow.WSProject;
import com.peltetec.wssdk.workflow.WSTask;

import java.util.Map;

/**
 * Project Group Automatic Action that automatically processes validation of parameters
 */
public abstract class WSCustomProjectGroupAutomaticActionWithParameters extends WSCustomProjectGroupAutomaticAction {
    @Override
    public WSActionResult execute(WSContext context, Map parameters, WSProject[] projects, WSTask[] tasks) {
        // Parameters are checked before projects or tasks are touched. WSInvalidParameterException
        // is unchecked, since execute declares none, and it propagates out of execute.
        preLoadParameters(parameters);
        return super.execute(context, parameters, projects, tasks);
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
            // A non-String value fails the cast and is rethrown as WSInvalidParameterException, as
            // is the "Missing" exception, with its message kept. An optional missing key returns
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

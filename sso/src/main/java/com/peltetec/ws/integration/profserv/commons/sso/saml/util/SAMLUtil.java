package com.peltetec.ws.integration.profserv.commons.sso.saml.util;

import javax.xml.namespace.QName;

import org.opensaml.xml.Configuration;

/**
 * OpenSAML helpers
 */
public class SAMLUtil {

    /**
     * Builds an empty SAML object of the given type, named by the type's DEFAULT_ELEMENT_NAME, with
     * the builder registered for that name. OpenSAML must be bootstrapped first
     * (DefaultBootstrap.bootstrap()).
     *
     * @param type an OpenSAML object interface, such as EntityDescriptor.class
     * @return the new object
     * @throws Exception when the type has no DEFAULT_ELEMENT_NAME or no builder is registered for it
     */
    @SuppressWarnings("unchecked")
    public static <T> T buildSAMLObjectWithDefaultName(Class<T> type) throws Exception {
        QName defaultElementName = (QName) type.getField("DEFAULT_ELEMENT_NAME").get(null);
        return (T) Configuration.getBuilderFactory().getBuilder(defaultElementName).buildObject(defaultElementName);
    }
}

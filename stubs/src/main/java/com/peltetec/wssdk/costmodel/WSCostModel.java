// Stand-in for the host SDK's WSCostModel: a vendor's prices for one source locale (see README: stubs/).
package com.peltetec.wssdk.costmodel;

import com.peltetec.wssdk.scoping.WSScopingConfiguration;
import com.peltetec.wssdk.user.WSLocale;
import com.peltetec.wssdk.user.WSVendor;
import host.Entity;

import java.util.HashMap;
import java.util.Map;

public class WSCostModel extends Entity {
    private final String currencyCode;
    private final WSScopingConfiguration scopingConfiguration;
    private final WSLocale sourceLocale;
    private final WSVendor vendor;
    public final Map<WSLocale, WSLocaleCosts> localeCosts = new HashMap<>();

    public WSCostModel(int id, String name, String currencyCode, WSScopingConfiguration scopingConfiguration,
                       WSLocale sourceLocale, WSVendor vendor) {
        super(id, name);
        this.currencyCode = currencyCode;
        this.scopingConfiguration = scopingConfiguration;
        this.sourceLocale = sourceLocale;
        this.vendor = vendor;
    }

    public String getCurrencyCode() { return currencyCode; }
    public WSScopingConfiguration getScopingConfiguration() { return scopingConfiguration; }
    public WSLocale getSourceLocale() { return sourceLocale; }
    public WSVendor getVendor() { return vendor; }

    /** Null when the model has no prices for that target locale. */
    public WSLocaleCosts getLocaleCosts(WSLocale target) { return localeCosts.get(target); }
}

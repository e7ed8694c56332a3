// Stand-in for the host SDK's cost of one target locale in a cost model: price per word by range (see README: stubs/).
package com.peltetec.wssdk.costmodel;

import com.peltetec.wssdk.scoping.WSScopingRange;

import java.util.HashMap;
import java.util.Map;

public class WSLocaleCosts {
    public final Map<String, Double> pricesByRange = new HashMap<>();

    public double getFuzzyPrice(WSScopingRange range) {
        Double price = pricesByRange.get(range.getName());
        return price == null ? 0.0 : price;
    }
}

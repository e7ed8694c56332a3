/*
 * Orders WSLocale objects by name in natural string order; a pair where either object is not a
 * WSLocale compares as equal.
 */
package com.peltetec.ws.integration.profserv.commons.wssdk;

import com.peltetec.wssdk.user.WSLocale;

import java.util.Comparator;

class WSLocaleComparator implements Comparator {

    /*
    * Compares two locale objects by name
    */
    @Override
    public int compare(Object obj1, Object obj2) {
        if (obj1 instanceof WSLocale && obj2 instanceof WSLocale) {
            WSLocale loc1 = (WSLocale) obj1;
            WSLocale loc2 = (WSLocale) obj2;
            return loc1.getName().compareTo(loc2.getName());
        }
        return 0;
    }
}

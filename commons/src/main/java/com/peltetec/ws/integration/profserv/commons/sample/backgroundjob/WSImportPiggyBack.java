/*
 * Declares an entry point whose main method performs no work.
 */
package com.peltetec.ws.integration.profserv.commons.sample.backgroundjob;

public class WSImportPiggyBack {
    public static void main(String[] args) {
    }
}

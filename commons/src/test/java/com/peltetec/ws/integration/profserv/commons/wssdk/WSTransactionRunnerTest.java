/*
 * Runs WSTransactionRunner's program in a child JVM five times, with the same classpath and the
 * store data file passed through a system property. Standard error is discarded, and standard
 * output goes to one temp file that each run overwrites. Each run must end within the limit, exit
 * with 0, print the admin name twice and log two commits.
 */
package com.peltetec.ws.integration.profserv.commons.wssdk;

import host.Store;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

/** J32: the transaction runner's program, in its own JVM (it ends with System.exit). */
public class WSTransactionRunnerTest {
    @Test
    public void j32_mainPrintsTheAdminInTwoTransactionsAndExits0() throws Exception {
        Path out = Files.createTempFile("runner", ".txt");
        for (int run = 0; run < 5; run++) {
            Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "-cp", System.getProperty("java.class.path"), "-D" + Store.DATA_PROPERTY + "=" + Store.dataFile(),
                    WSTransactionRunner.class.getName()).redirectError(ProcessBuilder.Redirect.DISCARD).redirectOutput(out.toFile()).start();
            // Waits at most 30 seconds; a process that is still running is killed before the
            // assertions fail.
            boolean ended = p.waitFor(30, TimeUnit.SECONDS);
            if (!ended) p.destroyForcibly();
            String text = Files.readString(out);
            assertTrue("hung:\n" + text, ended);
            assertEquals(text, 0, p.exitValue());
            assertTrue(text, text.contains("\nadmin\nadmin\n"));
            // both commits reach the host before the program's exit
            assertEquals(text, 2, text.split("Transaction committed for admin", -1).length - 1);
        }
        Files.delete(out);
    }
}

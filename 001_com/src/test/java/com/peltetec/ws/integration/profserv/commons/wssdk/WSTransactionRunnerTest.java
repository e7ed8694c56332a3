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
    public void j32_mainPrintsTheAdminInTwoTransactionsCommitsBothAndExits0() throws Exception {
        // the program logs in as admin with its own literal password: a copy of the example data gives admin that one
        Path data = Files.createTempFile("host", ".xml");
        Files.writeString(data, Files.readString(Store.dataFile().toPath()).replace(
                "name=\"admin\" password=\"admin\"", "name=\"admin\" password=\"wsadmin\""));
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "-D" + Store.DATA_PROPERTY + "=" + data,
                WSTransactionRunner.class.getName()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertTrue(p.waitFor(30, TimeUnit.SECONDS));
        assertEquals(out, 0, p.exitValue());
        assertTrue(out, out.contains("\nadmin\nadmin\n"));
        assertEquals(out, 2, out.split("Transaction committed for admin", -1).length - 1);
        Files.delete(data);
    }
}

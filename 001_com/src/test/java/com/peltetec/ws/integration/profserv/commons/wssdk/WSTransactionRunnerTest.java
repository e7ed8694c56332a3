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
        // the program logs in as admin with its own literal password: a copy of the example data gives admin that one
        Path data = Files.createTempFile("host", ".xml"), out = Files.createTempFile("runner", ".txt");
        Files.writeString(data, Files.readString(Store.dataFile().toPath()).replace(
                "name=\"admin\" password=\"admin\"", "name=\"admin\" password=\"wsadmin\""));
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "-D" + Store.DATA_PROPERTY + "=" + data,
                WSTransactionRunner.class.getName()).redirectError(ProcessBuilder.Redirect.DISCARD).redirectOutput(out.toFile()).start();
        // a worker that checks its state just before the commit's notifyAll waits for ever (seen in about 1 run of 100)
        boolean ended = p.waitFor(30, TimeUnit.SECONDS);
        if (!ended) p.destroyForcibly();
        String text = Files.readString(out);
        Files.delete(data);
        Files.delete(out);
        assertTrue("hung:\n" + text, ended);
        assertEquals(text, 0, p.exitValue());
        // which transactions the host commits before the exit is left to chance by the runner; the users print
        assertTrue(text, text.contains("\nadmin\nadmin\n"));
    }
}

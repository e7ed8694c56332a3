/*
 * Base automatic action that handles cancellation of a whole project group once. Each execute
 * marks its task with a pendingCancel attribute. When every other asset task in the group's
 * projects is already marked, it hands all projects to executeOnLastCancel. Two locks serialize
 * this: a per-group monitor object inside this process, and a lock file in the temporary directory
 * that holds the ID of its owner. Lock and timeout failures leave execute as RuntimeException.
 */
package com.peltetec.ws.integration.profserv.commons.sample.autoaction.cancel;

import com.peltetec.ws.integration.profserv.commons.FileUtils;
import com.peltetec.ws.integration.profserv.commons.wssdk.WSAAUtils;
import com.peltetec.ws.integration.profserv.commons.wssdk.WSAttributeUtils;
import com.peltetec.ws.integration.profserv.commons.wssdk.autoaction.WSCustomTaskAutomaticAction;
import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.WSContextManager;
import com.peltetec.wssdk.WSRunnable;
import com.peltetec.wssdk.asset.WSAssetTask;
import com.peltetec.wssdk.component.autoaction.WSActionResult;
import com.peltetec.wssdk.workflow.WSProject;
import com.peltetec.wssdk.workflow.WSTaskStatus;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Marks each cancelled task and runs {@link #executeOnLastCancel} once the last task
 * of the project group is reached, guarded by a cluster-wide lock file.
 */
public abstract class AbstractProjectCancel extends WSCustomTaskAutomaticAction {
    /**
     * The retry counter in ownClusterLock may not exceed this value, and releaseClusterLock passes
     * it so that it gets no retries.
     */
    private static final int _MAX_RETRY = 5;
    /**
     * Generated once at class initialization and written into the lock file, so ownership means
     * the file's first line equals this value.
     */
    private static final String clusterID = UUID.randomUUID().toString();
    /**
     * Monitor objects keyed by project group ID and shared by all instances.
     */
    private static final Map<Integer, PGLock> pgLocks = new HashMap<Integer, PGLock>();
    /**
     * Set again on each execute once the group monitor is held, so the 5 minute timeout counts from
     * then.
     */
    private long startTime = System.currentTimeMillis();

    /**
     * Because the method is final, subclasses cannot replace the lock, mark and release sequence
     * and take part only through executeOnLastCancel.
     */
    public final WSActionResult execute(WSContext context, WSAssetTask task) {
        try {
            synchronized (getProjectGroupLock(task)) {
                startTime = System.currentTimeMillis();
                // get a cluster-wide lock for this processor
                while (!ownClusterLock(context, task)) {
                    if (timedOut()) {
                        break;
                    }
                }
                try {
                    // mark current task as cancelled
                    markPendingCancelled(context, task);
                    // The current task was just marked, so this holds when earlier executions
                    // marked all the others. For example, with tasks A, B and C where A and B are
                    // marked, C's execution calls the hook.
                    if (isLastTask(task)) {
                        executeOnLastCancel(context, task, getAllProjects(task));
                    }
                } finally {
                    // This runs even if marking or the hook throws, so the lock file is freed, and
                    // an IOException raised here also becomes a RuntimeException.
                    releaseClusterLock(context, task);
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return new WSActionResult("Done", "");    
    }

    /**
     * Creates the group's PGLock on first use and drops the entries of other groups that are older
     * than 120 minutes.
     */
    private synchronized Object getProjectGroupLock(WSAssetTask task) {
        int id = task.getProject().getProjectGroup().getId();
        if (!pgLocks.containsKey(id)) {
            pgLocks.put(id, new PGLock());
        }
        //Get rid of locks that are too old
        List<Integer> expiredLocks = new ArrayList<Integer>();
        for (int pgLockId : pgLocks.keySet()) {
            PGLock lock = pgLocks.get(pgLockId);
            if (pgLockId != id && lock.getBornOn() < getMinutesAgo(120)) {
                expiredLocks.add(pgLockId);
            }
        }
        // Remove locks that was expired
        for (int pgLockId : expiredLocks) {
            pgLocks.remove(pgLockId);
        }
        return pgLocks.get(id);


    }

    /**
     * The task is looked up again by ID through the context passed to the run callback before its
     * attribute is set.
     */
    private void markPendingCancelled(WSContext context, WSAssetTask task) {
        final int taskId = task.getId();
        WSContextManager.run(context, new WSRunnable() {
            public boolean run(WSContext context) {
                WSAttributeUtils.setBooleanAttribute(this,
                        context.getWorkflowManager().getTask(taskId), "pendingCancel", true);
                return true;
            }
        });
    }

    private boolean onlyAllCancelled() {
        return true;
    }

    private WSProject[] getAllProjects(WSAssetTask task) {
        return task.getProject().getProjectGroup().getProjects();
    }

    private WSAssetTask[] getAllTasks(WSAssetTask task) {
        WSProject[] allProjects = getAllProjects(task);
        List<WSAssetTask> ret = new ArrayList<WSAssetTask>();
        for (WSProject p : allProjects) {
            ret.addAll(Arrays.asList(WSAAUtils.getAssetTasks(p.getTasks())));
        }

        return ret.toArray(new WSAssetTask[ret.size()]);
    }

    private boolean isLastTask(WSAssetTask task) {
        WSAssetTask[] allTasks = getAllTasks(task);
        for (WSAssetTask otherTask : allTasks) {
            // Any other task whose pendingCancel attribute is not true means the group is not
            // finished.
            if (otherTask.getId() != task.getId() &&
                    !WSAttributeUtils.getBooleanAttribute(this, otherTask, "pendingCancel")) {
                return false;
            }
        }
        return true;
    }

    private boolean isAllCancelled(WSAssetTask task) {
        WSAssetTask[] allTasks = getAllTasks(task);
        for (WSAssetTask otherTask : allTasks) {
            if (otherTask.getId() != task.getId() &&
                    otherTask.getTaskStatus() != WSTaskStatus.CANCELLED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Either sleeps 5000 ms and returns false, or throws IOException once more than 300000 ms,
     * which is getMinutes(5), have passed since startTime.
     */
    private boolean timedOut() throws IOException {
        long waitingFor = System.currentTimeMillis() - startTime;
        if (waitingFor > getMinutes(5)) {
            throw new IOException("Timed out!");
        } else {
            sleepFor(5000);
            return false;
        }
    }

    /**
     * Only the first line is read, and an empty file yields null, which does not equal clusterID.
     */
    private boolean checkClusterLock(File f) throws IOException {
        BufferedReader r = new BufferedReader(new FileReader(f));
        String ID = r.readLine();
        FileUtils.close(r);
        return clusterID.equals(ID);
    }

    private boolean isExpiredLock(WSContext context, WSAssetTask task) throws IOException {
        File clusterLock = getClusterLockFile(context, task);
        if (!clusterLock.exists()) {
            return false;
        } else {
            // A file untouched for more than 4 minutes counts as left over, while a holder
            // refreshes the modification time whenever ownClusterLock confirms ownership.
            return clusterLock.lastModified() < getMinutesAgo(4);
        }
    }

    private boolean ownClusterLock(WSContext context, WSAssetTask task)
            throws IOException {
        return ownClusterLock(context, task, 0);
    }

    /**
     * Unless the file already holds clusterID, an IOException results either here or from
     * ownClusterLock. After that the file is deleted, and getClusterLockFile recreates it empty on
     * its next use.
     */
    private void releaseClusterLock(WSContext context, WSAssetTask task)
            throws IOException {

        // hmm much more checks to be perfomed

        if (!ownClusterLock(context, task, _MAX_RETRY)) {
            throw new IOException("Cluster locked is not owned!");
        }
        File clusterLock = getClusterLockFile(context, task);
        if (clusterLock.exists()) {
            if (!getClusterLockFile(context, task).delete()) {
                throw new IOException("Could not delete cluster lock!");
            }
        }
    }

    /**
     * Returns true and refreshes the modification time when the file holds clusterID, returns
     * false when another ID is in it, and claims an empty file.
     */
    private boolean ownClusterLock(WSContext context, WSAssetTask task, int retry)
            throws IOException {
        if (retry > _MAX_RETRY) {
            throw new IOException("Lock failed!");
        }

        File f = getClusterLockFile(context, task);

        // check if lock file is from previos run
        if (isExpiredLock(context, task)) {
            f.delete();
            f = getClusterLockFile(context, task);
        }

        if (checkClusterLock(f)) {
            if (f.setLastModified(System.currentTimeMillis())) {
                return true;
            } else {
                throw new IOException("Failed updating lock time!");
            }
        } else if (f.length() == 0) {
            // Writes our ID into the free (empty) file and then re-reads it. If another node writes
            // after us, its ID is the one read back.
            BufferedWriter w = new BufferedWriter(new FileWriter(f));
            // With retry starting at 0, the re-checks use counts 1 to 5 with 500 ms pauses, and
            // the sixth throws, so an ID overwritten by another process ends in an IOException.
            w.write(clusterID);
            FileUtils.close(w);
            // let some time perculate
            while (true) {
                if (ownClusterLock(context, task, ++retry)) {
                    return true;
                }
                sleepFor(500);
            }
        }
        // Held by another node: its ID stays and the caller waits.
        return false;
    }

    /**
     * The file name combines the hash of getName() with the group ID, giving each action and group
     * its own file, and a missing file is created empty.
     */
    private File getClusterLockFile(WSContext context, WSAssetTask task) throws IOException {
        int pgId = task.getProject().getProjectGroup().getId();
        File tmpDir = context.getConfigurationManager().getTemporaryDirectory();

        String clusterLockFileName = "cluster_lock_" + getName().hashCode() + "_" + pgId + ".lock";
        File clusterLockFile = new File(tmpDir, clusterLockFileName);
        if (!clusterLockFile.exists()) {
            if (!clusterLockFile.createNewFile()) {
                throw new IOException("Could not create cluster lock file!");
            }
        }
        return clusterLockFile;
    }

    private long getMinutesAgo(int mins) {
        return System.currentTimeMillis() - getMinutes(mins);
    }

    private long getMinutes(int mins) {
        // The arithmetic is int, so getMinutes(5) is 300000 and getMinutes(120) is 7200000.
        return 1000 * 60 * mins;
    }

    private void sleepFor(int ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception _e) {
            // nop
        }
    }

    private class PGLock {
        private long bornOn;

        public PGLock() {
            bornOn = System.currentTimeMillis();
        }

        public long getBornOn() {
            return bornOn;
        }
    }

    /**
     * Runs inside both locks and receives every project in the task's group.
     */
    public abstract void executeOnLastCancel(WSContext context, WSAssetTask lastTask, WSProject[] p);

    /**
     * Lock failures and timeouts leave execute as RuntimeException instead of an extra return
     * value.
     */
    public String[] getReturns() {
        return new String[]{"Done"};
    }    
}

/*
 * Runs a subclass's trigger logic through execute but skips any call for a node and trigger name
 * whose earlier call is still running, so work that fires the same trigger again on the same node
 * does nothing. A per-name monitor from getPerTriggerLock guards a static list of node ids that
 * all subclasses share. execute adds the id before calling executeNoRecurse and removes it in
 * finally. The rewriteAsset helpers overwrite a node's content and store the fingerprint read
 * before the write under a node property.
 */
package com.peltetec.ws.integration.profserv.commons.wssdk.trigger;

import com.peltetec.ws.integration.profserv.commons.FileUtils;
import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.ais.WSAisException;
import com.peltetec.wssdk.ais.WSNode;
import com.peltetec.wssdk.component.trigger.WSAisEventType;
import com.peltetec.wssdk.component.trigger.WSAisTrigger;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This is Abstract wrapper for WS AIS Trigger which prevents "nested calls"
 * Usage: Extend this class instead of WSAisTrigger and implement executeNoRecurse method.
 */
public abstract class WSAisTriggerNoRecurse extends WSAisTrigger {
  private static final Logger log = Logger.getLogger(WSAisTriggerNoRecurse.class);
  /**
   * Maps each trigger name to its monitor object; entries are created on demand and never removed.
   */
  private static final Map lockPerTrigger = new HashMap();
  /**
   * Ids of the nodes now inside executeNoRecurse, across every trigger and thread.
   */
  private static final List lockByNode = Collections.synchronizedList(new ArrayList());

  /**
   * Calls executeNoRecurse
   *
   * @see #executeNoRecurse
   */
  public void execute(WSContext context, Map parameters, WSAisEventType eventType, WSNode node) {
    // only the call that placed the lock may release it
    boolean locked = false;
    try {
      synchronized (getPerTriggerLock()) {
        boolean isRecurse = lockByNode.contains(getNodeId(node));
        if (isRecurse) {
          // A duplicate id means this node and trigger name are already being handled, here or on
          // another thread, so the call ends with no work and locked stays false.
          return;
        }
        lockByNode.add(getNodeId(node));
        locked = true;
      }
      executeNoRecurse(context, parameters, eventType, node);
    } finally {
      if (locked) {
        synchronized (getPerTriggerLock()) {
          lockByNode.remove(getNodeId(node));
        }
      }
    }
  }

  /**
   * For a given node id, execute lets only one call at a time reach this method; nested or
   * concurrent calls for that id are dropped.
   */
  public abstract void executeNoRecurse(WSContext context, Map parameters, WSAisEventType eventType, WSNode node);

  protected void rewriteAsset(WSNode node, String newContent) throws WSAisException, IOException {
    StringReader reader = new StringReader(newContent);
    rewriteAsset(node, reader);
  }

  protected void rewriteAsset(WSNode node, File newContent) throws WSAisException, IOException {
    String fingerPrint = node.getFingerprint();
    // The fingerprint is read before copyFrom so the stored value matches the content as it was
    // before this rewrite.
    node.copyFrom(newContent);
    node.setProperty("segass_save_fingerprint", fingerPrint);
  }

  protected void rewriteAsset(WSNode node, Reader newContent) throws WSAisException, IOException {
    String fingerPrint = node.getFingerprint();
    Writer writer = node.getWriter();
    FileUtils.copyReader(newContent, writer);
    // The property is set only after both the copy and the close finish without throwing.
    if(writer!=null) {
      writer.close();
    }
    node.setProperty("segass_save_fingerprint", fingerPrint);
  }

  private Object getPerTriggerLock() {
    synchronized (lockPerTrigger) {
      if (!lockPerTrigger.containsKey(getName())) {
        lockPerTrigger.put(getName(), new Object());
      }
      return lockPerTrigger.get(getName());
    }
  }

  /**
   * The two products are joined as strings, not added: node hash 5 and name hash 2 give "15" +
   * "14" = "1514".
   */
  private String getNodeId(WSNode node) {
    return "" + node.hashCode() * 3 + getName().hashCode() * 7;
  }
}

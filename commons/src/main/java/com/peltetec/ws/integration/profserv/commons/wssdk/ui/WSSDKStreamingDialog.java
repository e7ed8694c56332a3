/*
 * Streams an HTML popup dialog to the browser piece by piece while the server is still working.
 * The constructor writes the page header and heading and flushes them at once. Each add call
 * writes one component or string, then flushes with a script that scrolls to the bottom. finish
 * writes the closing parts and the footer. Between adds, an optional heartbeat shows progress
 * dots. ServerHeartBeat is a background thread that prints a dot every two seconds and locks on
 * the same writer as add. The expected order is: construct, add any number of times, call
 * selfClose and selfSubmit if wanted, then call finish once.
 */
package com.peltetec.ws.integration.profserv.commons.wssdk.ui;

import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.WSRuntimeException;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WSSDKStreamingDialog extends WSHtmlPage {

    /**
     * The response writer, taken once in the constructor. It is also the monitor that add, finish
     * and the heartbeat thread lock on, so their output never interleaves.
     */
    private PrintWriter out;
    private HttpServletResponse resp;
    /**
     * Set by selfSubmit and only read in finish, so it must be set before finish is called.
     */
    private boolean doSelfSubmit;
    /**
     * Null when the dialog was built without a heartbeat; every use checks for null first.
     */
    private HeartBeat heartBeat;

    /**
     * -1 means no automatic close. selfClose accepts only positive values, and finish writes the
     * close script only when the value is above 0.
     */
    private int selfCloseTime = -1;
    /**
     * Read by ServerHeartBeat: when true, a line break goes before every added content after the
     * first, even if no dots were printed since the previous one.
     */
    private boolean addBRs = true;
    /**
     * Scrolls to a very large vertical offset, so the browser window jumps to the newest output
     * after each flush.
     */
    private final String SCROLL = "<script language=javascript>window.scrollTo(0, 100000000);</script>";

    /**
     * The shorter constructors delegate to the full one, using no heading parameters and turning
     * the heartbeat on unless told otherwise.
     */
    public WSSDKStreamingDialog(WSContext context, HttpServletRequest req, HttpServletResponse resp, String token) {
        this(context, req, resp, token, null, true);
    }

    public WSSDKStreamingDialog(WSContext context, HttpServletRequest req, HttpServletResponse resp, String token, boolean hasHB) {
        this(context, req, resp, token, null, hasHB);
    }

    public WSSDKStreamingDialog(WSContext context, HttpServletRequest req, HttpServletResponse resp, String token, Object[] params) {
        this(context, req, resp, token, params, true);
    }

    public WSSDKStreamingDialog(WSContext context, HttpServletRequest req, HttpServletResponse resp, String token, Object[] params, boolean hasHB) {
        super(context, req, resp, token, params);
        setBodyAttributes("scroll=auto");
        try {
            this.resp = resp;
            // Writes and flushes the header, heading and focus script right away, so the popup
            // shows before any slow work starts.
            out = resp.getWriter();
            printHeader(out);

            if(hasHB) {
	        	// The heartbeat is created after the header, so any script it writes comes after
	        	// the page header.
	        	heartBeat = useServerSide() ? new ServerHeartBeat() : new ClientHeartBeat(out);
            }
	        // The heading text is looked up under pageToken plus ".header", with params filled in.
	        out.println("<font class=popup_dialog_header>" + getString(pageToken + ".header",params) + "</font><p>");
	        out.println("<font class=streaming_text>");
	        out.println("<script language=javascript>self.focus()</script>");
	        WSSDKDialog.saveParentSelections(request, this);
	        // The scroll script is included, so the view starts at the bottom.
	        flush(true);
    	} catch(IOException e) {
    		// I/O errors are wrapped in the unchecked WSRuntimeException, so callers of the
    		// constructor need not declare IOException.
    		throw new WSRuntimeException(e);
    	}
    }

    public void setAddBRs(boolean enabled) {
        addBRs = enabled;
    }

    /**
     * The heartbeat is told twice per call: before the content, ServerHeartBeat stops dotting and
     * breaks the line; after it, ClientHeartBeat starts a fresh dot area. A null argument matches
     * neither instanceof test, so it throws with "null" in the message.
     */
    public void add(Object obj) {
    	if(heartBeat != null) heartBeat.addContent(out, true);

    	// Holding the writer's lock keeps the server heartbeat from printing dots in the middle of
    	// a component's HTML.
    	synchronized(out) {
        	if(obj instanceof WSHtmlComponent) {
        		((WSHtmlComponent)obj).printHtml(out);
        	} else if(obj instanceof String) {
        		out.print((String)obj);
        	} else {
        		throw new WSRuntimeException("unsupported child type: " + obj);
        	}
        }

    	if(heartBeat !=null) heartBeat.addContent(out, false);
    	// Flushing after every add lets the browser render each piece as soon as it is written.
    	flush(true);
    }

    public void selfSubmit() {
    	// Only sets a flag; the submit script is written near the end of finish, after any OK
    	// button.
    	doSelfSubmit = true;
    }

    /**
     * The delay goes straight into the browser's setTimeout, so it is in milliseconds. Zero and
     * negative values are rejected, because -1 already means no close.
     */
    public void selfClose(int delay) {
    	if(delay <= 0) {
    		throw new IllegalArgumentException("close time must be positive");
    	}
    	selfCloseTime = delay;
    }

    public void finish() { finish(true); }
    /**
     * The heartbeat is stopped first, so ServerHeartBeat's finished flag is already set when the
     * following add calls run, and they trigger no more heartbeat output. Each add below is
     * flushed with scrolling. The footer ends the page, and a final flush without scrolling sends
     * it.
     */
    public void finish(boolean insertOKButton) {
    	if(heartBeat != null) {
    	    synchronized(out) {
                heartBeat.stopHeartBeat(out);
            }
        }

    	if(insertOKButton) {
    		add("<p>");
    		// When an openertoken parameter is present, the OK button refreshes the opener page
    		// with that token before closing; otherwise it only closes.
    		String openerToken = request.getParameter("openertoken");
    		WSHtmlInputButton okBtn = new WSHtmlInputButton(context, request, response, "ok", getString("common.ok"));
            if(openerToken != null) {
                okBtn.setJScript("opener.refreshPage('" + escapeJsString(openerToken) + "'); " +
                                 "self.close()");
            } else {
                okBtn.setJScript("self.close()");
            }
    		add(okBtn);
       	}

    	// printClose does not flush by itself; the final flush below sends it.
    	if(selfCloseTime > 0) printClose(out);
    	if(doSelfSubmit) add("<script language=javascript>document.forms[0].submit();</script>");

    	out.println("</font>");
    	printFooter(out);

    	// No scroll script here, so nothing is printed after the footer markup.
    	flush(false);
    }

    /**
     * Optionally appends the scroll script, then flushBuffer pushes everything buffered so far to
     * the client.
     */
    private void flush(boolean scroll) {
    	try {
            if(scroll) {
			    out.print(SCROLL);
            }
    		resp.flushBuffer();
    	} catch(IOException e) {
    		throw new WSRuntimeException(e);
    	}
    }

    private boolean useServerSide() {
        return true;
    }

    private static String escapeJsString(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if ((ch < 128 && Character.isLetterOrDigit(ch)) || ch == '_' || ch == '.' || ch == '-') {
                sb.append(ch);
            } else {
                sb.append(String.format("\\u%04x", (int) ch));
            }
        }
        return sb.toString();
    }

    /**
     * Writes a setTimeout that closes the window after selfCloseTime milliseconds.
     */
    private void printClose(PrintWriter out) {
      out.println("<script language=javascript>                  \n" +
                  " setTimeout(\"self.close()\", " + selfCloseTime + ");   \n" +
                  "</script>");
    }

    /**
     * The dialog calls addContent twice per add (isBefore true, then false) and stopHeartBeat once
     * in finish, always with the dialog's writer.
     */
    interface HeartBeat {
		void stopHeartBeat(PrintWriter out);
		void addContent(PrintWriter out, boolean isBefore);
    }

    /**
     * Browser-side heartbeat. The script it writes keeps one timer that appends ". " to the
     * current div every 2 seconds. startHB cancels the previous timer and moves to a new div, and
     * stopHB cancels the timer.
     */
    class ClientHeartBeat implements HeartBeat {
        private int heartBeatDivCounter;
        private boolean finished;

        ClientHeartBeat(PrintWriter out) {
            // Stops the timer once the whole page has loaded.
            setBodyAttributes("onload=\"window.stopHB();\"");

      	    out.println("<script language=javascript>                    \n" +
                        "  currentHeartBeat = null;                      \n" +
                        "  currentHeartBeatDiv = null;                   \n" +
                        "  function heartBeat() {                        \n" +
                        "     if(currentHeartBeatDiv != null) {          \n" +
                        "        currentHeartBeatDiv.appendChild(document.createTextNode('. ')); \n" +
                        "        window.scrollTo(0, 100000000);          \n" +
                        "        currentHeartBeat = window.setTimeout(heartBeat, 2000);   \n" +
                        "     }                                          \n" +
                        "  }                                             \n" +
                        "  function startHB(heartBeatDiv) {              \n" +
                        "     if(currentHeartBeat != null) {             \n" +
                        "         window.clearTimeout(currentHeartBeat); \n" +
                        "     }                                          \n" +
                        "     currentHeartBeatDiv = heartBeatDiv;        \n" +
                        "     currentHeartBeat = window.setTimeout(heartBeat, 2000);  \n" +
                        "  }                                             \n" +
                        "  function stopHB() {                           \n" +
                        "     if(currentHeartBeat) {                     \n" +
                        "         window.clearTimeout(currentHeartBeat); \n" +
                        "         currentHeartBeatDiv = null;            \n" +
                        "     }                                          \n" +
                        "  }                                             \n" +
                        "</script>");
        }

        public void addContent(PrintWriter out, boolean isBefore) {
            // Input argument isBefore is true if this is being called before the content component
            // is added, otherwise it is false if this is being called after the addition of the
            // content component.
            if(!isBefore && !finished) {
                // The counter gives each dot area a unique id: hb0, hb1, and so on.
                String divName = "hb" + heartBeatDivCounter++;

         	    out.println("<div id=" + divName + "></div>               \n" +
             		        "<script language=javascript>                 \n" +
            		        "  startHB(getDocElement(\"" + divName + "\"));     \n" +
                	        "</script>");
            }
        }
		public void stopHeartBeat(PrintWriter out) {
            // Once set, later addContent calls write no new dot areas.
            finished = true;
         	out.println("<script language=javascript> \n" +
             		    "  stopHB();                  \n" +
                	    "</script>");
            }
    }

    /**
     * Server-side heartbeat thread. started makes the first add launch the thread. needBR makes
     * the first dot after each content start on a new line. dotsPrinted records whether dots were
     * printed since the last content, so a break can go before the next content.
     */
    class ServerHeartBeat extends Thread implements HeartBeat {

        boolean started = false;
        boolean finished = false;
        boolean needBR = true;
        boolean dotsPrinted = false;

        public void addContent(PrintWriter out, boolean isBefore) {
            // Input argument isBefore is true if this is being called before the content component
            // is added, otherwise it is false if this is being called after the addition of the
            // content component.
            if(isBefore && !finished) {
                // The first call only starts the thread, so dots begin after the first add. Later
                // calls wake the sleeping thread and wait briefly before adding the line break.
                if(!started) {
                    started = true;
                    start();
                } else {
                    stopDotting();

                    // Without dots, a break is added only when addBRs is on. Setting needBR makes
                    // the next run of dots open on its own line.
                    if(dotsPrinted || addBRs) {
                        out.print("<br>");
                        dotsPrinted = false;
                    }
                    needBR = true;
                }
            }
        }

        public void stopHeartBeat(PrintWriter out) {
            // finish calls this while holding the writer's lock, and run checks finished under
            // that same lock, so no dot can follow.
            finished = true;
            interrupt();
        }

        /**
         * Loops every 2 seconds. An interrupt from stopDotting wakes the sleep, notifies the
         * waiter and keeps looping. Any other error, such as flushBuffer failing, also notifies
         * and then ends the loop by setting finished.
         */
        public void run() {
            while(!finished) {
                try {
                    Thread.sleep(2000);
            	    // Uses the same lock as add, so dots never land inside a component's HTML. finished
            	    // is checked again under the lock, so no dots follow finish's output.
            	    synchronized(WSSDKStreamingDialog.this.out) {
                		if(finished) break;
                		if(needBR) {
                		    WSSDKStreamingDialog.this.out.print("<br>");
                		    needBR = false;
                		}
                		WSSDKStreamingDialog.this.out.print(". ");
                		dotsPrinted = true;
                		WSSDKStreamingDialog.this.out.print(SCROLL);

                		resp.flushBuffer();
                    }
                } catch(InterruptedException e) {
                    dottingStopped();
                } catch (Throwable e) {
                    dottingStopped();
                    finished = true;
                }
            }
        }

        /**
         * Holding this thread's monitor from interrupt until wait releases it means dottingStopped
         * cannot notify too early, so the notify is not lost. The 500 ms cap bounds how long add
         * can block.
         */
        private synchronized void stopDotting() {
            try {
                interrupt();
                wait(500);
            } catch(InterruptedException e) {}
        }

        /**
         * Synchronized because notify needs the same monitor that stopDotting waits on.
         */
        private synchronized void dottingStopped() {
            notify();
        }
    }
}

package testsupport;

import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.asset.WSAssetTask;
import com.peltetec.wssdk.component.servlet.WSHumanActionServlet;
import com.peltetec.wssdk.workflow.WSTask;

import javax.servlet.http.HttpServletResponse;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Test helpers for dialogs: call a human-action servlet as the host does, and post back a page's hidden fields. */
public class FormPosts {
    /** The host's call: the tasks from the store as WSAssetTasks, the current step's transitions set before handle. */
    public static String act(WSHumanActionServlet servlet, WSContext ctx, int[] taskIds, String... params) {
        WSTask[] tasks = new WSTask[taskIds.length];
        for (int i = 0; i < taskIds.length; i++) tasks[i] = (WSAssetTask) ctx.getWorkflowManager().getTask(taskIds[i]);
        servlet.setTransitions(tasks[0].getCurrentTaskStep().getWorkflowStep().getTransitions());
        try {
            HttpServletResponse response = TestHost.response();
            servlet.handle(ctx, tasks, TestHost.request(params), response);
            return TestHost.text(response);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static final Pattern INPUT = Pattern.compile("<input([^>]*)>");

    /** The page's hidden inputs as name, value pairs (what the browser posts when the page submits itself); extra pairs replace same-named ones. */
    public static String[] hidden(String html, String... extra) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < extra.length; i += 2) names.add(extra[i]);
        List<String> ret = new ArrayList<>();
        Matcher m = INPUT.matcher(html);
        while (m.find()) {
            String tag = m.group(1);
            if (!tag.matches("(?is).*type=\"?hidden\"?.*")) continue;
            String name = attr(tag, "name"), value = attr(tag, "value");
            if (name == null || names.contains(name)) continue;
            ret.add(name);
            ret.add(value == null ? "" : value.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&"));
        }
        ret.addAll(Arrays.asList(extra));
        return ret.toArray(new String[0]);
    }

    private static String attr(String tag, String name) {
        Matcher m = Pattern.compile("(?i)\\b" + name + "=(\"([^\"]*)\"|([^\\s>]*))").matcher(tag);
        return m.find() ? (m.group(2) != null ? m.group(2) : m.group(3)) : null;
    }
}

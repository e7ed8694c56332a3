import com.peltetec.ws.integration.profserv.commons.VendorToollsUtil;

/** J35, J43: the empty program and the empty utility class (trivial by design): they run. */
public class TrivialProgramsTest {
    @org.junit.Test
    public void j35_testMainRuns() throws Exception {
        Test.main(new String[0]);
    }

    @org.junit.Test
    public void j43_vendorToolsUtilLoads() {
        new VendorToollsUtil();
    }
}

package com.vallanor.rdservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.simpleframework.xml.core.Persister;

import java.util.Arrays;
import java.util.Collection;

import app.common.ErrorMessages;
import app.device.DeviceManager;
import app.device.ServiceState;
import request.PidData;

/** Each check of a CAPTURE request answers at once with its own Resp errCode and errInfo. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = TestHost.ShadowScannerConnection.class)
public class CaptureValidationTest {
    /**
     * One finger, position UNKNOWN, env S: options that pass every check, so each case fails only
     * on what it changes.
     */
    private static final String GOOD = "fCount=\"1\" fType=\"0\" format=\"0\" pidVer=\"2.0\" posh=\"UNKNOWN\" env=\"S\"";

    /**
     * Each row holds the change, whole options that replace the built ones when not null, and the
     * expected errCode; rows without "=" set up the handset instead.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0} -> {2}")
    public static Collection<Object[]> cases() {
        return Arrays.asList(new Object[][]{
                {"not XML", "<PidOptions", 100},
                {"no ver", "<PidOptions><Opts " + GOOD + "/></PidOptions>", 100},
                {"fType=\"3\"", null, 110},
                {"fCount=\"11\"", null, 120},
                {"fType=\"1\" fCount=\"3\"", null, 120},
                {"pidVer=\"1.0\"", null, 150},
                {"timeout=\"-1\"", null, 160},
                {"posh=\"LEFT_TOE\"", null, 170},
                {"pCount=\"1\"", null, 180},
                {"format=\"2\"", null, 190},
                {"pType=\"1\"", null, 220},
                {"pCount=\"x\"", null, 230},
                {"env=\"P\"", null, 270},
                {"iCount=\"1\"", null, 760},
                {"no scanner", null, 720},
                {"busy", null, 710},
                {"rooted", null, 790},
        });
    }

    private final String change, options;
    private final int errCode;

    public CaptureValidationTest(String change, String options, int errCode) {
        this.change = change;
        this.options = options;
        this.errCode = errCode;
    }

    @Before
    public void setUp() throws Exception {
        TestHost.reset();
        // Only the "no scanner" case skips registration, which gives 720.
        if (!change.equals("no scanner")) {
            TestHost.register(TestHost.connectScanner("SIM0001"), "S", "Q0VSVA==", null);
        }
    }

    /** The case's own options, else the good ones with the case's attributes in place of the same-named ones. */
    private String pidOptions() {
        if (options != null) {
            return options;
        }
        String opts = GOOD;
        // A change without "=" leaves GOOD as it is; each attribute replaces the same-named one,
        // and one GOOD lacks, such as pCount, is appended.
        for (String attribute : change.contains("=") ? change.split(" ") : new String[0]) {
            // name keeps its "=", for example fCount=, so the regex replaces the whole quoted
            // value after it.
            String name = attribute.substring(0, attribute.indexOf('=') + 1);
            opts = opts.contains(name) ? opts.replaceAll(name + "\"[^\"]*\"", attribute) : opts + " " + attribute;
        }
        return "<PidOptions ver=\"1.0\"><Opts " + opts + "/></PidOptions>";
    }

    @Test
    public void answersWithItsErrorCode() throws Exception {
        // The busy case starts with state 2, all others with 1, the value an answered request must
        // leave behind.
        ServiceState.state = change.equals("busy") ? 2 : 1;
        if (change.equals("rooted")) {
            // This status makes the root check refuse with 790.
            new DeviceManager(TestHost.app()).setDeviceRootedStatus(1);
        }
        Intent intent = new Intent("in.gov.uidai.rdservice.fp.CAPTURE").putExtra("PID_OPTIONS", pidOptions());
        RDServiceActivity activity = Robolectric.buildActivity(RDServiceActivity.class, intent).setup().get();

        assertTrue(activity.isFinishing());
        PidData pid = new Persister().read(PidData.class, shadowOf(activity).getResultIntent().getStringExtra("PID_DATA"));
        assertEquals(String.valueOf(errCode), pid.resp.errCode);
        assertEquals(ErrorMessages.getMessage(errCode), pid.resp.errInfo);
        // A refused request carries no Data.
        assertEquals(null, pid.data);
        // an answered request leaves the service free, a refused busy one leaves it to its owner
        assertEquals(change.equals("busy") ? 2 : 1, ServiceState.state);
    }
}

/*
 * Tests small SDK helpers: an ops-metrics on/off preference, parsing of ANR thread dumps into
 * threads and frames, package filters for crash stacks, and resolution of a consent decision. Each
 * test builds its input inline, and the dump tests read it through a BufferedReader the way a dump
 * file would be read.
 */
package com.moloco.sdk.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.moloco.sdk.internal.configs.OpsMetricsPreferences;
import com.moloco.sdk.internal.error.crash.CrashStackFilter;
import com.moloco.sdk.internal.error.crash.anr.ThreadDumpParser;
import com.moloco.sdk.internal.gpp.GppDecision;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.List;

import kotlin.Unit;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void opsMetricsSwitchIsOnUntilSetOff() {
        Context context = RuntimeEnvironment.getApplication();
        // On a fresh application no value is stored, and the switch must read as on.
        assertTrue(OpsMetricsPreferences.INSTANCE.isEnabled(context));
        OpsMetricsPreferences.INSTANCE.setEnabled(context, false);
        assertFalse(OpsMetricsPreferences.INSTANCE.isEnabled(context));
    }

    @Test
    public void parsesThreadDump() {
        // A pid header line, then thread lines with name, priority, tid and state, each followed
        // by frame lines. The idle thread has no frames.
        String dump = "----- pid 4242 -----\n"
                + "\"main\" prio=5 tid=1 Blocked\n"
                + "  at com.moloco.sdk.internal.Ads.load(Ads.java:42)\n"
                + "  at android.os.Looper.loop(Native Method)\n"
                + "\"worker\" daemon prio=5 tid=7 Waiting\n"
                + "  at java.lang.Object.wait(Unknown Source)\n"
                + "\"idle\" prio=5 tid=8 Native\n";
        // The class predicate and the two numeric limits shape the output. The error callback
        // returns Unit to satisfy its Kotlin function type.
        List<ThreadDumpParser.ThreadInfo> threads = new ThreadDumpParser().parse(new BufferedReader(new StringReader(dump)),
                5, 10, className -> className.startsWith("com.moloco."), error -> Unit.INSTANCE);
        // Two threads remain because idle, which has no frames, is left out.
        assertEquals(2, threads.size());
        ThreadDumpParser.ThreadInfo main = threads.get(0);
        assertEquals("Blocked", main.getState());
        assertTrue(main.getDaemon());
        assertEquals("load", main.getFrames().get(0).getMethodName());
        // Frame lines are split into method name, file and line: Ads.load(Ads.java:42) gives load,
        // Ads.java and 42.
        assertEquals(Integer.valueOf(42), main.getFrames().get(0).getLineNumber());
        // Native Method and Unknown Source frames have no file name.
        assertNull(main.getFrames().get(1).getFileName());
        // The thread id comes from the tid field, 7 for worker.
        assertEquals(7L, threads.get(1).getThreadId());
        assertNull(threads.get(1).getFrames().get(0).getFileName());
    }

    @Test
    public void threadLimitKeepsMainAndDropsFramelessThreads() {
        String dump = "\"a\" prio=5 tid=2 Native\n  at x.A.run(A.java:1)\n"
                + "\"empty\" prio=5 tid=3 Native\n"
                + "\"b\" prio=5 tid=4 Native\n  at x.B.run(B.java:1)\n  at x.B.loop(B.java:2)\n"
                + "\"main\" prio=5 tid=1 Native\n  at x.M.run(M.java:1)\n  at x.M.loop(M.java:2)\n"
                + "\"c\" prio=5 tid=5 Native\n  at x.C.run(C.java:1)\n";
        // With both limits at 1, the expected result is a, the first thread with frames, plus
        // main, which is kept even though it comes later.
        List<ThreadDumpParser.ThreadInfo> threads = new ThreadDumpParser().parse(new BufferedReader(new StringReader(dump)),
                1, 1, className -> className.equals("x.M"), error -> Unit.INSTANCE);
        assertEquals(2, threads.size());
        assertEquals("a", threads.get(0).getThreadName());
        // empty is dropped for having no frames, and b and c fall outside the limit.
        assertEquals("main", threads.get(1).getThreadName());
        // main's two frames are cut down to one.
        assertEquals(1, threads.get(1).getFrames().size());
    }

    @Test
    public void filtersStackClasses() {
        assertTrue(CrashStackFilter.INSTANCE.isCrashSdkClass("com.moloco.sdk.internal.error.crash.CrashHandler"));
        assertTrue(CrashStackFilter.INSTANCE.isIgnoredPackage("com.applovin.mediation.adapters.MolocoMediationAdapter"));
        // App classes are not in the ignored set.
        assertFalse(CrashStackFilter.INSTANCE.isIgnoredPackage("com.sollato.apps.bubblewitchsaga2.PlatformProxy"));
    }

    @Test
    public void gppDecisionLetsEitherOptOutWin() {
        // A non-null argument decides: true gives TRUE, whatever the stored values.
        assertEquals(Boolean.TRUE, new GppDecision(false, false, "us").resolve(true));
        assertEquals(Boolean.FALSE, new GppDecision(null, false, "none").resolve(false));
        // A null argument falls back to the stored false, so the result is FALSE. When both are
        // null, as below, the result is null.
        assertEquals(Boolean.FALSE, new GppDecision(false, false, "us").resolve(null));
        assertNull(new GppDecision(null, false, "none").resolve(null));
    }
}

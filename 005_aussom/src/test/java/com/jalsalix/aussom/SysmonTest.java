/*
 * Registers the sysmon module's Sysmon class on an Aussom engine, creates an object and calls its
 * methods by name the way a script would. It then checks that the returned maps and lists have the
 * expected keys and that their figures agree with each other on the running machine. Every test
 * except the formatting one goes through sysmon(), which skips the test unless the JVM reports
 * Linux on amd64 and then runs newSysmon. The formatting test uses fresh() alone, so it also
 * covers queries made before newSysmon. The map(), list() and num() helpers fail the test on an
 * error value before they cast a result.
 */
package com.jalsalix.aussom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.aussom.Engine;
import com.aussom.ast.astClass;
import com.aussom.types.AussomDouble;
import com.aussom.types.AussomInt;
import com.aussom.types.AussomList;
import com.aussom.types.AussomMap;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** Calls the sysmon module as a script does and checks the figures against this machine. */
class SysmonTest {
    /**
     * JUnit creates a new test instance for each test method by default, so each test gets its own
     * engine and the class registered in fresh() does not carry over between tests.
     */
    private final Engine eng = new Engine();

    private AussomObject fresh() throws Exception {
        // Registers Sysmon under the module name sysmon and creates an object, but does not call
        // newSysmon, so formatPerc and the size constants work while machine queries return an
        // error.
        eng.addClass(new astClass("Sysmon", "sysmon", false, Sysmon.class, "newSysmon"));
        return eng.instantiateObject("Sysmon");
    }

    /** A Sysmon after newSysmon, which loads Sigar's native library. */
    private AussomObject sysmon() throws Exception {
        // assumeTrue marks the test as skipped, not failed, on any other platform, so the native
        // figures are checked only where the library can load.
        assumeTrue(System.getProperty("os.name").equals("Linux") && System.getProperty("os.arch").equals("amd64"),
                "Sigar's native library exists for x86-64 Linux only");
        AussomObject sm = fresh();
        // newSysmon must run before any machine query, because getMem called without it returns an
        // error value, as formattingNanAndSizeConstants asserts.
        eng.call(sm, "newSysmon");
        return sm;
    }

    private static Map<String, AussomType> map(AussomType v) {
        // Engine calls report errors as values whose isEx() is true instead of throwing, so each
        // helper checks for an error first, and the supplier prints the error only when the
        // assertion fails.
        assertFalse(v.isEx(), v::toString);
        return ((AussomMap) v).getValue();
    }

    private static long num(Map<String, AussomType> m, String key) {
        // The test fails with ClassCastException if the key holds anything but an AussomInt, and
        // with NullPointerException if the key is absent.
        return ((AussomInt) m.get(key)).getValue();
    }

    private static AussomList list(AussomType v) {
        assertFalse(v.isEx(), v::toString);
        return (AussomList) v;
    }

    @Test
    void cpuFiguresCoverEveryCore() throws Exception {
        AussomObject sm = sysmon();
        Map<String, AussomType> info = map(eng.call(sm, "getCpuInfo"));
        // The whole key set is compared, so adding a key to getCpuInfo or removing one fails this
        // test.
        assertEquals(Set.of("vendor", "model", "mhz", "sockets", "totalCores", "coresPerSocket", "cacheSize"), info.keySet());
        long cores = num(info, "totalCores");
        assertTrue(cores >= 1);

        Set<String> percKeys = Set.of("user", "sys", "idle", "wait", "nice", "combined", "irq", "softIrq", "stolen");
        Map<String, AussomType> perc = map(eng.call(sm, "getCpuPerc"));
        assertEquals(percKeys, perc.keySet());
        for (AussomType v : perc.values()) {
            double d = ((AussomDouble) v).getValue();
            // Each value is a fraction from 0 to 1, or -1, which checkForNan returns in place of
            // NaN.
            assertTrue(d == -1 || (d >= 0 && d <= 1), perc::toString);
        }
        for (AussomType v : map(eng.call(sm, "getCpuPercFormatted")).values())
            assertTrue(v.toString().endsWith("%"), v::toString);
        // There is one entry per core, counted against totalCores from getCpuInfo, and only the
        // first formatted core's keys are checked.
        assertEquals(cores, list(eng.call(sm, "getCpuPercByCore")).getValue().size());
        AussomMap core = (AussomMap) list(eng.call(sm, "getCpuPercByCoreFormatted")).getValue().get(0);
        assertEquals(percKeys, core.getValue().keySet());
    }

    @Test
    void memoryTotalsAddUp() throws Exception {
        Map<String, AussomType> mem = map(eng.call(sysmon(), "getMem"));
        assertTrue(num(mem, "total") > num(mem, "used") && num(mem, "used") > 0);
        // total must equal used plus free exactly: for example, total 16 GB with 10 GB used needs
        // 6 GB free. The two percentages only need to sum to 100 within 0.01, which allows for
        // rounding.
        assertEquals(num(mem, "total"), num(mem, "used") + num(mem, "free"));
        assertTrue(num(mem, "ram") > 0);
        double used = ((AussomDouble) mem.get("usedPercent")).getValue();
        double free = ((AussomDouble) mem.get("freePercent")).getValue();
        assertEquals(100.0, used + free, 0.01);
    }

    @Test
    void fileSystemsAndTheirUsage() throws Exception {
        AussomObject sm = sysmon();
        Map<String, AussomType> root = null;
        // Scans every file system for the one mounted at /, and if more than one matches, the last
        // match wins.
        for (AussomType fs : list(eng.call(sm, "getFsInfo")).getValue())
            if (map(fs).get("dirName").toString().equals("/"))
                root = map(fs);
        assertTrue(root != null && !root.get("devName").toString().isEmpty());
        // getFsInfo reports the type as one of these names, while getAllFsInfo reports it as an
        // AussomInt, as checked below.
        assertTrue(Set.of("none", "localDisk", "network", "ramDisk", "cdrom", "swap", "unknown").contains(root.get("type").toString()));

        // The argument is matched against a mount directory, and an unknown path gives an error
        // value, as unknownPathOrInterfaceIsAnError shows.
        Map<String, AussomType> usage = map(eng.call(sm, "getFsUsage", new AussomString("/")));
        assertTrue(num(usage, "total") > num(usage, "used") && num(usage, "used") > 0);
        // Here percent is a whole number from 0 to 100, not a fraction from 0 to 1 like the CPU
        // figures.
        assertTrue(num(usage, "percent") >= 0 && num(usage, "percent") <= 100);

        AussomList all = list(eng.call(sm, "getAllFsInfo"));
        assertFalse(all.getValue().isEmpty());
        for (AussomType fs : all.getValue())
            assertTrue(map(fs).get("usage") instanceof AussomMap && map(fs).get("type") instanceof AussomInt);
    }

    @Test
    void networkInterfacesAndTcp() throws Exception {
        AussomObject sm = sysmon();
        Map<String, AussomType> net = map(eng.call(sm, "getNetInfo"));
        assertFalse(net.get("hostName").toString().isEmpty());
        assertTrue(net.containsKey("primaryIp") && net.containsKey("gateway"));

        boolean loopback = false;
        for (AussomType nic : list(eng.call(sm, "getNetIntInfo")).getValue())
            loopback |= map(nic).get("name").toString().equals("lo") && map(nic).get("address").toString().equals("127.0.0.1");
        assertTrue(loopback);
        assertTrue(num(map(eng.call(sm, "getNetIntUsage", new AussomString("lo"))), "rxBytes") >= 0);
        for (AussomType nic : list(eng.call(sm, "getAllNetIntInfo")).getValue())
            assertTrue(map(map(nic).get("usage")).containsKey("txBytes"));

        Map<String, AussomType> tcp = map(eng.call(sm, "getTcpInfo"));
        // Only the number of TCP fields is fixed, at 10, and just two of them are checked by name.
        assertEquals(10, tcp.size());
        assertTrue(num(tcp, "activeOpens") >= 0 && num(tcp, "currentEstab") >= 0);
    }

    @Test
    void formattingNanAndSizeConstants() throws Exception {
        AussomObject sm = fresh();
        // formatPerc keeps one decimal and drops a leading zero: 12.345 gives 12.3% and 0.42 gives
        // .4%, so the input is already in percent units.
        assertEquals("12.3%", eng.call(sm, "formatPerc", new AussomDouble(12.345)).toString());
        assertEquals(".4%", eng.call(sm, "formatPerc", new AussomDouble(0.42)).toString());
        // checkForNan is called as a plain Java method on the extern object, without going through
        // the engine.
        Sysmon plain = (Sysmon) sm.getExternObject();
        assertEquals(-1.0, plain.checkForNan(Double.NaN));
        assertEquals(0.25, plain.checkForNan(0.25));
        // The size constants are powers of 1024: 2^10, 2^20 and 2^30.
        assertEquals(1024L, ((AussomInt) eng.call(sm, "kilobyte")).getValue());
        assertEquals(1048576L, ((AussomInt) eng.call(sm, "megabyte")).getValue());
        assertEquals(1073741824L, ((AussomInt) eng.call(sm, "gigabyte")).getValue());
        assertTrue(eng.call(sm, "getMem").isEx(), "a query before newSysmon fails");
    }

    @Test
    void unknownPathOrInterfaceIsAnError() throws Exception {
        AussomObject sm = sysmon();
        AussomType fs = eng.call(sm, "getFsUsage", new AussomString("/no/such/mount"));
        // The error text quotes the path that was asked for, and an unknown interface name is also
        // returned as an error value.
        assertTrue(fs.isEx() && fs.toString().contains("Provided file system name '/no/such/mount' not found."), fs::toString);
        assertTrue(eng.call(sm, "getNetIntUsage", new AussomString("nosuch0")).isEx());
    }
}

/*
 * Exposes host CPU, memory, file system, network and TCP statistics to Aussom scripts by reading
 * them from a SIGAR `Sigar` handle and copying the values into Aussom maps and lists. Scripts must
 * call `newSysmon` before any other query method, because that call creates the shared `sigar`
 * field and every query reads it. Each public method takes the interpreter's `Environment` and
 * argument list and returns an `AussomType`. Most query methods catch SIGAR failures and return an
 * `AussomException` value instead of throwing it. Private helpers build the per-file-system and
 * per-interface usage maps, and the single-item and list queries share them.
 */
package com.jalsalix.aussom;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomDouble;
import com.aussom.types.AussomException;
import com.aussom.types.AussomInt;
import com.aussom.types.AussomList;
import com.aussom.types.AussomMap;
import com.aussom.types.AussomNull;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;

import java.io.IOException;
import java.net.URISyntaxException;
import java.text.DecimalFormat;
import java.util.ArrayList;

import org.hyperic.sigar.CpuInfo;
import org.hyperic.sigar.CpuPerc;
import org.hyperic.sigar.FileSystem;
import org.hyperic.sigar.FileSystemUsage;
import org.hyperic.sigar.Mem;
import org.hyperic.sigar.NetInfo;
import org.hyperic.sigar.NetInterfaceConfig;
import org.hyperic.sigar.NetInterfaceStat;
import org.hyperic.sigar.NfsFileSystem;
import org.hyperic.sigar.Sigar;
import org.hyperic.sigar.SigarException;
import org.hyperic.sigar.Tcp;

/**
 * Each public method with the `(Environment, ArrayList<AussomType>)` signature returns its result
 * as an `AussomType`. Arguments are read by position and cast without checks, so a missing or
 * wrongly typed argument raises an index or cast exception.
 */
public class Sysmon {
    /**
     * The SIGAR handle is not created here, so a new instance cannot answer queries until
     * `newSysmon` runs.
     */
    public Sysmon() throws IOException { }

    /**
     * One handle is shared by every query method. It stays null until `newSysmon` is called, so
     * any query made before that fails with a NullPointerException.
     */
    private Sigar sigar = null;
    /**
     * Binary units: 1024 bytes, then 1,048,576 for a megabyte and 1,073,741,824 for a gigabyte.
     * These fit in a long and are handed to scripts through the `kilobyte`, `megabyte` and
     * `gigabyte` methods.
     */
    private static final long KILOBYTE = 1024;
    private static final long MEGABYTE = KILOBYTE * 1024;
    private static final long GIGABYTE = MEGABYTE * 1024;

    /**
     * Wraps the checked `SigarException` in `aussomException` so the public CPU methods need only
     * one catch. The message keeps SIGAR's text after a fixed prefix.
     */
    protected CpuPerc getCpuPerc() throws aussomException {
        try {
            return sigar.getCpuPerc();
        } catch (SigarException e) {
            throw new aussomException("sysmon.getCpuPerc(): Failed to get CpuPerc object. " + e.getMessage());
        }
    }

    /**
     * Stands in -1 for NaN so scripts get a number they can compare. For example, NaN becomes -1.0
     * and 0.25 stays 0.25. A null argument would throw when it is unboxed.
     */
    protected double checkForNan(Double val) {
        if(Double.isNaN(val)) {
            return -1;
        } else {
            return val;
        }
    }

    /**
     * Each call replaces the handle with a new `Sigar`. The arguments are ignored and the result
     * is always null.
     */
    public AussomType newSysmon(Environment env, ArrayList<AussomType> args) throws URISyntaxException, IOException {
        sigar = new Sigar();

        return new AussomNull();
    }

    public AussomType kilobyte(Environment env, ArrayList<AussomType> args) {
        return new AussomInt(KILOBYTE);
    }

    public AussomType megabyte(Environment env, ArrayList<AussomType> args) {
        return new AussomInt(MEGABYTE);
    }

    public AussomType gigabyte(Environment env, ArrayList<AussomType> args) {
        return new AussomInt(GIGABYTE);
    }

    /**
     * The first argument must be an `AussomDouble` already scaled to percent. The `#.0` pattern
     * keeps one decimal with half-even rounding and no leading zero. For example, 12.345 gives
     * "12.3%" and 0.5 gives ".5%".
     */
    public AussomType formatPerc(Environment env, ArrayList<AussomType> args) {
        double perc = ((AussomDouble) args.get(0)).getValue();

        return new AussomString(new DecimalFormat("#.0").format(perc) + "%");
    }

    /*############################################################################
    ## CPU related functions
    ############################################################################*/

    public AussomType getCpuInfo(Environment env, ArrayList<AussomType> args) {
        // If SIGAR returns a null or empty list, the map stays empty rather than returning an
        // error.
        AussomMap am = new AussomMap();

        try {
            CpuInfo[] infoList = sigar.getCpuInfoList();
            if(infoList != null && infoList.length > 0) {
                // Only the first entry is reported. Socket and core totals are taken from that one
                // entry.
                CpuInfo info = infoList[0];
                am.put("vendor", new AussomString(info.getVendor()));
                am.put("model", new AussomString(info.getModel()));
                am.put("mhz", new AussomInt(info.getMhz()));
                am.put("sockets", new AussomInt(info.getTotalSockets()));
                am.put("totalCores", new AussomInt(info.getTotalCores()));
                am.put("coresPerSocket", new AussomInt(info.getCoresPerSocket()));
                am.put("cacheSize", new AussomInt(info.getCacheSize()));
            }

            return am;
        } catch (SigarException e) {
            return new AussomException("sysmon.getCpuInfo(): " + e.getMessage());
        }
    }

    /**
     * Values are fractions as SIGAR reports them, not percents. A NaN value is replaced by -1 so
     * every key always holds a number.
     */
    public AussomType getCpuPerc(Environment env, ArrayList<AussomType> args) {
        AussomMap am = new AussomMap();

        try {
            // Calls the no-argument helper overload, which turns SIGAR errors into
            // `aussomException`. The catch below returns that as a value.
            CpuPerc cp = getCpuPerc();

            am.put("user", new AussomDouble(checkForNan(cp.getUser())));
            am.put("sys", new AussomDouble(checkForNan(cp.getSys())));
            am.put("idle", new AussomDouble(checkForNan(cp.getIdle())));
            am.put("wait", new AussomDouble(checkForNan(cp.getWait())));
            am.put("nice", new AussomDouble(checkForNan(cp.getNice())));
            am.put("combined", new AussomDouble(checkForNan(cp.getCombined())));
            am.put("irq", new AussomDouble(checkForNan(cp.getIrq())));
            am.put("softIrq", new AussomDouble(checkForNan(cp.getSoftIrq())));
            am.put("stolen", new AussomDouble(checkForNan(cp.getStolen())));

            return am;
        } catch (aussomException e) {
            return new AussomException(e.getMessage());
        }
    }

    /**
     * Same keys as `getCpuPerc`, but each value is the string from SIGAR's `CpuPerc.format`. The
     * NaN substitution is not applied here.
     */
    public AussomType getCpuPercFormatted(Environment env, ArrayList<AussomType> args) {
        AussomMap am = new AussomMap();

        try {
            CpuPerc cp = getCpuPerc();

            am.put("user", new AussomString(CpuPerc.format(cp.getUser())));
            am.put("sys", new AussomString(CpuPerc.format(cp.getSys())));
            am.put("idle", new AussomString(CpuPerc.format(cp.getIdle())));
            am.put("wait", new AussomString(CpuPerc.format(cp.getWait())));
            am.put("nice", new AussomString(CpuPerc.format(cp.getNice())));
            am.put("combined", new AussomString(CpuPerc.format(cp.getCombined())));
            am.put("irq", new AussomString(CpuPerc.format(cp.getIrq())));
            am.put("softIrq", new AussomString(CpuPerc.format(cp.getSoftIrq())));
            am.put("stolen", new AussomString(CpuPerc.format(cp.getStolen())));

            return am;
        } catch (aussomException e) {
            return new AussomException(e.getMessage());
        }
    }

    /**
     * Builds one map per entry of SIGAR's per-CPU list, in list order, with the same keys and NaN
     * handling as `getCpuPerc`. An empty list gives an empty result.
     */
    public AussomType getCpuPercByCore(Environment env, ArrayList<AussomType> args) {
        AussomList al = new AussomList();

        try {
            // Unlike the aggregate methods, this calls SIGAR directly, so it catches
            // `SigarException` rather than `aussomException`.
            CpuPerc[] cpus = sigar.getCpuPercList();

            for(CpuPerc cp : cpus) {
                AussomMap am = new AussomMap();
                am.put("user", new AussomDouble(checkForNan(cp.getUser())));
                am.put("sys", new AussomDouble(checkForNan(cp.getSys())));
                am.put("idle", new AussomDouble(checkForNan(cp.getIdle())));
                am.put("wait", new AussomDouble(checkForNan(cp.getWait())));
                am.put("nice", new AussomDouble(checkForNan(cp.getNice())));
                am.put("combined", new AussomDouble(checkForNan(cp.getCombined())));
                am.put("irq", new AussomDouble(checkForNan(cp.getIrq())));
                am.put("softIrq", new AussomDouble(checkForNan(cp.getSoftIrq())));
                am.put("stolen", new AussomDouble(checkForNan(cp.getStolen())));

                al.add(am);
            }

            return al;
        } catch (SigarException e) {
            return new AussomException("sysmon.getCpuPercByCore(): " + e.getMessage());
        }
    }

    /**
     * Per-CPU counterpart of `getCpuPercFormatted`: one map of formatted strings per entry of
     * SIGAR's CPU list, in the same order.
     */
    public AussomType getCpuPercByCoreFormatted(Environment env, ArrayList<AussomType> args) {
        AussomList al = new AussomList();

        try {
            CpuPerc[] cpus = sigar.getCpuPercList();

            for(CpuPerc cp : cpus) {
                AussomMap am = new AussomMap();
                am.put("user", new AussomString(CpuPerc.format(cp.getUser())));
                am.put("sys", new AussomString(CpuPerc.format(cp.getSys())));
                am.put("idle", new AussomString(CpuPerc.format(cp.getIdle())));
                am.put("wait", new AussomString(CpuPerc.format(cp.getWait())));
                am.put("nice", new AussomString(CpuPerc.format(cp.getNice())));
                am.put("combined", new AussomString(CpuPerc.format(cp.getCombined())));
                am.put("irq", new AussomString(CpuPerc.format(cp.getIrq())));
                am.put("softIrq", new AussomString(CpuPerc.format(cp.getSoftIrq())));
                am.put("stolen", new AussomString(CpuPerc.format(cp.getStolen())));

                al.add(am);
            }

            return al;
        } catch (SigarException e) {
            return new AussomException("sysmon.getCpuPercByCoreFormatted(): " + e.getMessage());
        }
    }

    /*############################################################################
    ## Memory related functions
    ############################################################################*/

    public AussomType getMem(Environment env, ArrayList<AussomType> args) {
        // Byte counts are stored as `AussomInt`. The two percentage keys are doubles taken
        // directly from SIGAR, with no NaN substitution.
        AussomMap am = new AussomMap();

        try {
            Mem m = sigar.getMem();

            am.put("ram", new AussomInt(m.getRam()));
            am.put("total", new AussomInt(m.getTotal()));
            am.put("free", new AussomInt(m.getFree()));
            am.put("used", new AussomInt(m.getUsed()));
            am.put("actualFree", new AussomInt(m.getActualFree()));
            am.put("actualUsed", new AussomInt(m.getActualUsed()));
            am.put("usedPercent", new AussomDouble(m.getUsedPercent()));
            am.put("freePercent", new AussomDouble(m.getFreePercent()));

            return am;
        } catch (SigarException e) {
            return new AussomException("sysmon.getMem(): " + e.getMessage());
        }
    }

    /*############################################################################
    ## File system related functions
    ############################################################################*/

    public AussomType getFsInfo(Environment env, ArrayList<AussomType> args) {
        // Gives static details for each file system SIGAR lists. No usage figures are gathered, so
        // no file system is queried or pinged.
        AussomList al = new AussomList();

        try {
            FileSystem[] fslist = sigar.getFileSystemList();

            for(FileSystem fs : fslist) {
                AussomMap am = new AussomMap();
                am.put("devName", new AussomString(fs.getDevName()));
                am.put("dirName", new AussomString(fs.getDirName()));
                am.put("flags", new AussomInt(fs.getFlags()));
                am.put("options", new AussomString(fs.getOptions()));
                am.put("sysTypeName", new AussomString(fs.getSysTypeName()));
                am.put("typeName", new AussomString(fs.getTypeName()));

                // Turns SIGAR's numeric type code into a readable name. Codes not listed here fall
                // through to "unknown". `getAllFsInfo` stores the raw integer under the same key
                // instead.
                String type = "unknown";
                switch (fs.getType()) {
                    case FileSystem.TYPE_NONE:
                        type =  "none";
                        break;
                    case FileSystem.TYPE_LOCAL_DISK:
                        type =  "localDisk";
                        break;
                    case FileSystem.TYPE_NETWORK:
                        type =  "network";
                        break;
                    case FileSystem.TYPE_RAM_DISK:
                        type =  "ramDisk";
                        break;
                    case FileSystem.TYPE_CDROM:
                        type =  "cdrom";
                        break;
                    case FileSystem.TYPE_SWAP:
                        type =  "swap";
                        break;
                    default:
                        type =  "unknown";
                        break;
                }

                am.put("type", new AussomString(type));

                al.add(am);
            }

            return al;
        } catch (SigarException e) {
            return new AussomException("sysmon.getFsInfo(): " + e.getMessage());
        }
    }

    public AussomType getFsUsage(Environment env, ArrayList<AussomType> args) {
        // The first argument must be an `AussomString`. It is used as a key into SIGAR's file
        // system map, and the map is untyped, so the value is cast to `FileSystem`.
        String fsStr = ((AussomString) args.get(0)).getValueString();

        try {
            FileSystem fs = (FileSystem) sigar.getFileSystemMap().get(fsStr);
            if(fs != null) {
                return getFsUsage(fs);
            } else {
                return new AussomException("sysmon.getFsUsage(): Provided file system name '"
                        + fsStr + "' not found.");
            }
        } catch (aussomException e) {
            // Reached when the helper's NFS reachability check fails. Its message is passed
            // through without a new prefix.
            return new AussomException(e.getMessage());
        } catch (SigarException e) {
            return new AussomException("sysmon.getFsUsage(): " + e.getMessage());
        }
    }

    /**
     * Like `getFsInfo`, but it stores the raw integer type code and adds a nested `usage` map for
     * each file system. One unreachable NFS mount makes the helper throw, and the whole call then
     * returns an exception instead of a partial list.
     */
    public AussomType getAllFsInfo(Environment env, ArrayList<AussomType> args) {
        AussomList al = new AussomList();

        try {
            FileSystem[] fslist = sigar.getFileSystemList();

            for(FileSystem fs : fslist) {
                AussomMap am = new AussomMap();
                am.put("devName", new AussomString(fs.getDevName()));
                am.put("dirName", new AussomString(fs.getDirName()));
                am.put("flags", new AussomInt(fs.getFlags()));
                am.put("options", new AussomString(fs.getOptions()));
                am.put("sysTypeName", new AussomString(fs.getSysTypeName()));
                am.put("typeName", new AussomString(fs.getTypeName()));
                am.put("type", new AussomInt(fs.getType()));

                am.put("usage", getFsUsage(fs));
                al.add(am);
            }

            return al;
        } catch (SigarException e) {
            return new AussomException("sysmon.getFsInfo(): " + e.getMessage());
        } catch (aussomException e) {
            return new AussomException(e.getMessage());
        }
    }

    /**
     * Every figure starts at -1 so that a failed SIGAR usage lookup still returns a map with all
     * keys. The `SigarException` is swallowed, and scripts see -1 values instead of an error.
     */
    private AussomMap getFsUsage(FileSystem fs) throws aussomException {
        long used = -1;
        long avail = -1;
        long total = -1;
        long percent = -1;
        long reads = -1;
        long writes = -1;
        long readBytes = -1;
        long writeBytes = -1;
        double queue = -1;
        double serviceTime = -1;

        try {
            // NFS mounts are pinged first. An unreachable server is reported as an
            // `aussomException` that propagates to the caller rather than becoming -1 values.
            if (fs instanceof NfsFileSystem) {
                NfsFileSystem nfs = (NfsFileSystem)fs;
                if(!nfs.ping()) {
                    throw new aussomException("sysmon.getFsInfo(): " + nfs.getUnreachableMessage());
                }
            }

            // This is the only step here that throws `SigarException`, and it runs before any
            // figure is assigned. So when it fails, every field keeps its -1 default.
            FileSystemUsage usage =
                    sigar.getFileSystemUsage(fs.getDirName());

            // Used space is total minus free, not total minus avail, so used + avail can be less
            // than total. For example, total 100, free 30 and avail 25 give used 70 and avail 25.
            used = (usage.getTotal() - usage.getFree());
            avail = usage.getAvail();
            total = usage.getTotal();
            // SIGAR gives a fraction. Multiplying by 100 and casting to long truncates it, so
            // 0.4567 becomes 45.
            percent = (long)(usage.getUsePercent() * 100);
            reads = usage.getDiskReads();
            writes = usage.getDiskWrites();
            readBytes = usage.getDiskReadBytes();
            writeBytes = usage.getDiskWriteBytes();
            queue = usage.getDiskQueue();
            serviceTime = usage.getDiskServiceTime();
        } catch (SigarException e) { }

        AussomMap umap = new AussomMap();
        umap.put("used", new AussomInt(used));
        umap.put("avail", new AussomInt(avail));
        umap.put("total", new AussomInt(total));
        umap.put("percent", new AussomInt(percent));
        umap.put("reads", new AussomInt(reads));
        umap.put("writes", new AussomInt(writes));
        umap.put("readBytes", new AussomInt(readBytes));
        umap.put("writeBytes", new AussomInt(writeBytes));
        umap.put("queue", new AussomDouble(queue));
        umap.put("serviceTime", new AussomDouble(serviceTime));
        return umap;
    }

    /*############################################################################
    ## Network related functions
    ############################################################################*/

    public AussomType getNetInfo(Environment env, ArrayList<AussomType> args) {
        try {
            // Passing null asks SIGAR for its default interface configuration, and that
            // configuration fills the `primary*` keys.
            NetInterfaceConfig pint = sigar.getNetInterfaceConfig(null);

            AussomMap am = new AussomMap();
            am.put("primaryInt", new AussomString(pint.getName()));
            am.put("primaryIp", new AussomString(pint.getAddress()));
            am.put("primaryHwAddress", new AussomString(pint.getHwaddr()));
            am.put("primaryNetwork", new AussomString(pint.getNetmask()));

            // Host name, domain, gateway and DNS servers come from a separate SIGAR call. If
            // either call fails, the whole map is replaced by an exception value.
            NetInfo ni = sigar.getNetInfo();
            am.put("hostName", new AussomString(ni.getHostName()));
            am.put("domainName", new AussomString(ni.getDomainName()));
            am.put("gateway", new AussomString(ni.getDefaultGateway()));
            am.put("primaryDns", new AussomString(ni.getPrimaryDns()));
            am.put("secondaryDns", new AussomString(ni.getSecondaryDns()));

            return am;
        } catch (SigarException e) {
            return new AussomException("sysmon.getNetInfo(): " + e.getMessage());
        }
    }

    /**
     * Reports the configuration of each interface name SIGAR lists, in list order. The hardware
     * address key here is `hwAddress`, while `getAllNetIntInfo` uses `hwAddr`.
     */
    public AussomType getNetIntInfo(Environment env, ArrayList<AussomType> args) {
        AussomList al = new AussomList();

        try {
            String[] intNames = sigar.getNetInterfaceList();
            for(String intStr : intNames) {
                NetInterfaceConfig nic = sigar.getNetInterfaceConfig(intStr);

                AussomMap am = new AussomMap();
                am.put("name", new AussomString(nic.getName()));
                am.put("description", new AussomString(nic.getDescription()));
                am.put("hwAddress", new AussomString(nic.getHwaddr()));
                am.put("address", new AussomString(nic.getAddress()));
                am.put("broadcast", new AussomString(nic.getBroadcast()));
                am.put("netmask", new AussomString(nic.getNetmask()));
                am.put("mtu", new AussomInt(nic.getMtu()));
                am.put("type", new AussomString(nic.getType()));
                am.put("flags", new AussomInt(nic.getFlags()));

                al.add(am);
            }

            return al;
        } catch (SigarException e) {
            return new AussomException("sysmon.getNetIntInfo(): " + e.getMessage());
        }
    }

    public AussomType getNetIntUsage(Environment env, ArrayList<AussomType> args) {
        // The first argument must be an `AussomString` interface name. An unknown name surfaces as
        // SIGAR's error message, which the helper rethrows and this method returns as an exception
        // value.
        String intStr = ((AussomString) args.get(0)).getValueString();

        try {
            return getNetIntUsage(intStr);
        } catch (aussomException e) {
            return new AussomException(e.getMessage());
        }
    }

    /**
     * Extends `getNetIntInfo` with the listed name under `interface` and a nested `usage` map of
     * counters. If the counters for any one interface cannot be read, the call returns an
     * exception instead of a partial list.
     */
    public AussomType getAllNetIntInfo(Environment env, ArrayList<AussomType> args) {
        AussomList al = new AussomList();

        try {
            String[] intNames = sigar.getNetInterfaceList();
            for(String intStr : intNames) {
                NetInterfaceConfig nic = sigar.getNetInterfaceConfig(intStr);

                AussomMap am = new AussomMap();
                am.put("interface", new AussomString(intStr));
                am.put("name", new AussomString(nic.getName()));
                am.put("description", new AussomString(nic.getDescription()));
                am.put("hwAddr", new AussomString(nic.getHwaddr()));
                am.put("address", new AussomString(nic.getAddress()));
                am.put("broadcast", new AussomString(nic.getBroadcast()));
                am.put("netmask", new AussomString(nic.getNetmask()));
                am.put("mtu", new AussomInt(nic.getMtu()));
                am.put("type", new AussomString(nic.getType()));
                am.put("flags", new AussomInt(nic.getFlags()));
                am.put("usage", getNetIntUsage(intStr));

                al.add(am);
            }

            return al;
        } catch (SigarException e) {
            return new AussomException("sysmon.getNetIntList(): " + e.getMessage());
        } catch (aussomException e) {
            return new AussomException(e.getMessage());
        }
    }

    /**
     * Reads cumulative receive and transmit counters for one named interface and maps each to an
     * `AussomInt`. Unlike `getFsUsage`, a SIGAR failure is rethrown as `aussomException` rather
     * than hidden behind -1 values.
     */
    private AussomMap getNetIntUsage(String intStr) throws aussomException {
        try {
            AussomMap nmap = new AussomMap();
            NetInterfaceStat nis = sigar.getNetInterfaceStat(intStr);
            nmap.put("rxBytes", new AussomInt(nis.getRxBytes()));
            nmap.put("rxPackets", new AussomInt(nis.getRxPackets()));
            nmap.put("rxErrors", new AussomInt(nis.getRxErrors()));
            nmap.put("rxDropped", new AussomInt(nis.getRxDropped()));
            nmap.put("rxOverruns", new AussomInt(nis.getRxOverruns()));
            nmap.put("rxFrame", new AussomInt(nis.getRxFrame()));
            nmap.put("txBytes", new AussomInt(nis.getTxBytes()));
            nmap.put("txPackets", new AussomInt(nis.getTxPackets()));
            nmap.put("txErrors", new AussomInt(nis.getTxErrors()));
            nmap.put("txDropped", new AussomInt(nis.getTxDropped()));
            nmap.put("txOverruns", new AussomInt(nis.getTxOverruns()));
            nmap.put("txCarrier", new AussomInt(nis.getTxCarrier()));
            nmap.put("txCollisions", new AussomInt(nis.getTxCollisions()));
            return nmap;
        } catch (SigarException e) {
            throw new aussomException(e.getMessage());
        }
    }

    /*############################################################################
    ## TCP related functions
    ############################################################################*/

    public AussomType getTcpInfo(Environment env, ArrayList<AussomType> args) {
        // Copies SIGAR's system-wide TCP counters into a map. Several keys are renamed from the
        // getters: `rxSegs` and `txSegs` come from the in and out segment counts, `txSegsReTx`
        // from retransmitted segments, and `txRsts` from outgoing resets.
        try {
            AussomMap tmap = new AussomMap();
            Tcp t = sigar.getTcp();
            tmap.put("activeOpens", new AussomInt(t.getActiveOpens()));
            tmap.put("passiveOpens", new AussomInt(t.getPassiveOpens()));
            tmap.put("attemptFails", new AussomInt(t.getAttemptFails()));
            tmap.put("estabResets", new AussomInt(t.getEstabResets()));
            tmap.put("currentEstab", new AussomInt(t.getCurrEstab()));
            tmap.put("rxSegs", new AussomInt(t.getInSegs()));
            tmap.put("txSegs", new AussomInt(t.getOutSegs()));
            tmap.put("txSegsReTx", new AussomInt(t.getRetransSegs()));
            tmap.put("inErrs", new AussomInt(t.getInErrs()));
            tmap.put("txRsts", new AussomInt(t.getOutRsts()));

            return tmap;
        } catch (SigarException e) {
            return new AussomException("sysmon.getTcpInfo(): " + e.getMessage());
        }
    }
}

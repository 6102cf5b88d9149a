/*
 * Registers the sysmon module's class with an Engine, creates one object and runs its newSysmon
 * method, then prints each figure it reports; calls go to eng.call directly, so an error value is
 * printed rather than stopping the run.
 */
package com.jalsalix.examples;

import com.aussom.Engine;
import com.aussom.ast.astClass;
import com.aussom.types.AussomList;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;
import com.jalsalix.aussom.Sysmon;

/**
 * Plays the interpreter for the sysmon module and prints this machine's figures.
 * Usage: SysmonExample [path] (default /).
 */
public class SysmonExample {
    public static void main(String[] args) throws Exception {
        // Only the first argument is read; any further ones are ignored.
        String path = args.length > 0 ? args[0] : "/";
        Engine eng = new Engine();
        eng.addClass(new astClass("Sysmon", "sysmon", false, Sysmon.class, "newSysmon"));
        AussomObject sm = eng.instantiateObject("Sysmon");
        eng.call(sm, "newSysmon");

        System.out.println("CPU info:        " + eng.call(sm, "getCpuInfo"));
        AussomType perc = eng.call(sm, "getCpuPerc");
        System.out.println("CPU use:         " + perc);
        System.out.println("CPU formatted:   " + eng.call(sm, "getCpuPercFormatted"));
        System.out.println("CPU per core:    " + eng.call(sm, "getCpuPercByCoreFormatted"));
        System.out.println("memory:          " + eng.call(sm, "getMem"));
        System.out.println("MB:              " + eng.call(sm, "megabyte") + " bytes");
        // A file system is picked when its printed form contains dirName=path followed by a comma,
        // so path must equal the mount point exactly: / matches only the root entry and not /boot,
        // and /home/ would not match /home.
        for (AussomType fs : ((AussomList) eng.call(sm, "getFsInfo")).getValue())
            if (fs.toString().contains("dirName=" + path + ","))
                System.out.println("file system:     " + fs);
        System.out.println("usage of " + path + ":     " + eng.call(sm, "getFsUsage", new AussomString(path)));
        System.out.println("all file systems:");
        for (AussomType fs : ((AussomList) eng.call(sm, "getAllFsInfo")).getValue())
            System.out.println("  " + fs);
        System.out.println("network:         " + eng.call(sm, "getNetInfo"));
        System.out.println("interfaces:");
        for (AussomType nic : ((AussomList) eng.call(sm, "getAllNetIntInfo")).getValue())
            System.out.println("  " + nic);
        System.out.println("TCP:             " + eng.call(sm, "getTcpInfo"));
    }
}

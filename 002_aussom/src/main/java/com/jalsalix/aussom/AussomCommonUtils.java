/*
 * Exposes JTransforms' CommonUtils settings and helpers to Aussom scripts, with one public method
 * per library call. Each method takes the interpreter Environment and a positional argument list.
 * It reads the arguments through JtUtil helpers, which receive the script-facing call name and the
 * argument label, and forwards them to the static CommonUtils call. It then wraps the result as an
 * AussomInt or AussomBool, or returns AussomNull when there is no result. The class keeps no
 * fields of its own. The threshold and large-array setters change static library settings, so they
 * are shared with every JTransforms transform in the same JVM rather than tied to one object.
 */
package com.jalsalix.aussom;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomBool;
import com.aussom.types.AussomInt;
import com.aussom.types.AussomNull;
import com.aussom.types.AussomType;

import java.util.ArrayList;

import org.jtransforms.utils.CommonUtils;

/*
Miscellaneous JTransforms utilities. Threading thresholds, the
largeArray toggle, power-of-2 helpers, getReminder and sleep.
*/

public class AussomCommonUtils {

    // ---- Threading thresholds ----
    public AussomType getThreadsBeginN_1D_FFT_2Threads(Environment env, ArrayList<AussomType> args) throws aussomException {
        // Getters ignore their argument list and turn the library's long threshold into an
        // AussomInt.
        return new AussomInt(CommonUtils.getThreadsBeginN_1D_FFT_2Threads());
    }
    /**
     * Reads argument 0 as a long labelled N and hands it to the library's 1D FFT two-thread
     * threshold setter. It returns AussomNull because the call has no result.
     */
    public AussomType setThreadsBeginN_1D_FFT_2Threads(Environment env, ArrayList<AussomType> args) throws aussomException {
        long n = JtUtil.requireLong(args.get(0), "CommonUtils.setThreadsBeginN_1D_FFT_2Threads()", "N");
        CommonUtils.setThreadsBeginN_1D_FFT_2Threads(n);
        return new AussomNull();
    }
    public AussomType getThreadsBeginN_1D_FFT_4Threads(Environment env, ArrayList<AussomType> args) throws aussomException {
        return new AussomInt(CommonUtils.getThreadsBeginN_1D_FFT_4Threads());
    }
    /**
     * Same pattern as the two-thread setter, but for the four-thread threshold.
     */
    public AussomType setThreadsBeginN_1D_FFT_4Threads(Environment env, ArrayList<AussomType> args) throws aussomException {
        long n = JtUtil.requireLong(args.get(0), "CommonUtils.setThreadsBeginN_1D_FFT_4Threads()", "N");
        CommonUtils.setThreadsBeginN_1D_FFT_4Threads(n);
        return new AussomNull();
    }
    public AussomType getThreadsBeginN_2D(Environment env, ArrayList<AussomType> args) throws aussomException {
        return new AussomInt(CommonUtils.getThreadsBeginN_2D());
    }
    /**
     * Sets the library-wide threshold used by 2D transforms; the 3D setter below follows the same
     * steps.
     */
    public AussomType setThreadsBeginN_2D(Environment env, ArrayList<AussomType> args) throws aussomException {
        long n = JtUtil.requireLong(args.get(0), "CommonUtils.setThreadsBeginN_2D()", "N");
        CommonUtils.setThreadsBeginN_2D(n);
        return new AussomNull();
    }
    public AussomType getThreadsBeginN_3D(Environment env, ArrayList<AussomType> args) throws aussomException {
        return new AussomInt(CommonUtils.getThreadsBeginN_3D());
    }
    public AussomType setThreadsBeginN_3D(Environment env, ArrayList<AussomType> args) throws aussomException {
        long n = JtUtil.requireLong(args.get(0), "CommonUtils.setThreadsBeginN_3D()", "N");
        CommonUtils.setThreadsBeginN_3D(n);
        return new AussomNull();
    }

    /**
     * Takes no arguments and delegates to the library's own reset of its FFT thresholds.
     */
    public AussomType resetThreadsBeginN_FFT(Environment env, ArrayList<AussomType> args) throws aussomException {
        CommonUtils.resetThreadsBeginN_FFT();
        return new AussomNull();
    }

    /**
     * Takes no arguments; the broader library reset, as opposed to the FFT-only one above.
     */
    public AussomType resetThreadsBeginN(Environment env, ArrayList<AussomType> args) throws aussomException {
        CommonUtils.resetThreadsBeginN();
        return new AussomNull();
    }

    // ---- Large array toggle ----
    public AussomType isUseLargeArrays(Environment env, ArrayList<AussomType> args) throws aussomException {
        return new AussomBool(CommonUtils.isUseLargeArrays());
    }
    /**
     * Reads argument 0 as a boolean labelled On. isUseLargeArrays reads the same library-wide
     * flag.
     */
    public AussomType setUseLargeArrays(Environment env, ArrayList<AussomType> args) throws aussomException {
        boolean v = JtUtil.requireBool(args.get(0), "CommonUtils.setUseLargeArrays()", "On");
        CommonUtils.setUseLargeArrays(v);
        return new AussomNull();
    }

    // ---- Power of 2 helpers ----
    public AussomType nextPow2(Environment env, ArrayList<AussomType> args) throws aussomException {
        // The int and Long variants differ only in how argument 0 is read. The type of the local,
        // int or long, makes Java pick the matching CommonUtils overload. For example, X = 5 gives
        // 8, and X = 8 stays 8.
        int x = JtUtil.requireInt(args.get(0), "CommonUtils.nextPow2()", "X");
        return new AussomInt(CommonUtils.nextPow2(x));
    }
    public AussomType nextPow2Long(Environment env, ArrayList<AussomType> args) throws aussomException {
        long x = JtUtil.requireLong(args.get(0), "CommonUtils.nextPow2Long()", "X");
        return new AussomInt(CommonUtils.nextPow2(x));
    }
    /**
     * Rounds down instead of up: X = 5 gives 4.
     */
    public AussomType prevPow2(Environment env, ArrayList<AussomType> args) throws aussomException {
        int x = JtUtil.requireInt(args.get(0), "CommonUtils.prevPow2()", "X");
        return new AussomInt(CommonUtils.prevPow2(x));
    }
    public AussomType prevPow2Long(Environment env, ArrayList<AussomType> args) throws aussomException {
        long x = JtUtil.requireLong(args.get(0), "CommonUtils.prevPow2Long()", "X");
        return new AussomInt(CommonUtils.prevPow2(x));
    }
    /**
     * Answers as an AussomBool, so 8 gives true and 12 gives false.
     */
    public AussomType isPowerOf2(Environment env, ArrayList<AussomType> args) throws aussomException {
        int x = JtUtil.requireInt(args.get(0), "CommonUtils.isPowerOf2()", "X");
        return new AussomBool(CommonUtils.isPowerOf2(x));
    }
    public AussomType isPowerOf2Long(Environment env, ArrayList<AussomType> args) throws aussomException {
        long x = JtUtil.requireLong(args.get(0), "CommonUtils.isPowerOf2Long()", "X");
        return new AussomBool(CommonUtils.isPowerOf2(x));
    }

    /**
     * Takes two arguments: N as a long, and Factors converted to an int[] by JtUtil.toIntArray.
     * Both go to CommonUtils.getReminder as read, and its result comes back as an AussomInt.
     */
    public AussomType getReminder(Environment env, ArrayList<AussomType> args) throws aussomException {
        long n = JtUtil.requireLong(args.get(0), "CommonUtils.getReminder()", "N");
        int[] factors = JtUtil.toIntArray(args.get(1), "CommonUtils.getReminder()", "Factors");
        return new AussomInt(CommonUtils.getReminder(n, factors));
    }

    /**
     * Blocks the calling thread for Millis milliseconds through CommonUtils.sleep, then returns
     * AussomNull.
     */
    public AussomType sleep(Environment env, ArrayList<AussomType> args) throws aussomException {
        long ms = JtUtil.requireLong(args.get(0), "CommonUtils.sleep()", "Millis");
        CommonUtils.sleep(ms);
        return new AussomNull();
    }

}

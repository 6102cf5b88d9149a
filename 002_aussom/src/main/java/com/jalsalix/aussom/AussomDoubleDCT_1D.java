/*
 * Wraps one JTransforms DoubleDCT_1D plan so Aussom scripts can run discrete cosine transforms of
 * a fixed length N. A script must call init first, which builds the plan; every other method
 * fetches the plan through require before reading its own arguments. Plain-array calls convert
 * argument 0 to a double[] and let the library transform it in place. They then return a newly
 * built Aussom value made from that array. Large calls transform a DoubleLargeArray obtained from
 * argument 0 and return that same argument object. Offset forms pass Offa so the library starts at
 * that element instead of 0.
 */
package com.jalsalix.aussom;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomType;

import java.util.ArrayList;

import org.jtransforms.dct.DoubleDCT_1D;

import pl.edu.icm.jlargearrays.DoubleLargeArray;

/*
Argument order:
  forward / forwardOffset: (A[, Offa], Scale)
  forwardLarge / forwardLargeOffset: (A, [Offa,] Scale)
  inverse / inverseOffset / inverseLarge / inverseLargeOffset: same
*/

public class AussomDoubleDCT_1D {

    /**
     * Stays null until init succeeds; require relies on this to detect use before construction.
     * Calling init again replaces the plan with one of the new length.
     */
    private DoubleDCT_1D dct = null;

    /**
     * Rejects N of zero or below before building anything, so a failed init leaves any earlier
     * plan untouched. Returns env.getClassInstance so the script's constructor call yields the
     * object itself.
     */
    public AussomType init(Environment env, ArrayList<AussomType> args) throws aussomException {
        long n = JtUtil.requireLong(args.get(0), "DoubleDCT_1D()", "N");
        if (n <= 0) throw new aussomException("DoubleDCT_1D(): N must be positive.");
        this.dct = new DoubleDCT_1D(n);
        return env.getClassInstance();
    }

    /**
     * Shared guard for all eight transform methods. op names the caller, so misuse reports, for
     * example, "DoubleDCT_1D.forward(): instance is not initialized."
     */
    private DoubleDCT_1D require(String op) throws aussomException {
        if (this.dct == null) throw new aussomException("DoubleDCT_1D." + op + "(): instance is not initialized.");
        return this.dct;
    }

    public AussomType forward(Environment env, ArrayList<AussomType> args) throws aussomException {
        DoubleDCT_1D d = require("forward");
        // The library overwrites this double[] with the coefficients, and fromDoubleArray then
        // builds the returned Aussom value from it.
        double[] a = JtUtil.toDoubleArray(args.get(0), "DoubleDCT_1D.forward()", "A");
        boolean scale = JtUtil.requireBool(args.get(1), "DoubleDCT_1D.forward()", "Scale");
        // Scale is forwarded exactly as the script gave it; true asks the library to apply its
        // normalizing scale factor.
        d.forward(a, scale);
        return JtUtil.fromDoubleArray(a);
    }

    public AussomType forwardOffset(Environment env, ArrayList<AussomType> args) throws aussomException {
        DoubleDCT_1D d = require("forwardOffset");
        double[] a = JtUtil.toDoubleArray(args.get(0), "DoubleDCT_1D.forwardOffset()", "A");
        // Offa is read as an int here because it indexes a Java array, while the Large variants
        // read it as a long.
        int offa = JtUtil.requireInt(args.get(1), "DoubleDCT_1D.forwardOffset()", "Offa");
        boolean scale = JtUtil.requireBool(args.get(2), "DoubleDCT_1D.forwardOffset()", "Scale");
        d.forward(a, offa, scale);
        return JtUtil.fromDoubleArray(a);
    }

    public AussomType forwardLarge(Environment env, ArrayList<AussomType> args) throws aussomException {
        DoubleDCT_1D d = require("forwardLarge");
        DoubleLargeArray a = JtUtil.requireDoubleLarge(args.get(0), "DoubleDCT_1D.forwardLarge()", "A");
        boolean scale = JtUtil.requireBool(args.get(1), "DoubleDCT_1D.forwardLarge()", "Scale");
        d.forward(a, scale);
        // Returns argument 0 itself instead of building a new value, because the transformed data
        // sits in the DoubleLargeArray obtained from it.
        return args.get(0);
    }

    public AussomType forwardLargeOffset(Environment env, ArrayList<AussomType> args) throws aussomException {
        DoubleDCT_1D d = require("forwardLargeOffset");
        DoubleLargeArray a = JtUtil.requireDoubleLarge(args.get(0), "DoubleDCT_1D.forwardLargeOffset()", "A");
        long offa = JtUtil.requireLong(args.get(1), "DoubleDCT_1D.forwardLargeOffset()", "Offa");
        boolean scale = JtUtil.requireBool(args.get(2), "DoubleDCT_1D.forwardLargeOffset()", "Scale");
        d.forward(a, offa, scale);
        return args.get(0);
    }

    /**
     * The inverse methods mirror the forward ones argument for argument and differ only in calling
     * the library's inverse.
     */
    public AussomType inverse(Environment env, ArrayList<AussomType> args) throws aussomException {
        DoubleDCT_1D d = require("inverse");
        double[] a = JtUtil.toDoubleArray(args.get(0), "DoubleDCT_1D.inverse()", "A");
        boolean scale = JtUtil.requireBool(args.get(1), "DoubleDCT_1D.inverse()", "Scale");
        d.inverse(a, scale);
        return JtUtil.fromDoubleArray(a);
    }

    public AussomType inverseOffset(Environment env, ArrayList<AussomType> args) throws aussomException {
        DoubleDCT_1D d = require("inverseOffset");
        double[] a = JtUtil.toDoubleArray(args.get(0), "DoubleDCT_1D.inverseOffset()", "A");
        int offa = JtUtil.requireInt(args.get(1), "DoubleDCT_1D.inverseOffset()", "Offa");
        boolean scale = JtUtil.requireBool(args.get(2), "DoubleDCT_1D.inverseOffset()", "Scale");
        // Offa comes before Scale here too, matching forwardOffset.
        d.inverse(a, offa, scale);
        return JtUtil.fromDoubleArray(a);
    }

    public AussomType inverseLarge(Environment env, ArrayList<AussomType> args) throws aussomException {
        DoubleDCT_1D d = require("inverseLarge");
        DoubleLargeArray a = JtUtil.requireDoubleLarge(args.get(0), "DoubleDCT_1D.inverseLarge()", "A");
        boolean scale = JtUtil.requireBool(args.get(1), "DoubleDCT_1D.inverseLarge()", "Scale");
        d.inverse(a, scale);
        return args.get(0);
    }

    public AussomType inverseLargeOffset(Environment env, ArrayList<AussomType> args) throws aussomException {
        DoubleDCT_1D d = require("inverseLargeOffset");
        DoubleLargeArray a = JtUtil.requireDoubleLarge(args.get(0), "DoubleDCT_1D.inverseLargeOffset()", "A");
        long offa = JtUtil.requireLong(args.get(1), "DoubleDCT_1D.inverseLargeOffset()", "Offa");
        boolean scale = JtUtil.requireBool(args.get(2), "DoubleDCT_1D.inverseLargeOffset()", "Scale");
        d.inverse(a, offa, scale);
        return args.get(0);
    }

}

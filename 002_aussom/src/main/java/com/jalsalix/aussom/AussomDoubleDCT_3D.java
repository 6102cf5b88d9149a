/*
 * Wraps a JTransforms DoubleDCT_3D plan of fixed Slices by Rows by Columns for Aussom scripts. It
 * uses the same init-then-call steps, require guard and in-place transforms as the 1D and 2D
 * wrappers. Input may be a flat double[] in slice-major, then row-major order, or a triple-nested
 * double[][][] checked against the stored sizes. It may also be a DoubleLargeArray, which is
 * returned as the original argument.
 */
package com.jalsalix.aussom;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomType;

import java.util.ArrayList;

import org.jtransforms.dct.DoubleDCT_3D;

import pl.edu.icm.jlargearrays.DoubleLargeArray;

public class AussomDoubleDCT_3D {

    private DoubleDCT_3D dct = null;
    private int slices = 0;
    private int rows = 0;
    private int columns = 0;

    public AussomType init(Environment env, ArrayList<AussomType> args) throws aussomException {
        long ss = JtUtil.requireLong(args.get(0), "DoubleDCT_3D()", "Slices");
        long rs = JtUtil.requireLong(args.get(1), "DoubleDCT_3D()", "Rows");
        long cs = JtUtil.requireLong(args.get(2), "DoubleDCT_3D()", "Columns");
        // All three sizes must be positive, and the check runs before any field changes, so a
        // rejected call leaves the previous plan and sizes intact.
        if (ss <= 0 || rs <= 0 || cs <= 0) throw new aussomException("DoubleDCT_3D(): Slices, Rows, and Columns must be positive.");
        // Narrowed to int for the nested-array converter; the plan is still built from the long
        // values below.
        this.slices = (int) ss;
        this.rows = (int) rs;
        this.columns = (int) cs;
        this.dct = new DoubleDCT_3D(ss, rs, cs);
        return env.getClassInstance();
    }

    private DoubleDCT_3D require(String op) throws aussomException {
        if (this.dct == null) throw new aussomException("DoubleDCT_3D." + op + "(): instance is not initialized.");
        return this.dct;
    }

    public AussomType forward(Environment env, ArrayList<AussomType> args) throws aussomException {
        DoubleDCT_3D d = require("forward");
        // A flat A must hold Slices times Rows times Columns values, with element (s, r, c) at
        // s*Rows*Columns + r*Columns + c. For example, in a 2 by 2 by 3 plan, element (1, 0, 2)
        // sits at 6 + 0 + 2 = 8.
        double[] a = JtUtil.toDoubleArray(args.get(0), "DoubleDCT_3D.forward()", "A");
        boolean scale = JtUtil.requireBool(args.get(1), "DoubleDCT_3D.forward()", "Scale");
        d.forward(a, scale);
        return JtUtil.fromDoubleArray(a);
    }

    public AussomType forward3D(Environment env, ArrayList<AussomType> args) throws aussomException {
        DoubleDCT_3D d = require("forward3D");
        // Passing the stored sizes lets the conversion match A's nesting to the plan before the
        // library touches it.
        double[][][] a = JtUtil.toDouble3D(args.get(0), this.slices, this.rows, this.columns, "DoubleDCT_3D.forward3D()", "A");
        boolean scale = JtUtil.requireBool(args.get(1), "DoubleDCT_3D.forward3D()", "Scale");
        d.forward(a, scale);
        return JtUtil.fromDouble3D(a);
    }

    public AussomType forwardLarge(Environment env, ArrayList<AussomType> args) throws aussomException {
        DoubleDCT_3D d = require("forwardLarge");
        DoubleLargeArray a = JtUtil.requireDoubleLarge(args.get(0), "DoubleDCT_3D.forwardLarge()", "A");
        boolean scale = JtUtil.requireBool(args.get(1), "DoubleDCT_3D.forwardLarge()", "Scale");
        d.forward(a, scale);
        // Returns argument 0 unchanged as an object, because its DoubleLargeArray holds the
        // transformed data.
        return args.get(0);
    }

    public AussomType inverse(Environment env, ArrayList<AussomType> args) throws aussomException {
        DoubleDCT_3D d = require("inverse");
        double[] a = JtUtil.toDoubleArray(args.get(0), "DoubleDCT_3D.inverse()", "A");
        boolean scale = JtUtil.requireBool(args.get(1), "DoubleDCT_3D.inverse()", "Scale");
        d.inverse(a, scale);
        return JtUtil.fromDoubleArray(a);
    }

    public AussomType inverse3D(Environment env, ArrayList<AussomType> args) throws aussomException {
        DoubleDCT_3D d = require("inverse3D");
        // Uses the same shape check as forward3D, so output from forward3D can be fed straight
        // back in.
        double[][][] a = JtUtil.toDouble3D(args.get(0), this.slices, this.rows, this.columns, "DoubleDCT_3D.inverse3D()", "A");
        boolean scale = JtUtil.requireBool(args.get(1), "DoubleDCT_3D.inverse3D()", "Scale");
        d.inverse(a, scale);
        return JtUtil.fromDouble3D(a);
    }

    public AussomType inverseLarge(Environment env, ArrayList<AussomType> args) throws aussomException {
        DoubleDCT_3D d = require("inverseLarge");
        DoubleLargeArray a = JtUtil.requireDoubleLarge(args.get(0), "DoubleDCT_3D.inverseLarge()", "A");
        boolean scale = JtUtil.requireBool(args.get(1), "DoubleDCT_3D.inverseLarge()", "Scale");
        d.inverse(a, scale);
        return args.get(0);
    }

}

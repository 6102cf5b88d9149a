/*
 * Wraps a JTransforms DoubleDCT_2D plan of fixed Rows by Columns for Aussom scripts, using the
 * same init-then-call steps and require guard as the 1D wrapper. Three input shapes are accepted.
 * The first is a flat double[] holding the matrix row by row. The second is a nested double[][]
 * checked against the stored dimensions. The third is a DoubleLargeArray, which is transformed and
 * handed back as the original argument. Unlike the 1D wrapper, no Offset forms are offered.
 */
package com.jalsalix.aussom;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomType;

import java.util.ArrayList;

import org.jtransforms.dct.DoubleDCT_2D;

import pl.edu.icm.jlargearrays.DoubleLargeArray;

public class AussomDoubleDCT_2D {

    private DoubleDCT_2D dct = null;
    private int rows = 0;
    private int columns = 0;

    public AussomType init(Environment env, ArrayList<AussomType> args) throws aussomException {
        long rs = JtUtil.requireLong(args.get(0), "DoubleDCT_2D()", "Rows");
        long cs = JtUtil.requireLong(args.get(1), "DoubleDCT_2D()", "Columns");
        if (rs <= 0 || cs <= 0) throw new aussomException("DoubleDCT_2D(): Rows and Columns must be positive.");
        // The sizes are narrowed to int for the nested-array converters, while the plan itself is
        // built from the long values.
        this.rows = (int) rs;
        this.columns = (int) cs;
        this.dct = new DoubleDCT_2D(rs, cs);
        return env.getClassInstance();
    }

    private DoubleDCT_2D require(String op) throws aussomException {
        if (this.dct == null) throw new aussomException("DoubleDCT_2D." + op + "(): instance is not initialized.");
        return this.dct;
    }

    public AussomType forward(Environment env, ArrayList<AussomType> args) throws aussomException {
        DoubleDCT_2D d = require("forward");
        // A flat A must hold the whole Rows by Columns matrix in row-major order. For example, a 2
        // by 3 plan takes six values, with row 1 starting at index 3.
        double[] a = JtUtil.toDoubleArray(args.get(0), "DoubleDCT_2D.forward()", "A");
        boolean scale = JtUtil.requireBool(args.get(1), "DoubleDCT_2D.forward()", "Scale");
        d.forward(a, scale);
        return JtUtil.fromDoubleArray(a);
    }

    public AussomType forward2D(Environment env, ArrayList<AussomType> args) throws aussomException {
        DoubleDCT_2D d = require("forward2D");
        // The stored Rows and Columns go to the converter so A's nesting is matched to the plan
        // before the transform runs.
        double[][] a = JtUtil.toDouble2D(args.get(0), this.rows, this.columns, "DoubleDCT_2D.forward2D()", "A");
        boolean scale = JtUtil.requireBool(args.get(1), "DoubleDCT_2D.forward2D()", "Scale");
        d.forward(a, scale);
        return JtUtil.fromDouble2D(a);
    }

    public AussomType forwardLarge(Environment env, ArrayList<AussomType> args) throws aussomException {
        DoubleDCT_2D d = require("forwardLarge");
        DoubleLargeArray a = JtUtil.requireDoubleLarge(args.get(0), "DoubleDCT_2D.forwardLarge()", "A");
        boolean scale = JtUtil.requireBool(args.get(1), "DoubleDCT_2D.forwardLarge()", "Scale");
        d.forward(a, scale);
        // As in the 1D wrapper, argument 0 is returned as is, since its DoubleLargeArray now holds
        // the result.
        return args.get(0);
    }

    public AussomType inverse(Environment env, ArrayList<AussomType> args) throws aussomException {
        DoubleDCT_2D d = require("inverse");
        double[] a = JtUtil.toDoubleArray(args.get(0), "DoubleDCT_2D.inverse()", "A");
        boolean scale = JtUtil.requireBool(args.get(1), "DoubleDCT_2D.inverse()", "Scale");
        d.inverse(a, scale);
        return JtUtil.fromDoubleArray(a);
    }

    public AussomType inverse2D(Environment env, ArrayList<AussomType> args) throws aussomException {
        DoubleDCT_2D d = require("inverse2D");
        // Uses the same shape check as forward2D, so a matrix returned by forward2D can be passed
        // straight back.
        double[][] a = JtUtil.toDouble2D(args.get(0), this.rows, this.columns, "DoubleDCT_2D.inverse2D()", "A");
        boolean scale = JtUtil.requireBool(args.get(1), "DoubleDCT_2D.inverse2D()", "Scale");
        d.inverse(a, scale);
        return JtUtil.fromDouble2D(a);
    }

    public AussomType inverseLarge(Environment env, ArrayList<AussomType> args) throws aussomException {
        DoubleDCT_2D d = require("inverseLarge");
        DoubleLargeArray a = JtUtil.requireDoubleLarge(args.get(0), "DoubleDCT_2D.inverseLarge()", "A");
        boolean scale = JtUtil.requireBool(args.get(1), "DoubleDCT_2D.inverseLarge()", "Scale");
        d.inverse(a, scale);
        return args.get(0);
    }

}

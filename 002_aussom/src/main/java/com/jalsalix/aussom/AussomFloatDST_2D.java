/*
 * Exposes a two-dimensional float discrete sine transform to Aussom scripts through one
 * JTransforms FloatDST_2D built in init. init also records the rows and columns, which the 2D
 * methods hand to JtUtil along with a nested input. The flat and Large methods do not use these
 * stored sizes. Every method first calls require, so nothing runs before a successful init. Array
 * methods return a new Aussom value made from the transformed Java array, while the Large methods
 * return their own argument after changing its FloatLargeArray in place.
 */
package com.jalsalix.aussom;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomType;

import java.util.ArrayList;

import org.jtransforms.dst.FloatDST_2D;

import pl.edu.icm.jlargearrays.FloatLargeArray;

/** Wraps JTransforms' {@code FloatDST_2D}. */
public class AussomFloatDST_2D {
    /**
     * Stays null until init passes its size check.
     */
    private FloatDST_2D dst = null;
    /**
     * Holds the init sizes as ints for toFloat2D. It keeps its value of 0 if init is never called
     * or fails.
     */
    private int rows = 0;
    private int columns = 0;

    /**
     * Both sizes must be positive, and the check refuses the call if either one is not. For
     * example, Rows = 4 with Columns = 0 is refused. The transform is built from the long values,
     * while the fields store int casts of them.
     */
    public AussomType init(Environment env, ArrayList<AussomType> args) throws aussomException {
        long r = JtUtil.requireLong(args.get(0), "FloatDST_2D()", "Rows");
        long c = JtUtil.requireLong(args.get(1), "FloatDST_2D()", "Columns");
        if (r <= 0 || c <= 0) throw new aussomException("FloatDST_2D(): Rows and Columns must be positive.");
        this.rows = (int) r;
        this.columns = (int) c;
        this.dst = new FloatDST_2D(r, c);
        return env.getClassInstance();
    }

    private FloatDST_2D require(String op) throws aussomException {
        if (this.dst == null) throw new aussomException("FloatDST_2D." + op + "(): instance is not initialized.");
        return this.dst;
    }

    /**
     * A is the flat form of the data, holding Rows × Columns values. It is transformed in place
     * and converted back to a new Aussom value.
     */
    public AussomType forward(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatDST_2D d = require("forward");
        float[] a = JtUtil.toFloatArray(args.get(0), "FloatDST_2D.forward()", "A");
        boolean scale = JtUtil.requireBool(args.get(1), "FloatDST_2D.forward()", "Scale");
        d.forward(a, scale);
        return JtUtil.fromFloatArray(a);
    }

    /**
     * Passes the stored Rows and Columns to toFloat2D with the input, then transforms the
     * resulting float[][] in place. The result is returned as a new nested Aussom value.
     */
    public AussomType forward2D(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatDST_2D d = require("forward2D");
        float[][] a = JtUtil.toFloat2D(args.get(0), this.rows, this.columns, "FloatDST_2D.forward2D()", "A");
        boolean scale = JtUtil.requireBool(args.get(1), "FloatDST_2D.forward2D()", "Scale");
        d.forward(a, scale);
        return JtUtil.fromFloat2D(a);
    }

    /**
     * No conversion back is made: the FloatLargeArray is transformed in place and the original
     * argument is returned.
     */
    public AussomType forwardLarge(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatDST_2D d = require("forwardLarge");
        FloatLargeArray a = JtUtil.requireFloatLarge(args.get(0), "FloatDST_2D.forwardLarge()", "A");
        boolean scale = JtUtil.requireBool(args.get(1), "FloatDST_2D.forwardLarge()", "Scale");
        d.forward(a, scale);
        return args.get(0);
    }

    public AussomType inverse(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatDST_2D d = require("inverse");
        float[] a = JtUtil.toFloatArray(args.get(0), "FloatDST_2D.inverse()", "A");
        boolean scale = JtUtil.requireBool(args.get(1), "FloatDST_2D.inverse()", "Scale");
        d.inverse(a, scale);
        return JtUtil.fromFloatArray(a);
    }

    /**
     * Same shape handling as forward2D, with the inverse transform.
     */
    public AussomType inverse2D(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatDST_2D d = require("inverse2D");
        float[][] a = JtUtil.toFloat2D(args.get(0), this.rows, this.columns, "FloatDST_2D.inverse2D()", "A");
        boolean scale = JtUtil.requireBool(args.get(1), "FloatDST_2D.inverse2D()", "Scale");
        d.inverse(a, scale);
        return JtUtil.fromFloat2D(a);
    }

    /**
     * The inverse counterpart of forwardLarge: the argument is changed in place and returned.
     */
    public AussomType inverseLarge(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatDST_2D d = require("inverseLarge");
        FloatLargeArray a = JtUtil.requireFloatLarge(args.get(0), "FloatDST_2D.inverseLarge()", "A");
        boolean scale = JtUtil.requireBool(args.get(1), "FloatDST_2D.inverseLarge()", "Scale");
        d.inverse(a, scale);
        return args.get(0);
    }
}

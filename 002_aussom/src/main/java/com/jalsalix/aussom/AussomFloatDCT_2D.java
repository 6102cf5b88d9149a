/*
 * Wraps a JTransforms FloatDCT_2D so Aussom scripts can run 2D discrete cosine transforms on
 * single-precision data. A script must call init first, which validates Rows and Columns, builds
 * the plan and records the shape. Every transform method then goes through require, converts its
 * arguments with JtUtil, runs the plan in place and hands a result back. Each direction offers
 * three input forms: a flat float array, a rows-by-columns nested array checked against the stored
 * shape, and a FloatLargeArray.
 */
package com.jalsalix.aussom;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomType;

import java.util.ArrayList;

import org.jtransforms.dct.FloatDCT_2D;

import pl.edu.icm.jlargearrays.FloatLargeArray;

/** Aussom bridge for org.jtransforms.dct.FloatDCT_2D. */
public class AussomFloatDCT_2D {
    /**
     * Null until init succeeds, so require can turn calls made before that into an aussomException
     * instead of a NullPointerException.
     */
    private FloatDCT_2D dct = null;
    /**
     * The stored shape is used only to check nested input in forward2D and inverse2D; the plan
     * itself is built from the long values.
     */
    private int rows = 0;
    private int columns = 0;

    public AussomFloatDCT_2D() {
    }

    /**
     * Both sizes are validated before any field changes, so a rejected call such as Rows 0 leaves
     * an earlier plan and shape intact. It returns the environment's class instance so
     * construction yields the object.
     */
    public AussomType init(Environment env, ArrayList<AussomType> args) throws aussomException {
        long r = JtUtil.requireLong(args.get(0), "FloatDCT_2D()", "Rows");
        long c = JtUtil.requireLong(args.get(1), "FloatDCT_2D()", "Columns");
        if (r <= 0 || c <= 0)
            throw new aussomException("FloatDCT_2D(): Rows and Columns must be positive.");
        this.rows = (int) r;
        this.columns = (int) c;
        this.dct = new FloatDCT_2D(r, c);
        return env.getClassInstance();
    }

    private FloatDCT_2D require(String op) throws aussomException {
        if (this.dct == null)
            throw new aussomException("FloatDCT_2D." + op + "(): instance is not initialized.");
        return this.dct;
    }

    public AussomType forward(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatDCT_2D d = require("forward");
        float[] a = JtUtil.toFloatArray(args.get(0), "FloatDCT_2D.forward()", "A");
        boolean scale = JtUtil.requireBool(args.get(1), "FloatDCT_2D.forward()", "Scale");
        // JTransforms overwrites a with its coefficients, which is why that same array is
        // converted back as the result; a is read as a flat rows*columns block.
        d.forward(a, scale);
        return JtUtil.fromFloatArray(a);
    }

    public AussomType forward2D(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatDCT_2D d = require("forward2D");
        float[][] a = JtUtil.toFloat2D(args.get(0), this.rows, this.columns, "FloatDCT_2D.forward2D()", "A");
        boolean scale = JtUtil.requireBool(args.get(1), "FloatDCT_2D.forward2D()", "Scale");
        d.forward(a, scale);
        return JtUtil.fromFloat2D(a);
    }

    public AussomType forwardLarge(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatDCT_2D d = require("forwardLarge");
        pl.edu.icm.jlargearrays.FloatLargeArray a =
            JtUtil.requireFloatLarge(args.get(0), "FloatDCT_2D.forwardLarge()", "A");
        boolean scale = JtUtil.requireBool(args.get(1), "FloatDCT_2D.forwardLarge()", "Scale");
        d.forward(a, scale);
        // Hands back the caller's own argument value rather than building a new one, unlike the
        // array forms.
        return args.get(0);
    }

    public AussomType inverse(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatDCT_2D d = require("inverse");
        float[] a = JtUtil.toFloatArray(args.get(0), "FloatDCT_2D.inverse()", "A");
        boolean scale = JtUtil.requireBool(args.get(1), "FloatDCT_2D.inverse()", "Scale");
        d.inverse(a, scale);
        return JtUtil.fromFloatArray(a);
    }

    public AussomType inverse2D(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatDCT_2D d = require("inverse2D");
        float[][] a = JtUtil.toFloat2D(args.get(0), this.rows, this.columns, "FloatDCT_2D.inverse2D()", "A");
        boolean scale = JtUtil.requireBool(args.get(1), "FloatDCT_2D.inverse2D()", "Scale");
        d.inverse(a, scale);
        return JtUtil.fromFloat2D(a);
    }

    public AussomType inverseLarge(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatDCT_2D d = require("inverseLarge");
        pl.edu.icm.jlargearrays.FloatLargeArray a =
            JtUtil.requireFloatLarge(args.get(0), "FloatDCT_2D.inverseLarge()", "A");
        boolean scale = JtUtil.requireBool(args.get(1), "FloatDCT_2D.inverseLarge()", "Scale");
        d.inverse(a, scale);
        return args.get(0);
    }
}

/*
 * Exposes a three-dimensional float discrete sine transform to Aussom scripts through one
 * JTransforms FloatDST_3D created in init. init also stores the slices, rows and columns, which
 * forward3D and inverse3D give to JtUtil when converting a nested input. Each method first passes
 * through require, so calls made before a successful init raise an aussomException. Flat and
 * nested array inputs are transformed as Java arrays and returned as new Aussom values. Large
 * inputs are changed in place and returned as the same argument.
 */
package com.jalsalix.aussom;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomType;

import java.util.ArrayList;

import org.jtransforms.dst.FloatDST_3D;

import pl.edu.icm.jlargearrays.FloatLargeArray;

/** Wraps JTransforms' {@code FloatDST_3D}. */
public class AussomFloatDST_3D {
    /**
     * Stays null until all three sizes pass the check in init.
     */
    private FloatDST_3D dst = null;
    /**
     * Int copies of the init sizes, used only by the 3D conversion calls. They stay 0 until init
     * succeeds.
     */
    private int slices = 0;
    private int rows = 0;
    private int columns = 0;

    /**
     * Refuses the call if any of Slices, Rows or Columns is zero or negative. For example, sizes
     * 2, 3, 0 are refused. The transform receives the long values, while the fields keep their int
     * casts.
     */
    public AussomType init(Environment env, ArrayList<AussomType> args) throws aussomException {
        long s = JtUtil.requireLong(args.get(0), "FloatDST_3D()", "Slices");
        long r = JtUtil.requireLong(args.get(1), "FloatDST_3D()", "Rows");
        long c = JtUtil.requireLong(args.get(2), "FloatDST_3D()", "Columns");
        if (s <= 0 || r <= 0 || c <= 0) throw new aussomException("FloatDST_3D(): Slices, Rows, and Columns must be positive.");
        this.slices = (int) s;
        this.rows = (int) r;
        this.columns = (int) c;
        this.dst = new FloatDST_3D(s, r, c);
        return env.getClassInstance();
    }

    private FloatDST_3D require(String op) throws aussomException {
        if (this.dst == null) throw new aussomException("FloatDST_3D." + op + "(): instance is not initialized.");
        return this.dst;
    }

    /**
     * A is the flat form holding Slices × Rows × Columns values. For sizes 2, 3, 4 that is 24
     * floats, transformed in place and converted back.
     */
    public AussomType forward(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatDST_3D d = require("forward");
        float[] a = JtUtil.toFloatArray(args.get(0), "FloatDST_3D.forward()", "A");
        boolean scale = JtUtil.requireBool(args.get(1), "FloatDST_3D.forward()", "Scale");
        d.forward(a, scale);
        return JtUtil.fromFloatArray(a);
    }

    /**
     * Passes the stored sizes to toFloat3D together with the input, then transforms the resulting
     * float[][][] in place. The result is returned as a new nested Aussom value.
     */
    public AussomType forward3D(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatDST_3D d = require("forward3D");
        float[][][] a = JtUtil.toFloat3D(args.get(0), this.slices, this.rows, this.columns, "FloatDST_3D.forward3D()", "A");
        boolean scale = JtUtil.requireBool(args.get(1), "FloatDST_3D.forward3D()", "Scale");
        d.forward(a, scale);
        return JtUtil.fromFloat3D(a);
    }

    /**
     * The FloatLargeArray is transformed in place and the original argument object is returned,
     * with no conversion back.
     */
    public AussomType forwardLarge(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatDST_3D d = require("forwardLarge");
        FloatLargeArray a = JtUtil.requireFloatLarge(args.get(0), "FloatDST_3D.forwardLarge()", "A");
        boolean scale = JtUtil.requireBool(args.get(1), "FloatDST_3D.forwardLarge()", "Scale");
        d.forward(a, scale);
        return args.get(0);
    }

    /**
     * Same flow as forward, with the inverse transform on the flat array.
     */
    public AussomType inverse(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatDST_3D d = require("inverse");
        float[] a = JtUtil.toFloatArray(args.get(0), "FloatDST_3D.inverse()", "A");
        boolean scale = JtUtil.requireBool(args.get(1), "FloatDST_3D.inverse()", "Scale");
        d.inverse(a, scale);
        return JtUtil.fromFloatArray(a);
    }

    /**
     * Same shape handling as forward3D, with the inverse transform.
     */
    public AussomType inverse3D(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatDST_3D d = require("inverse3D");
        float[][][] a = JtUtil.toFloat3D(args.get(0), this.slices, this.rows, this.columns, "FloatDST_3D.inverse3D()", "A");
        boolean scale = JtUtil.requireBool(args.get(1), "FloatDST_3D.inverse3D()", "Scale");
        d.inverse(a, scale);
        return JtUtil.fromFloat3D(a);
    }

    /**
     * The inverse counterpart of forwardLarge: the argument is changed in place and returned.
     */
    public AussomType inverseLarge(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatDST_3D d = require("inverseLarge");
        FloatLargeArray a = JtUtil.requireFloatLarge(args.get(0), "FloatDST_3D.inverseLarge()", "A");
        boolean scale = JtUtil.requireBool(args.get(1), "FloatDST_3D.inverseLarge()", "Scale");
        d.inverse(a, scale);
        return args.get(0);
    }
}

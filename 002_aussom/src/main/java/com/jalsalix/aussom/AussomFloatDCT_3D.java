/*
 * Exposes a JTransforms FloatDCT_3D to Aussom scripts, running 3D discrete cosine transforms on
 * float data. init must run first: it checks Slices, Rows and Columns, creates the plan and keeps
 * the shape, and require blocks every other call until then. Each forward and inverse method
 * converts its Aussom arguments through JtUtil and lets the plan transform the data in place. It
 * then returns either a freshly converted Aussom value or, for FloatLargeArray input, the original
 * argument.
 */
package com.jalsalix.aussom;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomType;

import java.util.ArrayList;

import org.jtransforms.dct.FloatDCT_3D;

import pl.edu.icm.jlargearrays.FloatLargeArray;

/** Aussom bridge for org.jtransforms.dct.FloatDCT_3D. */
public class AussomFloatDCT_3D {
    /**
     * Set only by a successful init; running init again swaps in a new plan and shape together.
     */
    private FloatDCT_3D dct = null;
    /**
     * This shape is handed to toFloat3D so that nested input is checked against the size the plan
     * was built for. For example, 2x3x4 expects 2 slices of 3 rows of 4 values.
     */
    private int slices = 0;
    private int rows = 0;
    private int columns = 0;

    public AussomFloatDCT_3D() {
    }

    public AussomType init(Environment env, ArrayList<AussomType> args) throws aussomException {
        long s = JtUtil.requireLong(args.get(0), "FloatDCT_3D()", "Slices");
        long r = JtUtil.requireLong(args.get(1), "FloatDCT_3D()", "Rows");
        long c = JtUtil.requireLong(args.get(2), "FloatDCT_3D()", "Columns");
        // All three sizes are checked before any field is assigned, so a failure leaves the object
        // exactly as it was.
        if (s <= 0 || r <= 0 || c <= 0)
            throw new aussomException("FloatDCT_3D(): Slices, Rows, and Columns must be positive.");
        this.slices = (int) s;
        this.rows = (int) r;
        this.columns = (int) c;
        this.dct = new FloatDCT_3D(s, r, c);
        return env.getClassInstance();
    }

    private FloatDCT_3D require(String op) throws aussomException {
        if (this.dct == null)
            throw new aussomException("FloatDCT_3D." + op + "(): instance is not initialized.");
        return this.dct;
    }

    public AussomType forward(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatDCT_3D d = require("forward");
        // toFloatArray is given no shape, so the caller must supply slices*rows*columns values.
        float[] a = JtUtil.toFloatArray(args.get(0), "FloatDCT_3D.forward()", "A");
        boolean scale = JtUtil.requireBool(args.get(1), "FloatDCT_3D.forward()", "Scale");
        d.forward(a, scale);
        return JtUtil.fromFloatArray(a);
    }

    public AussomType forward3D(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatDCT_3D d = require("forward3D");
        float[][][] a = JtUtil.toFloat3D(args.get(0), this.slices, this.rows, this.columns,
            "FloatDCT_3D.forward3D()", "A");
        // Scale is read after A, so a bad Scale argument still fails before the data is
        // transformed.
        boolean scale = JtUtil.requireBool(args.get(1), "FloatDCT_3D.forward3D()", "Scale");
        d.forward(a, scale);
        return JtUtil.fromFloat3D(a);
    }

    public AussomType forwardLarge(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatDCT_3D d = require("forwardLarge");
        pl.edu.icm.jlargearrays.FloatLargeArray a =
            JtUtil.requireFloatLarge(args.get(0), "FloatDCT_3D.forwardLarge()", "A");
        boolean scale = JtUtil.requireBool(args.get(1), "FloatDCT_3D.forwardLarge()", "Scale");
        d.forward(a, scale);
        // The returned value is the caller's argument itself, not a converted copy.
        return args.get(0);
    }

    public AussomType inverse(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatDCT_3D d = require("inverse");
        float[] a = JtUtil.toFloatArray(args.get(0), "FloatDCT_3D.inverse()", "A");
        boolean scale = JtUtil.requireBool(args.get(1), "FloatDCT_3D.inverse()", "Scale");
        d.inverse(a, scale);
        return JtUtil.fromFloatArray(a);
    }

    public AussomType inverse3D(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatDCT_3D d = require("inverse3D");
        float[][][] a = JtUtil.toFloat3D(args.get(0), this.slices, this.rows, this.columns,
            "FloatDCT_3D.inverse3D()", "A");
        boolean scale = JtUtil.requireBool(args.get(1), "FloatDCT_3D.inverse3D()", "Scale");
        d.inverse(a, scale);
        return JtUtil.fromFloat3D(a);
    }

    public AussomType inverseLarge(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatDCT_3D d = require("inverseLarge");
        pl.edu.icm.jlargearrays.FloatLargeArray a =
            JtUtil.requireFloatLarge(args.get(0), "FloatDCT_3D.inverseLarge()", "A");
        boolean scale = JtUtil.requireBool(args.get(1), "FloatDCT_3D.inverseLarge()", "Scale");
        d.inverse(a, scale);
        return args.get(0);
    }
}

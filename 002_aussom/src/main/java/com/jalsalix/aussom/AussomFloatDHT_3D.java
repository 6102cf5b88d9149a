/*
 * Bridges a JTransforms FloatDHT_3D into Aussom for three-dimensional discrete Hartley transforms
 * on float data. init checks Slices, Rows and Columns, creates the plan and stores the shape, and
 * require stops every transform method until that has happened. Each method converts its arguments
 * through JtUtil, runs the plan in place and returns the transformed data. The nested forms are
 * checked against the stored shape, and the FloatLargeArray forms return the original argument.
 */
package com.jalsalix.aussom;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomType;

import java.util.ArrayList;

import org.jtransforms.dht.FloatDHT_3D;

import pl.edu.icm.jlargearrays.FloatLargeArray;

/** Aussom bridge for org.jtransforms.dht.FloatDHT_3D. */
public class AussomFloatDHT_3D {
    /**
     * Null before init; a second init replaces the plan and all three stored sizes together.
     */
    private FloatDHT_3D dht = null;
    /**
     * This shape is given to toFloat3D, so a 2x4x8 plan expects 2 slices of 4 rows of 8 values in
     * forward3D and inverse3D.
     */
    private int slices = 0;
    private int rows = 0;
    private int columns = 0;

    public AussomFloatDHT_3D() {
    }

    public AussomType init(Environment env, ArrayList<AussomType> args) throws aussomException {
        long s = JtUtil.requireLong(args.get(0), "FloatDHT_3D()", "Slices");
        long r = JtUtil.requireLong(args.get(1), "FloatDHT_3D()", "Rows");
        long c = JtUtil.requireLong(args.get(2), "FloatDHT_3D()", "Columns");
        // Any non-positive size throws before the fields change, leaving an earlier plan usable.
        if (s <= 0 || r <= 0 || c <= 0)
            throw new aussomException("FloatDHT_3D(): Slices, Rows, and Columns must be positive.");
        this.slices = (int) s;
        this.rows = (int) r;
        this.columns = (int) c;
        this.dht = new FloatDHT_3D(s, r, c);
        return env.getClassInstance();
    }

    private FloatDHT_3D require(String op) throws aussomException {
        if (this.dht == null)
            throw new aussomException("FloatDHT_3D." + op + "(): instance is not initialized.");
        return this.dht;
    }

    public AussomType forward(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatDHT_3D d = require("forward");
        // toFloatArray gets no shape, so the flat array must already hold slices*rows*columns
        // values.
        float[] a = JtUtil.toFloatArray(args.get(0), "FloatDHT_3D.forward()", "A");
        d.forward(a);
        return JtUtil.fromFloatArray(a);
    }

    public AussomType forward3D(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatDHT_3D d = require("forward3D");
        float[][][] a = JtUtil.toFloat3D(args.get(0), this.slices, this.rows, this.columns,
            "FloatDHT_3D.forward3D()", "A");
        // Forward takes no Scale flag; scaling is available only on the inverse calls.
        d.forward(a);
        return JtUtil.fromFloat3D(a);
    }

    public AussomType forwardLarge(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatDHT_3D d = require("forwardLarge");
        pl.edu.icm.jlargearrays.FloatLargeArray a =
            JtUtil.requireFloatLarge(args.get(0), "FloatDHT_3D.forwardLarge()", "A");
        d.forward(a);
        return args.get(0);
    }

    public AussomType inverse(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatDHT_3D d = require("inverse");
        float[] a = JtUtil.toFloatArray(args.get(0), "FloatDHT_3D.inverse()", "A");
        boolean scale = JtUtil.requireBool(args.get(1), "FloatDHT_3D.inverse()", "Scale");
        d.inverse(a, scale);
        return JtUtil.fromFloatArray(a);
    }

    public AussomType inverse3D(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatDHT_3D d = require("inverse3D");
        float[][][] a = JtUtil.toFloat3D(args.get(0), this.slices, this.rows, this.columns,
            "FloatDHT_3D.inverse3D()", "A");
        // Scale is read after the array, so a bad flag still fails before any data is transformed.
        boolean scale = JtUtil.requireBool(args.get(1), "FloatDHT_3D.inverse3D()", "Scale");
        d.inverse(a, scale);
        return JtUtil.fromFloat3D(a);
    }

    public AussomType inverseLarge(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatDHT_3D d = require("inverseLarge");
        pl.edu.icm.jlargearrays.FloatLargeArray a =
            JtUtil.requireFloatLarge(args.get(0), "FloatDHT_3D.inverseLarge()", "A");
        boolean scale = JtUtil.requireBool(args.get(1), "FloatDHT_3D.inverseLarge()", "Scale");
        d.inverse(a, scale);
        // The caller's argument value is returned as is.
        return args.get(0);
    }
}

/*
 * Connects Aussom scripts to a JTransforms FloatDHT_2D for two-dimensional discrete Hartley
 * transforms. After init fixes Rows and Columns and builds the plan, each call passes through
 * require, converts its input with JtUtil, transforms it in place and returns it. Data may come as
 * a flat float array, a nested rows-by-columns array checked against the stored shape, or a
 * FloatLargeArray. Only the inverse calls take a Scale flag.
 */
package com.jalsalix.aussom;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomType;

import java.util.ArrayList;

import org.jtransforms.dht.FloatDHT_2D;

import pl.edu.icm.jlargearrays.FloatLargeArray;

/** Aussom bridge for org.jtransforms.dht.FloatDHT_2D. */
public class AussomFloatDHT_2D {
    /**
     * Remains null until init succeeds, so any transform call made earlier fails in require with
     * the operation named in the message.
     */
    private FloatDHT_2D dht = null;
    /**
     * Kept as int for toFloat2D's shape check; a 3-by-5 plan expects 3 rows of 5 values in
     * forward2D and inverse2D.
     */
    private int rows = 0;
    private int columns = 0;

    public AussomFloatDHT_2D() {
    }

    public AussomType init(Environment env, ArrayList<AussomType> args) throws aussomException {
        long r = JtUtil.requireLong(args.get(0), "FloatDHT_2D()", "Rows");
        long c = JtUtil.requireLong(args.get(1), "FloatDHT_2D()", "Columns");
        // Validation comes before any assignment, so a rejected init leaves the previous plan and
        // shape in place.
        if (r <= 0 || c <= 0)
            throw new aussomException("FloatDHT_2D(): Rows and Columns must be positive.");
        this.rows = (int) r;
        this.columns = (int) c;
        this.dht = new FloatDHT_2D(r, c);
        return env.getClassInstance();
    }

    private FloatDHT_2D require(String op) throws aussomException {
        if (this.dht == null)
            throw new aussomException("FloatDHT_2D." + op + "(): instance is not initialized.");
        return this.dht;
    }

    public AussomType forward(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatDHT_2D d = require("forward");
        float[] a = JtUtil.toFloatArray(args.get(0), "FloatDHT_2D.forward()", "A");
        d.forward(a);
        return JtUtil.fromFloatArray(a);
    }

    public AussomType forward2D(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatDHT_2D d = require("forward2D");
        float[][] a = JtUtil.toFloat2D(args.get(0), this.rows, this.columns,
            "FloatDHT_2D.forward2D()", "A");
        // The library transforms the nested array in place, and that same array is converted back
        // for the caller.
        d.forward(a);
        return JtUtil.fromFloat2D(a);
    }

    public AussomType forwardLarge(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatDHT_2D d = require("forwardLarge");
        pl.edu.icm.jlargearrays.FloatLargeArray a =
            JtUtil.requireFloatLarge(args.get(0), "FloatDHT_2D.forwardLarge()", "A");
        d.forward(a);
        // Returns the caller's argument rather than a new value.
        return args.get(0);
    }

    public AussomType inverse(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatDHT_2D d = require("inverse");
        float[] a = JtUtil.toFloatArray(args.get(0), "FloatDHT_2D.inverse()", "A");
        boolean scale = JtUtil.requireBool(args.get(1), "FloatDHT_2D.inverse()", "Scale");
        d.inverse(a, scale);
        return JtUtil.fromFloatArray(a);
    }

    public AussomType inverse2D(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatDHT_2D d = require("inverse2D");
        float[][] a = JtUtil.toFloat2D(args.get(0), this.rows, this.columns,
            "FloatDHT_2D.inverse2D()", "A");
        boolean scale = JtUtil.requireBool(args.get(1), "FloatDHT_2D.inverse2D()", "Scale");
        d.inverse(a, scale);
        return JtUtil.fromFloat2D(a);
    }

    public AussomType inverseLarge(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatDHT_2D d = require("inverseLarge");
        pl.edu.icm.jlargearrays.FloatLargeArray a =
            JtUtil.requireFloatLarge(args.get(0), "FloatDHT_2D.inverseLarge()", "A");
        boolean scale = JtUtil.requireBool(args.get(1), "FloatDHT_2D.inverseLarge()", "Scale");
        d.inverse(a, scale);
        return args.get(0);
    }
}

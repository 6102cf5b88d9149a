/*
 * Gives Aussom scripts a JTransforms FloatDHT_1D for one-dimensional discrete Hartley transforms
 * of length N. init builds the plan and must precede every other call, which require enforces.
 * Each method reads a float array or FloatLargeArray, and optionally a start offset and a Scale
 * flag, then transforms the data in place and returns the result. The forward methods take no
 * Scale, matching the library's forward calls.
 */
package com.jalsalix.aussom;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomType;

import java.util.ArrayList;

import org.jtransforms.dht.FloatDHT_1D;

import pl.edu.icm.jlargearrays.FloatLargeArray;

/** Aussom bridge for org.jtransforms.dht.FloatDHT_1D. */
public class AussomFloatDHT_1D {
    /**
     * Null until init. No length is stored beside it, so nothing here compares the input length
     * with N.
     */
    private FloatDHT_1D dht = null;

    public AussomFloatDHT_1D() {
    }

    /**
     * N is checked before the plan is created, so an N of 0 or less throws and keeps any earlier
     * plan.
     */
    public AussomType init(Environment env, ArrayList<AussomType> args) throws aussomException {
        long n = JtUtil.requireLong(args.get(0), "FloatDHT_1D()", "N");
        if (n <= 0)
            throw new aussomException("FloatDHT_1D(): N must be positive.");
        this.dht = new FloatDHT_1D(n);
        return env.getClassInstance();
    }

    private FloatDHT_1D require(String op) throws aussomException {
        if (this.dht == null)
            throw new aussomException("FloatDHT_1D." + op + "(): instance is not initialized.");
        return this.dht;
    }

    public AussomType forward(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatDHT_1D d = require("forward");
        float[] a = JtUtil.toFloatArray(args.get(0), "FloatDHT_1D.forward()", "A");
        d.forward(a);
        return JtUtil.fromFloatArray(a);
    }

    public AussomType forwardOffset(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatDHT_1D d = require("forwardOffset");
        float[] a = JtUtil.toFloatArray(args.get(0), "FloatDHT_1D.forwardOffset()", "A");
        // Offa is the index where the N transformed values start. With N 4 and a 6-element array,
        // Offa 2 transforms a[2] to a[5] and leaves a[0] and a[1] as they were, though they are
        // still returned in the result.
        int offa = JtUtil.requireInt(args.get(1), "FloatDHT_1D.forwardOffset()", "Offa");
        d.forward(a, offa);
        return JtUtil.fromFloatArray(a);
    }

    public AussomType forwardLarge(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatDHT_1D d = require("forwardLarge");
        pl.edu.icm.jlargearrays.FloatLargeArray a =
            JtUtil.requireFloatLarge(args.get(0), "FloatDHT_1D.forwardLarge()", "A");
        d.forward(a);
        return args.get(0);
    }

    public AussomType forwardLargeOffset(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatDHT_1D d = require("forwardLargeOffset");
        pl.edu.icm.jlargearrays.FloatLargeArray a =
            JtUtil.requireFloatLarge(args.get(0), "FloatDHT_1D.forwardLargeOffset()", "A");
        // Read as a long because FloatLargeArray indices can exceed the int range used by the
        // plain-array form.
        long offa = JtUtil.requireLong(args.get(1), "FloatDHT_1D.forwardLargeOffset()", "Offa");
        d.forward(a, offa);
        return args.get(0);
    }

    public AussomType inverse(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatDHT_1D d = require("inverse");
        float[] a = JtUtil.toFloatArray(args.get(0), "FloatDHT_1D.inverse()", "A");
        // Scale is passed straight to the library's inverse, which takes the flag only in this
        // direction.
        boolean scale = JtUtil.requireBool(args.get(1), "FloatDHT_1D.inverse()", "Scale");
        d.inverse(a, scale);
        return JtUtil.fromFloatArray(a);
    }

    public AussomType inverseOffset(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatDHT_1D d = require("inverseOffset");
        float[] a = JtUtil.toFloatArray(args.get(0), "FloatDHT_1D.inverseOffset()", "A");
        int offa = JtUtil.requireInt(args.get(1), "FloatDHT_1D.inverseOffset()", "Offa");
        boolean scale = JtUtil.requireBool(args.get(2), "FloatDHT_1D.inverseOffset()", "Scale");
        // The argument order here is array, offset, then Scale, matching the three-argument
        // library call.
        d.inverse(a, offa, scale);
        return JtUtil.fromFloatArray(a);
    }

    public AussomType inverseLarge(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatDHT_1D d = require("inverseLarge");
        pl.edu.icm.jlargearrays.FloatLargeArray a =
            JtUtil.requireFloatLarge(args.get(0), "FloatDHT_1D.inverseLarge()", "A");
        boolean scale = JtUtil.requireBool(args.get(1), "FloatDHT_1D.inverseLarge()", "Scale");
        d.inverse(a, scale);
        return args.get(0);
    }

    public AussomType inverseLargeOffset(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatDHT_1D d = require("inverseLargeOffset");
        pl.edu.icm.jlargearrays.FloatLargeArray a =
            JtUtil.requireFloatLarge(args.get(0), "FloatDHT_1D.inverseLargeOffset()", "A");
        long offa = JtUtil.requireLong(args.get(1), "FloatDHT_1D.inverseLargeOffset()", "Offa");
        boolean scale = JtUtil.requireBool(args.get(2), "FloatDHT_1D.inverseLargeOffset()", "Scale");
        d.inverse(a, offa, scale);
        // Returns the caller's own argument value, as the other FloatLargeArray variants do.
        return args.get(0);
    }
}

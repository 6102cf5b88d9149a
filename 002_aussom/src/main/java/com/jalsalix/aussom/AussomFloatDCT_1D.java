/*
 * Exposes a JTransforms one-dimensional float DCT to Aussom scripts. init fixes the transform size
 * N and must come first, because every other method calls require. Each method converts its first
 * argument either into a float array, whose result is converted back into a new Aussom value, or
 * into a large float array, which is transformed in place and returned as the same argument
 * object. The offset variants start the transform at a given index instead of 0. Every method also
 * takes a Scale flag that it passes to the library.
 */
package com.jalsalix.aussom;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomType;

import java.util.ArrayList;

import org.jtransforms.dct.FloatDCT_1D;

import pl.edu.icm.jlargearrays.FloatLargeArray;

/**
 * Aussom wrapper around JTransforms' {@link FloatDCT_1D}.
 * <p>
 * 1D Discrete Cosine Transform. Operates on float data.
 */
public class AussomFloatDCT_1D {
    /**
     * Null until init succeeds. require treats null as not initialized.
     */
    private FloatDCT_1D dct = null;

    public AussomType init(Environment env, ArrayList<AussomType> args) throws aussomException {
        long n = JtUtil.requireLong(args.get(0), "FloatDCT_1D()", "N");
        // Rejects zero and negative sizes before building the library object, leaving any earlier
        // transform in place.
        if (n <= 0L) {
            throw new aussomException("FloatDCT_1D(): N must be positive.");
        }
        this.dct = new FloatDCT_1D(n);
        return env.getClassInstance();
    }

    /**
     * Shared guard that returns the transform or throws with the calling operation's name.
     */
    private FloatDCT_1D require(String op) throws aussomException {
        if (this.dct == null) {
            throw new aussomException("FloatDCT_1D." + op + "(): instance is not initialized.");
        }
        return this.dct;
    }

    public AussomType forward(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatDCT_1D d = require("forward");
        // Script numbers are converted into a float array, so values carry float precision from
        // here on.
        float[] a = JtUtil.toFloatArray(args.get(0), "FloatDCT_1D.forward()", "A");
        boolean scale = JtUtil.requireBool(args.get(1), "FloatDCT_1D.forward()", "Scale");
        d.forward(a, scale);
        return JtUtil.fromFloatArray(a);
    }

    public AussomType forwardOffset(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatDCT_1D d = require("forwardOffset");
        float[] a = JtUtil.toFloatArray(args.get(0), "FloatDCT_1D.forwardOffset()", "A");
        // The offset is an int here because plain Java arrays are int-indexed. The large variants
        // read a long offset instead.
        int offa = JtUtil.requireInt(args.get(1), "FloatDCT_1D.forwardOffset()", "Offa");
        boolean scale = JtUtil.requireBool(args.get(2), "FloatDCT_1D.forwardOffset()", "Scale");
        // The transform works on the elements starting at index Offa instead of 0.
        d.forward(a, offa, scale);
        return JtUtil.fromFloatArray(a);
    }

    public AussomType forwardLarge(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatDCT_1D d = require("forwardLarge");
        FloatLargeArray a = JtUtil.requireFloatLarge(args.get(0), "FloatDCT_1D.forwardLarge()", "A");
        boolean scale = JtUtil.requireBool(args.get(1), "FloatDCT_1D.forwardLarge()", "Scale");
        d.forward(a, scale);
        // The large array was changed in place, so the same argument object is returned.
        return args.get(0);
    }

    public AussomType forwardLargeOffset(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatDCT_1D d = require("forwardLargeOffset");
        FloatLargeArray a = JtUtil.requireFloatLarge(args.get(0), "FloatDCT_1D.forwardLargeOffset()", "A");
        // A long offset lets the start lie beyond the int range in large arrays.
        long offa = JtUtil.requireLong(args.get(1), "FloatDCT_1D.forwardLargeOffset()", "Offa");
        boolean scale = JtUtil.requireBool(args.get(2), "FloatDCT_1D.forwardLargeOffset()", "Scale");
        d.forward(a, offa, scale);
        return args.get(0);
    }

    public AussomType inverse(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatDCT_1D d = require("inverse");
        float[] a = JtUtil.toFloatArray(args.get(0), "FloatDCT_1D.inverse()", "A");
        boolean scale = JtUtil.requireBool(args.get(1), "FloatDCT_1D.inverse()", "Scale");
        d.inverse(a, scale);
        return JtUtil.fromFloatArray(a);
    }

    public AussomType inverseOffset(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatDCT_1D d = require("inverseOffset");
        float[] a = JtUtil.toFloatArray(args.get(0), "FloatDCT_1D.inverseOffset()", "A");
        int offa = JtUtil.requireInt(args.get(1), "FloatDCT_1D.inverseOffset()", "Offa");
        boolean scale = JtUtil.requireBool(args.get(2), "FloatDCT_1D.inverseOffset()", "Scale");
        // Mirrors forwardOffset, running the inverse from index Offa.
        d.inverse(a, offa, scale);
        return JtUtil.fromFloatArray(a);
    }

    public AussomType inverseLarge(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatDCT_1D d = require("inverseLarge");
        FloatLargeArray a = JtUtil.requireFloatLarge(args.get(0), "FloatDCT_1D.inverseLarge()", "A");
        boolean scale = JtUtil.requireBool(args.get(1), "FloatDCT_1D.inverseLarge()", "Scale");
        d.inverse(a, scale);
        return args.get(0);
    }

    public AussomType inverseLargeOffset(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatDCT_1D d = require("inverseLargeOffset");
        FloatLargeArray a = JtUtil.requireFloatLarge(args.get(0), "FloatDCT_1D.inverseLargeOffset()", "A");
        long offa = JtUtil.requireLong(args.get(1), "FloatDCT_1D.inverseLargeOffset()", "Offa");
        boolean scale = JtUtil.requireBool(args.get(2), "FloatDCT_1D.inverseLargeOffset()", "Scale");
        d.inverse(a, offa, scale);
        // Returns the caller's object, whose array now holds the inverse result.
        return args.get(0);
    }
}

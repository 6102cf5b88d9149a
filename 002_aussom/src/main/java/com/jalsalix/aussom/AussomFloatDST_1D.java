/*
 * Exposes a one-dimensional float discrete sine transform to Aussom scripts through a single
 * JTransforms FloatDST_1D that is sized once in init. init must run first, because every other
 * method goes through require, which throws an aussomException while the transform is still null.
 * The plain-array methods turn the script argument into a float[], transform that array in place
 * and return a new Aussom value built from it. The Large methods instead transform a
 * FloatLargeArray and return the same argument object they received. The Offset variants start the
 * transform at a given index instead of zero.
 */
package com.jalsalix.aussom;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomType;

import java.util.ArrayList;

import org.jtransforms.dst.FloatDST_1D;

import pl.edu.icm.jlargearrays.FloatLargeArray;

/** Wraps JTransforms' {@code FloatDST_1D}. */
public class AussomFloatDST_1D {
    /**
     * Stays null until init passes its size check, so any call made before a successful init fails
     * in require with a readable message.
     */
    private FloatDST_1D dst = null;

    /**
     * Reads N as a long and passes it to the long-sized JTransforms constructor. Any N of zero or
     * below is refused before anything is built. On success it returns the script-side instance of
     * this class.
     */
    public AussomType init(Environment env, ArrayList<AussomType> args) throws aussomException {
        long n = JtUtil.requireLong(args.get(0), "FloatDST_1D()", "N");
        if (n <= 0L) throw new aussomException("FloatDST_1D(): N must be positive.");
        this.dst = new FloatDST_1D(n);
        return env.getClassInstance();
    }

    /**
     * op only names the calling method in the error text. For example, require("forward") produces
     * "FloatDST_1D.forward(): instance is not initialized."
     */
    private FloatDST_1D require(String op) throws aussomException {
        if (this.dst == null) throw new aussomException("FloatDST_1D." + op + "(): instance is not initialized.");
        return this.dst;
    }

    /**
     * JTransforms changes the float[] in place, and the changed array is then converted back, so
     * the caller receives the transformed values as a new Aussom value. Scale is passed through
     * unchanged.
     */
    public AussomType forward(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatDST_1D d = require("forward");
        float[] a = JtUtil.toFloatArray(args.get(0), "FloatDST_1D.forward()", "A");
        boolean scale = JtUtil.requireBool(args.get(1), "FloatDST_1D.forward()", "Scale");
        d.forward(a, scale);
        return JtUtil.fromFloatArray(a);
    }

    /**
     * With N = 8 and Offa = 2, the transform covers A[2] through A[9], so A needs at least Offa +
     * N elements. Elements before Offa are returned as they came in.
     */
    public AussomType forwardOffset(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatDST_1D d = require("forwardOffset");
        float[] a = JtUtil.toFloatArray(args.get(0), "FloatDST_1D.forwardOffset()", "A");
        int offa = JtUtil.requireInt(args.get(1), "FloatDST_1D.forwardOffset()", "Offa");
        boolean scale = JtUtil.requireBool(args.get(2), "FloatDST_1D.forwardOffset()", "Scale");
        d.forward(a, offa, scale);
        return JtUtil.fromFloatArray(a);
    }

    /**
     * The extracted FloatLargeArray is transformed in place with no conversion back, and the
     * original argument is returned.
     */
    public AussomType forwardLarge(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatDST_1D d = require("forwardLarge");
        FloatLargeArray a = JtUtil.requireFloatLarge(args.get(0), "FloatDST_1D.forwardLarge()", "A");
        boolean scale = JtUtil.requireBool(args.get(1), "FloatDST_1D.forwardLarge()", "Scale");
        d.forward(a, scale);
        return args.get(0);
    }

    public AussomType forwardLargeOffset(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatDST_1D d = require("forwardLargeOffset");
        FloatLargeArray a = JtUtil.requireFloatLarge(args.get(0), "FloatDST_1D.forwardLargeOffset()", "A");
        // The offset is read as a long here, unlike the int in forwardOffset, which matches the
        // long indexing of FloatLargeArray.
        long offa = JtUtil.requireLong(args.get(1), "FloatDST_1D.forwardLargeOffset()", "Offa");
        boolean scale = JtUtil.requireBool(args.get(2), "FloatDST_1D.forwardLargeOffset()", "Scale");
        d.forward(a, offa, scale);
        return args.get(0);
    }

    /**
     * Same flow as forward, with the inverse transform in place of the forward one.
     */
    public AussomType inverse(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatDST_1D d = require("inverse");
        float[] a = JtUtil.toFloatArray(args.get(0), "FloatDST_1D.inverse()", "A");
        boolean scale = JtUtil.requireBool(args.get(1), "FloatDST_1D.inverse()", "Scale");
        d.inverse(a, scale);
        return JtUtil.fromFloatArray(a);
    }

    /**
     * Same offset rule as forwardOffset: the inverse covers the N elements from index Offa onward.
     */
    public AussomType inverseOffset(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatDST_1D d = require("inverseOffset");
        float[] a = JtUtil.toFloatArray(args.get(0), "FloatDST_1D.inverseOffset()", "A");
        int offa = JtUtil.requireInt(args.get(1), "FloatDST_1D.inverseOffset()", "Offa");
        boolean scale = JtUtil.requireBool(args.get(2), "FloatDST_1D.inverseOffset()", "Scale");
        d.inverse(a, offa, scale);
        return JtUtil.fromFloatArray(a);
    }

    public AussomType inverseLarge(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatDST_1D d = require("inverseLarge");
        FloatLargeArray a = JtUtil.requireFloatLarge(args.get(0), "FloatDST_1D.inverseLarge()", "A");
        boolean scale = JtUtil.requireBool(args.get(1), "FloatDST_1D.inverseLarge()", "Scale");
        d.inverse(a, scale);
        return args.get(0);
    }

    /**
     * The long offset counterpart of inverseLarge; the argument is changed in place and returned.
     */
    public AussomType inverseLargeOffset(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatDST_1D d = require("inverseLargeOffset");
        FloatLargeArray a = JtUtil.requireFloatLarge(args.get(0), "FloatDST_1D.inverseLargeOffset()", "A");
        long offa = JtUtil.requireLong(args.get(1), "FloatDST_1D.inverseLargeOffset()", "Offa");
        boolean scale = JtUtil.requireBool(args.get(2), "FloatDST_1D.inverseLargeOffset()", "Scale");
        d.inverse(a, offa, scale);
        return args.get(0);
    }
}

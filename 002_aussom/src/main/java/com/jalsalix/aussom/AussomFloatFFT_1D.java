/*
 * Exposes a one-dimensional, single-precision JTransforms FFT plan to Aussom scripts. init reads a
 * length N, rejects values that are not positive, and builds the plan. Each public transform
 * method first calls require, which throws a script exception until init has succeeded. It then
 * unpacks its script arguments through JtUtil and runs the matching JTransforms call, which
 * transforms the data in place. The plain variants convert the script value to a float[] and
 * return a new script value built from the transformed array. The Large variants work on a
 * FloatLargeArray and return the very argument they were given, Offset variants start the data at
 * a given index, and inverse methods take a Scale flag.
 */
package com.jalsalix.aussom;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomType;

import java.util.ArrayList;

import org.jtransforms.fft.FloatFFT_1D;

import pl.edu.icm.jlargearrays.FloatLargeArray;

/**
 * One instance wraps one plan whose length N is fixed by init, so every array passed later must
 * follow JTransforms' layout for that N: 2N floats for complex data, N for packed real data, and
 * 2N for the Full real variants.
 */
public class AussomFloatFFT_1D {
    /**
     * Stays null until init succeeds; every transform goes through require, which checks it.
     */
    private FloatFFT_1D fft = null;

    /**
     * Argument 0 is N; JtUtil.requireLong raises the script error if it is not a usable integer.
     */
    public AussomType init(Environment env, ArrayList<AussomType> args) throws aussomException {
        long n = JtUtil.requireLong(args.get(0), "FloatFFT_1D()", "N");
        // Rejecting zero and negative lengths here means the JTransforms constructor is never
        // handed an impossible size.
        if (n <= 0)
            throw new aussomException("FloatFFT_1D(): N must be positive.");

        // A later init call replaces this plan, so the same script object can be re-sized to a new
        // N.
        fft = new FloatFFT_1D(n);
        // Returns the environment's class instance so the script receives the constructed object.
        return env.getClassInstance();
    }

    /**
     * Shared guard for all transform methods; op is only used in the message, e.g.
     * "FloatFFT_1D.realInverse(): instance is not initialized."
     */
    private FloatFFT_1D require(String op) throws aussomException {
        if (fft == null)
            throw new aussomException("FloatFFT_1D." + op + "(): instance is not initialized.");
        return fft;
    }

//region Complex Forward
    public AussomType complexForward(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatFFT_1D f = require("complexForward");
        // The transform runs on this converted float[], not on the script value itself.
        float[] a = JtUtil.toFloatArray(args.get(0), "FloatFFT_1D.complexForward()", "A");
        // Data is interleaved, with element 2k the real part and 2k+1 the imaginary part of sample
        // k, so N = 4 needs 8 floats.
        f.complexForward(a);
        // The result reaches the script as a new value built from the transformed array.
        return JtUtil.fromFloatArray(a);
    }

    public AussomType complexForwardOffset(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatFFT_1D f = require("complexForwardOffset");
        float[] a = JtUtil.toFloatArray(args.get(0), "FloatFFT_1D.complexForwardOffset()", "A");
        int offa = JtUtil.requireInt(args.get(1), "FloatFFT_1D.complexForwardOffset()", "Offa");
        // offa moves where the data starts: with N = 4 and offa = 3, elements 3 through 10 are
        // read and overwritten.
        f.complexForward(a, offa);
        return JtUtil.fromFloatArray(a);
    }

    public AussomType complexForwardLarge(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatFFT_1D f = require("complexForwardLarge");
        FloatLargeArray a = JtUtil.requireFloatLarge(args.get(0), "FloatFFT_1D.complexForwardLarge()", "A");
        // Large arrays are transformed in place through JTransforms' FloatLargeArray overload.
        f.complexForward(a);
        // Unlike the float[] forms, no new script value is built; the same argument object is
        // handed back.
        return args.get(0);
    }

    public AussomType complexForwardLargeOffset(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatFFT_1D f = require("complexForwardLargeOffset");
        FloatLargeArray a = JtUtil.requireFloatLarge(args.get(0), "FloatFFT_1D.complexForwardLargeOffset()", "A");
        // The offset is a long here because FloatLargeArray indexes with long positions.
        long offa = JtUtil.requireLong(args.get(1), "FloatFFT_1D.complexForwardLargeOffset()", "Offa");
        f.complexForward(a, offa);
        return args.get(0);
    }
//endregion

//region Complex Inverse
    public AussomType complexInverse(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatFFT_1D f = require("complexInverse");
        float[] a = JtUtil.toFloatArray(args.get(0), "FloatFFT_1D.complexInverse()", "A");
        // With Scale true, JTransforms divides the inverse result by N, so a forward transform
        // followed by a scaled inverse returns the original samples.
        boolean scale = JtUtil.requireBool(args.get(1), "FloatFFT_1D.complexInverse()", "Scale");
        f.complexInverse(a, scale);
        return JtUtil.fromFloatArray(a);
    }

    public AussomType complexInverseOffset(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatFFT_1D f = require("complexInverseOffset");
        float[] a = JtUtil.toFloatArray(args.get(0), "FloatFFT_1D.complexInverseOffset()", "A");
        int offa = JtUtil.requireInt(args.get(1), "FloatFFT_1D.complexInverseOffset()", "Offa");
        boolean scale = JtUtil.requireBool(args.get(2), "FloatFFT_1D.complexInverseOffset()", "Scale");
        f.complexInverse(a, offa, scale);
        return JtUtil.fromFloatArray(a);
    }

    public AussomType complexInverseLarge(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatFFT_1D f = require("complexInverseLarge");
        FloatLargeArray a = JtUtil.requireFloatLarge(args.get(0), "FloatFFT_1D.complexInverseLarge()", "A");
        boolean scale = JtUtil.requireBool(args.get(1), "FloatFFT_1D.complexInverseLarge()", "Scale");
        f.complexInverse(a, scale);
        return args.get(0);
    }

    public AussomType complexInverseLargeOffset(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatFFT_1D f = require("complexInverseLargeOffset");
        FloatLargeArray a = JtUtil.requireFloatLarge(args.get(0), "FloatFFT_1D.complexInverseLargeOffset()", "A");
        long offa = JtUtil.requireLong(args.get(1), "FloatFFT_1D.complexInverseLargeOffset()", "Offa");
        boolean scale = JtUtil.requireBool(args.get(2), "FloatFFT_1D.complexInverseLargeOffset()", "Scale");
        f.complexInverse(a, offa, scale);
        return args.get(0);
    }
//endregion

//region Real Forward
    public AussomType realForward(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatFFT_1D f = require("realForward");
        float[] a = JtUtil.toFloatArray(args.get(0), "FloatFFT_1D.realForward()", "A");
        // Output is packed into the same N floats; for even N, a[0] holds the zero-frequency real
        // part and a[1] the real part at N/2, followed by interleaved pairs.
        f.realForward(a);
        return JtUtil.fromFloatArray(a);
    }

    public AussomType realForwardOffset(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatFFT_1D f = require("realForwardOffset");
        float[] a = JtUtil.toFloatArray(args.get(0), "FloatFFT_1D.realForwardOffset()", "A");
        int offa = JtUtil.requireInt(args.get(1), "FloatFFT_1D.realForwardOffset()", "Offa");
        // Same packed layout, but it starts at offa, so the array needs at least offa + N
        // elements.
        f.realForward(a, offa);
        return JtUtil.fromFloatArray(a);
    }

    public AussomType realForwardLarge(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatFFT_1D f = require("realForwardLarge");
        FloatLargeArray a = JtUtil.requireFloatLarge(args.get(0), "FloatFFT_1D.realForwardLarge()", "A");
        f.realForward(a);
        return args.get(0);
    }

    public AussomType realForwardLargeOffset(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatFFT_1D f = require("realForwardLargeOffset");
        FloatLargeArray a = JtUtil.requireFloatLarge(args.get(0), "FloatFFT_1D.realForwardLargeOffset()", "A");
        long offa = JtUtil.requireLong(args.get(1), "FloatFFT_1D.realForwardLargeOffset()", "Offa");
        f.realForward(a, offa);
        return args.get(0);
    }
//endregion

//region Real Forward Full
    public AussomType realForwardFull(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatFFT_1D f = require("realForwardFull");
        float[] a = JtUtil.toFloatArray(args.get(0), "FloatFFT_1D.realForwardFull()", "A");
        // The N real inputs sit in the first N slots of a 2N-element array, and the call fills all
        // 2N with the full interleaved complex spectrum; N = 4 needs 8 floats.
        f.realForwardFull(a);
        return JtUtil.fromFloatArray(a);
    }

    public AussomType realForwardFullOffset(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatFFT_1D f = require("realForwardFullOffset");
        float[] a = JtUtil.toFloatArray(args.get(0), "FloatFFT_1D.realForwardFullOffset()", "A");
        int offa = JtUtil.requireInt(args.get(1), "FloatFFT_1D.realForwardFullOffset()", "Offa");
        f.realForwardFull(a, offa);
        return JtUtil.fromFloatArray(a);
    }

    public AussomType realForwardFullLarge(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatFFT_1D f = require("realForwardFullLarge");
        FloatLargeArray a = JtUtil.requireFloatLarge(args.get(0), "FloatFFT_1D.realForwardFullLarge()", "A");
        f.realForwardFull(a);
        return args.get(0);
    }

    public AussomType realForwardFullLargeOffset(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatFFT_1D f = require("realForwardFullLargeOffset");
        FloatLargeArray a = JtUtil.requireFloatLarge(args.get(0), "FloatFFT_1D.realForwardFullLargeOffset()", "A");
        long offa = JtUtil.requireLong(args.get(1), "FloatFFT_1D.realForwardFullLargeOffset()", "Offa");
        f.realForwardFull(a, offa);
        return args.get(0);
    }
//endregion

//region Real Inverse
    public AussomType realInverse(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatFFT_1D f = require("realInverse");
        float[] a = JtUtil.toFloatArray(args.get(0), "FloatFFT_1D.realInverse()", "A");
        boolean scale = JtUtil.requireBool(args.get(1), "FloatFFT_1D.realInverse()", "Scale");
        // The input must be in the packed layout that realForward produces; the N real samples
        // come back in place.
        f.realInverse(a, scale);
        return JtUtil.fromFloatArray(a);
    }

    public AussomType realInverseOffset(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatFFT_1D f = require("realInverseOffset");
        float[] a = JtUtil.toFloatArray(args.get(0), "FloatFFT_1D.realInverseOffset()", "A");
        int offa = JtUtil.requireInt(args.get(1), "FloatFFT_1D.realInverseOffset()", "Offa");
        boolean scale = JtUtil.requireBool(args.get(2), "FloatFFT_1D.realInverseOffset()", "Scale");
        f.realInverse(a, offa, scale);
        return JtUtil.fromFloatArray(a);
    }

    public AussomType realInverseLarge(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatFFT_1D f = require("realInverseLarge");
        FloatLargeArray a = JtUtil.requireFloatLarge(args.get(0), "FloatFFT_1D.realInverseLarge()", "A");
        boolean scale = JtUtil.requireBool(args.get(1), "FloatFFT_1D.realInverseLarge()", "Scale");
        f.realInverse(a, scale);
        return args.get(0);
    }

    public AussomType realInverseLargeOffset(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatFFT_1D f = require("realInverseLargeOffset");
        FloatLargeArray a = JtUtil.requireFloatLarge(args.get(0), "FloatFFT_1D.realInverseLargeOffset()", "A");
        long offa = JtUtil.requireLong(args.get(1), "FloatFFT_1D.realInverseLargeOffset()", "Offa");
        boolean scale = JtUtil.requireBool(args.get(2), "FloatFFT_1D.realInverseLargeOffset()", "Scale");
        f.realInverse(a, offa, scale);
        return args.get(0);
    }
//endregion

//region Real Inverse Full
    public AussomType realInverseFull(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatFFT_1D f = require("realInverseFull");
        float[] a = JtUtil.toFloatArray(args.get(0), "FloatFFT_1D.realInverseFull()", "A");
        boolean scale = JtUtil.requireBool(args.get(1), "FloatFFT_1D.realInverseFull()", "Scale");
        // Takes N real values in a 2N-element array and writes the full complex inverse,
        // interleaved, over all 2N slots.
        f.realInverseFull(a, scale);
        return JtUtil.fromFloatArray(a);
    }

    public AussomType realInverseFullOffset(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatFFT_1D f = require("realInverseFullOffset");
        float[] a = JtUtil.toFloatArray(args.get(0), "FloatFFT_1D.realInverseFullOffset()", "A");
        int offa = JtUtil.requireInt(args.get(1), "FloatFFT_1D.realInverseFullOffset()", "Offa");
        boolean scale = JtUtil.requireBool(args.get(2), "FloatFFT_1D.realInverseFullOffset()", "Scale");
        f.realInverseFull(a, offa, scale);
        return JtUtil.fromFloatArray(a);
    }

    public AussomType realInverseFullLarge(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatFFT_1D f = require("realInverseFullLarge");
        FloatLargeArray a = JtUtil.requireFloatLarge(args.get(0), "FloatFFT_1D.realInverseFullLarge()", "A");
        boolean scale = JtUtil.requireBool(args.get(1), "FloatFFT_1D.realInverseFullLarge()", "Scale");
        f.realInverseFull(a, scale);
        return args.get(0);
    }

    public AussomType realInverseFullLargeOffset(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatFFT_1D f = require("realInverseFullLargeOffset");
        FloatLargeArray a = JtUtil.requireFloatLarge(args.get(0), "FloatFFT_1D.realInverseFullLargeOffset()", "A");
        long offa = JtUtil.requireLong(args.get(1), "FloatFFT_1D.realInverseFullLargeOffset()", "Offa");
        boolean scale = JtUtil.requireBool(args.get(2), "FloatFFT_1D.realInverseFullLargeOffset()", "Scale");
        f.realInverseFull(a, offa, scale);
        return args.get(0);
    }
//endregion
}

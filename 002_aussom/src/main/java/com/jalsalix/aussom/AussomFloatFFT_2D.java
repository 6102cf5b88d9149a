/*
 * Exposes a two-dimensional, single-precision JTransforms FFT plan to Aussom scripts. init fixes
 * Rows and Columns, keeps them as ints for shape checks, and builds the plan. Each transform
 * method calls require first and then runs an in-place JTransforms call. Every operation comes in
 * three input forms: a flat float[] in row-major order, a float[][] whose expected shape is
 * derived from the stored rows and columns, and a FloatLargeArray that is returned as the same
 * argument.
 */
package com.jalsalix.aussom;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomType;

import java.util.ArrayList;

import org.jtransforms.fft.FloatFFT_2D;

import pl.edu.icm.jlargearrays.FloatLargeArray;

/**
 * The stored sizes must match the plan, so rows and columns change only together with fft inside
 * init.
 */
public class AussomFloatFFT_2D {
    private FloatFFT_2D fft = null;
    /**
     * Used only to build the expected shape passed to JtUtil.toFloat2D by the 2D variants.
     */
    private int rows = 0;
    private int columns = 0;

    public AussomType init(Environment env, ArrayList<AussomType> args) throws aussomException {
        long r = JtUtil.requireLong(args.get(0), "FloatFFT_2D()", "Rows");
        long c = JtUtil.requireLong(args.get(1), "FloatFFT_2D()", "Columns");
        // Either dimension at zero or below is rejected before any field is changed.
        if (r <= 0 || c <= 0)
            throw new aussomException("FloatFFT_2D(): Rows and Columns must be positive.");

        rows = (int) r;
        columns = (int) c;
        // The plan is built from the long values, while the int copies above serve the shape
        // checks.
        fft = new FloatFFT_2D(r, c);
        return env.getClassInstance();
    }

    /**
     * The guard works the same way as in the one-dimensional wrapper: op only names the method in
     * the error message.
     */
    private FloatFFT_2D require(String op) throws aussomException {
        if (fft == null)
            throw new aussomException("FloatFFT_2D." + op + "(): instance is not initialized.");
        return fft;
    }

//region Complex Forward
    public AussomType complexForward(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatFFT_2D f = require("complexForward");
        float[] a = JtUtil.toFloatArray(args.get(0), "FloatFFT_2D.complexForward()", "A");
        // A flat complex array holds rows × 2·columns floats row by row, with real and imaginary
        // parts interleaved along each row.
        f.complexForward(a);
        return JtUtil.fromFloatArray(a);
    }

    public AussomType complexForward2D(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatFFT_2D f = require("complexForward2D");
        // Complex rows are twice as wide as Columns because of the interleaving; with rows = 3 and
        // columns = 4, the expected shape is 3 × 8.
        float[][] a = JtUtil.toFloat2D(args.get(0), rows, columns * 2, "FloatFFT_2D.complexForward2D()", "A");
        f.complexForward(a);
        // The transformed 2D array is converted back into a new script value.
        return JtUtil.fromFloat2D(a);
    }

    public AussomType complexForwardLarge(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatFFT_2D f = require("complexForwardLarge");
        FloatLargeArray a = JtUtil.requireFloatLarge(args.get(0), "FloatFFT_2D.complexForwardLarge()", "A");
        f.complexForward(a);
        return args.get(0);
    }
//endregion

//region Complex Inverse
    public AussomType complexInverse(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatFFT_2D f = require("complexInverse");
        float[] a = JtUtil.toFloatArray(args.get(0), "FloatFFT_2D.complexInverse()", "A");
        boolean scale = JtUtil.requireBool(args.get(1), "FloatFFT_2D.complexInverse()", "Scale");
        // Scale true makes JTransforms divide the result by rows × columns.
        f.complexInverse(a, scale);
        return JtUtil.fromFloatArray(a);
    }

    public AussomType complexInverse2D(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatFFT_2D f = require("complexInverse2D");
        float[][] a = JtUtil.toFloat2D(args.get(0), rows, columns * 2, "FloatFFT_2D.complexInverse2D()", "A");
        boolean scale = JtUtil.requireBool(args.get(1), "FloatFFT_2D.complexInverse2D()", "Scale");
        f.complexInverse(a, scale);
        return JtUtil.fromFloat2D(a);
    }

    public AussomType complexInverseLarge(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatFFT_2D f = require("complexInverseLarge");
        FloatLargeArray a = JtUtil.requireFloatLarge(args.get(0), "FloatFFT_2D.complexInverseLarge()", "A");
        boolean scale = JtUtil.requireBool(args.get(1), "FloatFFT_2D.complexInverseLarge()", "Scale");
        f.complexInverse(a, scale);
        return args.get(0);
    }
//endregion

//region Real Forward
    public AussomType realForward(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatFFT_2D f = require("realForward");
        float[] a = JtUtil.toFloatArray(args.get(0), "FloatFFT_2D.realForward()", "A");
        // Real input of rows × columns floats is replaced in place by JTransforms' packed spectrum
        // layout.
        f.realForward(a);
        return JtUtil.fromFloatArray(a);
    }

    public AussomType realForward2D(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatFFT_2D f = require("realForward2D");
        // Real data needs no interleaving, so the expected shape is just rows × columns.
        float[][] a = JtUtil.toFloat2D(args.get(0), rows, columns, "FloatFFT_2D.realForward2D()", "A");
        f.realForward(a);
        return JtUtil.fromFloat2D(a);
    }

    public AussomType realForwardLarge(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatFFT_2D f = require("realForwardLarge");
        FloatLargeArray a = JtUtil.requireFloatLarge(args.get(0), "FloatFFT_2D.realForwardLarge()", "A");
        f.realForward(a);
        return args.get(0);
    }
//endregion

//region Real Forward Full
    public AussomType realForwardFull(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatFFT_2D f = require("realForwardFull");
        float[] a = JtUtil.toFloatArray(args.get(0), "FloatFFT_2D.realForwardFull()", "A");
        f.realForwardFull(a);
        return JtUtil.fromFloatArray(a);
    }

    public AussomType realForwardFull2D(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatFFT_2D f = require("realForwardFull2D");
        // The full spectrum is complex, so each row must already be 2·columns wide, with the real
        // input in the first half of each row.
        float[][] a = JtUtil.toFloat2D(args.get(0), rows, columns * 2, "FloatFFT_2D.realForwardFull2D()", "A");
        f.realForwardFull(a);
        return JtUtil.fromFloat2D(a);
    }

    public AussomType realForwardFullLarge(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatFFT_2D f = require("realForwardFullLarge");
        FloatLargeArray a = JtUtil.requireFloatLarge(args.get(0), "FloatFFT_2D.realForwardFullLarge()", "A");
        f.realForwardFull(a);
        return args.get(0);
    }
//endregion

//region Real Inverse
    public AussomType realInverse(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatFFT_2D f = require("realInverse");
        float[] a = JtUtil.toFloatArray(args.get(0), "FloatFFT_2D.realInverse()", "A");
        boolean scale = JtUtil.requireBool(args.get(1), "FloatFFT_2D.realInverse()", "Scale");
        f.realInverse(a, scale);
        return JtUtil.fromFloatArray(a);
    }

    public AussomType realInverse2D(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatFFT_2D f = require("realInverse2D");
        // The shape is rows × columns because this call expects the packed layout that
        // realForward2D produces.
        float[][] a = JtUtil.toFloat2D(args.get(0), rows, columns, "FloatFFT_2D.realInverse2D()", "A");
        boolean scale = JtUtil.requireBool(args.get(1), "FloatFFT_2D.realInverse2D()", "Scale");
        f.realInverse(a, scale);
        return JtUtil.fromFloat2D(a);
    }

    public AussomType realInverseLarge(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatFFT_2D f = require("realInverseLarge");
        FloatLargeArray a = JtUtil.requireFloatLarge(args.get(0), "FloatFFT_2D.realInverseLarge()", "A");
        boolean scale = JtUtil.requireBool(args.get(1), "FloatFFT_2D.realInverseLarge()", "Scale");
        f.realInverse(a, scale);
        return args.get(0);
    }
//endregion

//region Real Inverse Full
    public AussomType realInverseFull(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatFFT_2D f = require("realInverseFull");
        float[] a = JtUtil.toFloatArray(args.get(0), "FloatFFT_2D.realInverseFull()", "A");
        boolean scale = JtUtil.requireBool(args.get(1), "FloatFFT_2D.realInverseFull()", "Scale");
        f.realInverseFull(a, scale);
        return JtUtil.fromFloatArray(a);
    }

    public AussomType realInverseFull2D(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatFFT_2D f = require("realInverseFull2D");
        // As with realForwardFull2D, rows are 2·columns wide so they can hold the complex output.
        float[][] a = JtUtil.toFloat2D(args.get(0), rows, columns * 2, "FloatFFT_2D.realInverseFull2D()", "A");
        boolean scale = JtUtil.requireBool(args.get(1), "FloatFFT_2D.realInverseFull2D()", "Scale");
        f.realInverseFull(a, scale);
        return JtUtil.fromFloat2D(a);
    }

    public AussomType realInverseFullLarge(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatFFT_2D f = require("realInverseFullLarge");
        FloatLargeArray a = JtUtil.requireFloatLarge(args.get(0), "FloatFFT_2D.realInverseFullLarge()", "A");
        boolean scale = JtUtil.requireBool(args.get(1), "FloatFFT_2D.realInverseFullLarge()", "Scale");
        // The transform happens on the large array, and the original argument is returned
        // unchanged as an object.
        f.realInverseFull(a, scale);
        return args.get(0);
    }
//endregion
}

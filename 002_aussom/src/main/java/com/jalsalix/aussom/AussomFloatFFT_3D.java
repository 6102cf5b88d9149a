/*
 * Exposes a JTransforms single-precision three-dimensional FFT to Aussom scripts, with one
 * transform plan built by init and reused by every later call. Each transform comes in three
 * forms: a flat list converted to float[], a nested list converted to float[][][] using the stored
 * dimensions as its expected shape, and a FloatLargeArray handed straight to the library. Every
 * transform method first calls require, so init must run before any of them. The list forms then
 * convert their arguments, run the transform and convert the result back into a new Aussom value.
 */
package com.jalsalix.aussom;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomType;

import java.util.ArrayList;

import org.jtransforms.fft.FloatFFT_3D;

import pl.edu.icm.jlargearrays.FloatLargeArray;

/**
 * Wrapper around JTransforms' single-precision 3D FFT.
 * Use as:
 *   fft := @FloatFFT_3D(Slices, Rows, Columns);
 *   fft.complexForward3D(DataArray);
 *   fft.complexInverse3D(DataArray, Scale);
 *   fft.realForward3D(DataArray);
 *   fft.realInverse3D(DataArray, Scale);
 *
 * 3D methods take a list nested as (Slices, Rows, Columns), or (Slices, Rows, 2*Columns)
 * for the complex and full real variants.
 * The Large variants take a @FloatLargeArray and transform it in place.
 */
public class AussomFloatFFT_3D {

    /**
     * Null until init succeeds; require turns any transform call made before then into an
     * aussomException.
     */
    private FloatFFT_3D fft = null;
    /**
     * Dimensions saved by init as ints; the nested-list methods pass them to JtUtil.toFloat3D as
     * the expected slice, row and column counts.
     */
    private int slices = 0;
    private int rows = 0;
    private int columns = 0;

    //init(Slices, Rows, Columns)
    public AussomType init(Environment env, ArrayList<AussomType> args) throws aussomException {
        // Arguments are read in the order Slices, Rows, Columns; the method name string only
        // labels error messages.
        long s = JtUtil.requireLong(args.get(0), "FloatFFT_3D()", "Slices");
        long r = JtUtil.requireLong(args.get(1), "FloatFFT_3D()", "Rows");
        long c = JtUtil.requireLong(args.get(2), "FloatFFT_3D()", "Columns");
        // Zero or negative sizes are rejected before any plan is built, so fft stays null and
        // every transform call on this instance fails in require.
        if (s <= 0 || r <= 0 || c <= 0) {
            throw new aussomException("FloatFFT_3D(): Slices, Rows, and Columns must be positive.");
        }
        this.slices = (int) s;
        this.rows = (int) r;
        this.columns = (int) c;
        // The plan takes the long values directly, while the int copies above serve only as shape
        // arguments for nested-list conversion.
        this.fft = new FloatFFT_3D(s, r, c);
        return env.getClassInstance();
    }

    /**
     * Shared guard for every transform: it returns the plan or throws with the calling method's
     * name. It runs before argument conversion, so an uninitialized instance is reported ahead of
     * bad arguments.
     */
    private FloatFFT_3D require(String method) throws aussomException {
        if (this.fft == null) {
            throw new aussomException("FloatFFT_3D." + method + "(): instance is not initialized.");
        }
        return this.fft;
    }

    //complexForward(A) -- min length 2*Slices*Rows*Columns
    public AussomType complexForward(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatFFT_3D f = require("complexForward");
        // The flat list holds interleaved real and imaginary parts and needs at least
        // 2*Slices*Rows*Columns entries, for example 48 floats for a 2 x 3 x 4 plan.
        float[] data = JtUtil.toFloatArray(args.get(0), "FloatFFT_3D.complexForward()", "A");
        f.complexForward(data);
        return JtUtil.fromFloatArray(data);
    }

    //complexForward3D(A) -- (S, R, 2*C)
    public AussomType complexForward3D(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatFFT_3D f = require("complexForward3D");
        // The innermost length is columns * 2 because each complex value takes a real slot and an
        // imaginary slot; a 2 x 3 x 4 plan expects a list shaped 2 x 3 x 8.
        float[][][] data = JtUtil.toFloat3D(args.get(0), slices, rows, columns * 2, "FloatFFT_3D.complexForward3D()", "A");
        f.complexForward(data);
        return JtUtil.fromFloat3D(data);
    }

    //complexForwardLarge(A)
    public AussomType complexForwardLarge(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatFFT_3D f = require("complexForwardLarge");
        FloatLargeArray data = JtUtil.requireFloatLarge(args.get(0), "FloatFFT_3D.complexForwardLarge()", "A");
        // JTransforms overwrites the buffer in place, so no conversion back is needed.
        f.complexForward(data);
        // Returns the caller's own argument object rather than a new value; the results are read
        // through that same FloatLargeArray.
        return args.get(0);
    }

    //complexInverse(A, Scale)
    public AussomType complexInverse(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatFFT_3D f = require("complexInverse");
        float[] data = JtUtil.toFloatArray(args.get(0), "FloatFFT_3D.complexInverse()", "A");
        // When Scale is true, JTransforms divides the result by Slices*Rows*Columns, so an inverse
        // after a forward transform restores the original values. When Scale is false, the output
        // is left that many times larger.
        boolean scale = JtUtil.requireBool(args.get(1), "FloatFFT_3D.complexInverse()", "Scale");
        f.complexInverse(data, scale);
        return JtUtil.fromFloatArray(data);
    }

    //complexInverse3D(A, Scale) -- (S, R, 2*C)
    public AussomType complexInverse3D(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatFFT_3D f = require("complexInverse3D");
        float[][][] data = JtUtil.toFloat3D(args.get(0), slices, rows, columns * 2, "FloatFFT_3D.complexInverse3D()", "A");
        boolean scale = JtUtil.requireBool(args.get(1), "FloatFFT_3D.complexInverse3D()", "Scale");
        f.complexInverse(data, scale);
        return JtUtil.fromFloat3D(data);
    }

    //complexInverseLarge(A, Scale)
    public AussomType complexInverseLarge(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatFFT_3D f = require("complexInverseLarge");
        FloatLargeArray data = JtUtil.requireFloatLarge(args.get(0), "FloatFFT_3D.complexInverseLarge()", "A");
        boolean scale = JtUtil.requireBool(args.get(1), "FloatFFT_3D.complexInverseLarge()", "Scale");
        f.complexInverse(data, scale);
        return args.get(0);
    }

    //realForward(A) -- packed real->complex output
    public AussomType realForward(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatFFT_3D f = require("realForward");
        // The real forward transform writes the spectrum back into the same array in JTransforms'
        // packed layout, so the returned list has as many entries as the input.
        float[] data = JtUtil.toFloatArray(args.get(0), "FloatFFT_3D.realForward()", "A");
        f.realForward(data);
        return JtUtil.fromFloatArray(data);
    }

    //realForward3D(A) -- (S, R, C) in-place packed
    public AussomType realForward3D(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatFFT_3D f = require("realForward3D");
        // Real input uses the plain Columns width, unlike the complex and full variants, which
        // need 2*Columns.
        float[][][] data = JtUtil.toFloat3D(args.get(0), slices, rows, columns, "FloatFFT_3D.realForward3D()", "A");
        f.realForward(data);
        return JtUtil.fromFloat3D(data);
    }

    //realForwardLarge(A)
    public AussomType realForwardLarge(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatFFT_3D f = require("realForwardLarge");
        FloatLargeArray data = JtUtil.requireFloatLarge(args.get(0), "FloatFFT_3D.realForwardLarge()", "A");
        f.realForward(data);
        return args.get(0);
    }

    //realForwardFull(A) -- full complex Slices*Rows*Columns output
    public AussomType realForwardFull(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatFFT_3D f = require("realForwardFull");
        float[] data = JtUtil.toFloatArray(args.get(0), "FloatFFT_3D.realForwardFull()", "A");
        // The full variant writes the whole complex spectrum, so the array must be
        // 2*Slices*Rows*Columns long with the real input in its first Slices*Rows*Columns entries;
        // for 2 x 3 x 4 that is 48 slots holding 24 inputs.
        f.realForwardFull(data);
        return JtUtil.fromFloatArray(data);
    }

    //realForwardFull3D(A) -- (S, R, 2*C)
    public AussomType realForwardFull3D(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatFFT_3D f = require("realForwardFull3D");
        // Uses the 2*Columns inner width because the full transform's output is interleaved
        // complex values across every row.
        float[][][] data = JtUtil.toFloat3D(args.get(0), slices, rows, columns * 2, "FloatFFT_3D.realForwardFull3D()", "A");
        f.realForwardFull(data);
        return JtUtil.fromFloat3D(data);
    }

    //realForwardFullLarge(A)
    public AussomType realForwardFullLarge(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatFFT_3D f = require("realForwardFullLarge");
        FloatLargeArray data = JtUtil.requireFloatLarge(args.get(0), "FloatFFT_3D.realForwardFullLarge()", "A");
        // Works in place on the large buffer, which must likewise hold twice Slices*Rows*Columns
        // floats.
        f.realForwardFull(data);
        return args.get(0);
    }

    //realInverse(A, Scale)
    public AussomType realInverse(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatFFT_3D f = require("realInverse");
        float[] data = JtUtil.toFloatArray(args.get(0), "FloatFFT_3D.realInverse()", "A");
        boolean scale = JtUtil.requireBool(args.get(1), "FloatFFT_3D.realInverse()", "Scale");
        // Expects input in the packed layout produced by realForward; Scale works as in
        // complexInverse.
        f.realInverse(data, scale);
        return JtUtil.fromFloatArray(data);
    }

    //realInverse3D(A, Scale) -- (S, R, C)
    public AussomType realInverse3D(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatFFT_3D f = require("realInverse3D");
        float[][][] data = JtUtil.toFloat3D(args.get(0), slices, rows, columns, "FloatFFT_3D.realInverse3D()", "A");
        boolean scale = JtUtil.requireBool(args.get(1), "FloatFFT_3D.realInverse3D()", "Scale");
        // Uses the same (Slices, Rows, Columns) shape as realForward3D, so the packed output of
        // that call can be passed back unchanged.
        f.realInverse(data, scale);
        return JtUtil.fromFloat3D(data);
    }

    //realInverseLarge(A, Scale)
    public AussomType realInverseLarge(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatFFT_3D f = require("realInverseLarge");
        FloatLargeArray data = JtUtil.requireFloatLarge(args.get(0), "FloatFFT_3D.realInverseLarge()", "A");
        boolean scale = JtUtil.requireBool(args.get(1), "FloatFFT_3D.realInverseLarge()", "Scale");
        f.realInverse(data, scale);
        return args.get(0);
    }

    //realInverseFull(A, Scale)
    public AussomType realInverseFull(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatFFT_3D f = require("realInverseFull");
        float[] data = JtUtil.toFloatArray(args.get(0), "FloatFFT_3D.realInverseFull()", "A");
        boolean scale = JtUtil.requireBool(args.get(1), "FloatFFT_3D.realInverseFull()", "Scale");
        // Inverse of the full variant: it takes a complete interleaved spectrum of
        // 2*Slices*Rows*Columns floats.
        f.realInverseFull(data, scale);
        return JtUtil.fromFloatArray(data);
    }

    //realInverseFull3D(A, Scale) -- (S, R, 2*C)
    public AussomType realInverseFull3D(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatFFT_3D f = require("realInverseFull3D");
        float[][][] data = JtUtil.toFloat3D(args.get(0), slices, rows, columns * 2, "FloatFFT_3D.realInverseFull3D()", "A");
        boolean scale = JtUtil.requireBool(args.get(1), "FloatFFT_3D.realInverseFull3D()", "Scale");
        f.realInverseFull(data, scale);
        return JtUtil.fromFloat3D(data);
    }

    //realInverseFullLarge(A, Scale)
    public AussomType realInverseFullLarge(Environment env, ArrayList<AussomType> args) throws aussomException {
        FloatFFT_3D f = require("realInverseFullLarge");
        FloatLargeArray data = JtUtil.requireFloatLarge(args.get(0), "FloatFFT_3D.realInverseFullLarge()", "A");
        boolean scale = JtUtil.requireBool(args.get(1), "FloatFFT_3D.realInverseFullLarge()", "Scale");
        // As with the other Large variants, the buffer is overwritten and the same argument object
        // is returned.
        f.realInverseFull(data, scale);
        return args.get(0);
    }
}

/*
 * Exposes a JTransforms three-dimensional double FFT to Aussom scripts. init must run first: it
 * fixes the slices, rows and columns and builds the transform, and every other method checks for
 * that through require. Each transform method converts its first argument into a flat array, a
 * nested array or a large array and runs the library transform on it in place. Flat and nested
 * inputs are converted back into a new Aussom value. Large-array variants return the very argument
 * object they were given.
 */
package com.jalsalix.aussom;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomType;

import java.util.ArrayList;

import org.jtransforms.fft.DoubleFFT_3D;

import pl.edu.icm.jlargearrays.DoubleLargeArray;

/**
 * Aussom wrapper around JTransforms' {@link DoubleFFT_3D}.
 * <p>
 * 3D FFT for real and complex data of dimension <code>slices x rows x columns</code>.
 */
public class AussomDoubleFFT_3D {
    /**
     * Stays null until init succeeds. require uses null to mean the instance is not initialized.
     */
    private DoubleFFT_3D fft = null;
    /**
     * These three sizes are copied from init. They are used only to give the expected shape of the
     * nested 3D arrays; the library itself gets the long values.
     */
    private int slices = 0;
    private int rows = 0;
    private int columns = 0;

    public AussomType init(Environment env, ArrayList<AussomType> args) throws aussomException {
        long s = JtUtil.requireLong(args.get(0), "DoubleFFT_3D()", "Slices");
        long r = JtUtil.requireLong(args.get(1), "DoubleFFT_3D()", "Rows");
        long c = JtUtil.requireLong(args.get(2), "DoubleFFT_3D()", "Columns");
        // Sizes are checked before the library object is built. A zero or negative size throws
        // here and leaves any earlier transform and sizes untouched.
        if (s <= 0L || r <= 0L || c <= 0L) {
            throw new aussomException("DoubleFFT_3D(): Slices, Rows, and Columns must be positive.");
        }
        this.slices = (int) s;
        this.rows = (int) r;
        this.columns = (int) c;
        // The long values are passed as read, not the int copies stored above.
        this.fft = new DoubleFFT_3D(s, r, c);
        // Returns the script object, so the constructor call yields the new instance.
        return env.getClassInstance();
    }

    /**
     * Guard shared by every transform method. It returns the transform or throws a message naming
     * the calling operation.
     */
    private DoubleFFT_3D require(String op) throws aussomException {
        if (this.fft == null) {
            throw new aussomException("DoubleFFT_3D." + op + "(): instance is not initialized.");
        }
        return this.fft;
    }

    public AussomType complexForward(Environment env, ArrayList<AussomType> args) throws aussomException {
        DoubleFFT_3D f = require("complexForward");
        // The flat form holds interleaved real and imaginary parts, as the library's complex
        // transforms expect.
        double[] a = JtUtil.toDoubleArray(args.get(0), "DoubleFFT_3D.complexForward()", "A");
        f.complexForward(a);
        return JtUtil.fromDoubleArray(a);
    }

    public AussomType complexForward3D(Environment env, ArrayList<AussomType> args) throws aussomException {
        DoubleFFT_3D f = require("complexForward3D");
        // The innermost dimension is doubled because each complex value takes two doubles. For 2
        // slices, 3 rows and 4 columns the expected shape is 2 x 3 x 8.
        double[][][] a = JtUtil.toDouble3D(args.get(0), this.slices, this.rows, this.columns * 2,
                "DoubleFFT_3D.complexForward3D()", "A");
        f.complexForward(a);
        return JtUtil.fromDouble3D(a);
    }

    public AussomType complexForwardLarge(Environment env, ArrayList<AussomType> args) throws aussomException {
        DoubleFFT_3D f = require("complexForwardLarge");
        // The large array is transformed in place. Nothing is converted back.
        DoubleLargeArray a = JtUtil.requireDoubleLarge(args.get(0), "DoubleFFT_3D.complexForwardLarge()", "A");
        f.complexForward(a);
        // Returns the caller's own object rather than a new value.
        return args.get(0);
    }

    public AussomType complexInverse(Environment env, ArrayList<AussomType> args) throws aussomException {
        DoubleFFT_3D f = require("complexInverse");
        double[] a = JtUtil.toDoubleArray(args.get(0), "DoubleFFT_3D.complexInverse()", "A");
        // The Scale flag is read only after A has been converted, so a bad A is reported first.
        boolean scale = JtUtil.requireBool(args.get(1), "DoubleFFT_3D.complexInverse()", "Scale");
        f.complexInverse(a, scale);
        return JtUtil.fromDoubleArray(a);
    }

    public AussomType complexInverse3D(Environment env, ArrayList<AussomType> args) throws aussomException {
        DoubleFFT_3D f = require("complexInverse3D");
        double[][][] a = JtUtil.toDouble3D(args.get(0), this.slices, this.rows, this.columns * 2,
                "DoubleFFT_3D.complexInverse3D()", "A");
        boolean scale = JtUtil.requireBool(args.get(1), "DoubleFFT_3D.complexInverse3D()", "Scale");
        f.complexInverse(a, scale);
        return JtUtil.fromDouble3D(a);
    }

    public AussomType complexInverseLarge(Environment env, ArrayList<AussomType> args) throws aussomException {
        DoubleFFT_3D f = require("complexInverseLarge");
        DoubleLargeArray a = JtUtil.requireDoubleLarge(args.get(0), "DoubleFFT_3D.complexInverseLarge()", "A");
        boolean scale = JtUtil.requireBool(args.get(1), "DoubleFFT_3D.complexInverseLarge()", "Scale");
        f.complexInverse(a, scale);
        return args.get(0);
    }

    public AussomType realForward(Environment env, ArrayList<AussomType> args) throws aussomException {
        DoubleFFT_3D f = require("realForward");
        double[] a = JtUtil.toDoubleArray(args.get(0), "DoubleFFT_3D.realForward()", "A");
        f.realForward(a);
        return JtUtil.fromDoubleArray(a);
    }

    public AussomType realForward3D(Environment env, ArrayList<AussomType> args) throws aussomException {
        DoubleFFT_3D f = require("realForward3D");
        // Real data needs only columns values per row here, unlike the complex and full variants,
        // which use twice that. For 2 x 3 x 4 the shape is 2 x 3 x 4.
        double[][][] a = JtUtil.toDouble3D(args.get(0), this.slices, this.rows, this.columns,
                "DoubleFFT_3D.realForward3D()", "A");
        f.realForward(a);
        return JtUtil.fromDouble3D(a);
    }

    public AussomType realForwardLarge(Environment env, ArrayList<AussomType> args) throws aussomException {
        DoubleFFT_3D f = require("realForwardLarge");
        DoubleLargeArray a = JtUtil.requireDoubleLarge(args.get(0), "DoubleFFT_3D.realForwardLarge()", "A");
        f.realForward(a);
        return args.get(0);
    }

    public AussomType realForwardFull(Environment env, ArrayList<AussomType> args) throws aussomException {
        DoubleFFT_3D f = require("realForwardFull");
        double[] a = JtUtil.toDoubleArray(args.get(0), "DoubleFFT_3D.realForwardFull()", "A");
        // The full form writes the complete complex spectrum. The flat array must therefore have
        // room for two doubles per input value.
        f.realForwardFull(a);
        return JtUtil.fromDoubleArray(a);
    }

    public AussomType realForwardFull3D(Environment env, ArrayList<AussomType> args) throws aussomException {
        DoubleFFT_3D f = require("realForwardFull3D");
        // Sized columns * 2 to hold the full complex output. For 2 x 3 x 4 the expected shape is 2
        // x 3 x 8.
        double[][][] a = JtUtil.toDouble3D(args.get(0), this.slices, this.rows, this.columns * 2,
                "DoubleFFT_3D.realForwardFull3D()", "A");
        f.realForwardFull(a);
        return JtUtil.fromDouble3D(a);
    }

    public AussomType realForwardFullLarge(Environment env, ArrayList<AussomType> args) throws aussomException {
        DoubleFFT_3D f = require("realForwardFullLarge");
        DoubleLargeArray a = JtUtil.requireDoubleLarge(args.get(0), "DoubleFFT_3D.realForwardFullLarge()", "A");
        f.realForwardFull(a);
        return args.get(0);
    }

    public AussomType realInverse(Environment env, ArrayList<AussomType> args) throws aussomException {
        DoubleFFT_3D f = require("realInverse");
        double[] a = JtUtil.toDoubleArray(args.get(0), "DoubleFFT_3D.realInverse()", "A");
        boolean scale = JtUtil.requireBool(args.get(1), "DoubleFFT_3D.realInverse()", "Scale");
        f.realInverse(a, scale);
        return JtUtil.fromDoubleArray(a);
    }

    public AussomType realInverse3D(Environment env, ArrayList<AussomType> args) throws aussomException {
        DoubleFFT_3D f = require("realInverse3D");
        // The packed inverse uses the same real-sized shape as realForward3D, so the two pair up.
        double[][][] a = JtUtil.toDouble3D(args.get(0), this.slices, this.rows, this.columns,
                "DoubleFFT_3D.realInverse3D()", "A");
        boolean scale = JtUtil.requireBool(args.get(1), "DoubleFFT_3D.realInverse3D()", "Scale");
        f.realInverse(a, scale);
        return JtUtil.fromDouble3D(a);
    }

    public AussomType realInverseLarge(Environment env, ArrayList<AussomType> args) throws aussomException {
        DoubleFFT_3D f = require("realInverseLarge");
        DoubleLargeArray a = JtUtil.requireDoubleLarge(args.get(0), "DoubleFFT_3D.realInverseLarge()", "A");
        boolean scale = JtUtil.requireBool(args.get(1), "DoubleFFT_3D.realInverseLarge()", "Scale");
        f.realInverse(a, scale);
        return args.get(0);
    }

    public AussomType realInverseFull(Environment env, ArrayList<AussomType> args) throws aussomException {
        DoubleFFT_3D f = require("realInverseFull");
        double[] a = JtUtil.toDoubleArray(args.get(0), "DoubleFFT_3D.realInverseFull()", "A");
        boolean scale = JtUtil.requireBool(args.get(1), "DoubleFFT_3D.realInverseFull()", "Scale");
        f.realInverseFull(a, scale);
        return JtUtil.fromDoubleArray(a);
    }

    public AussomType realInverseFull3D(Environment env, ArrayList<AussomType> args) throws aussomException {
        DoubleFFT_3D f = require("realInverseFull3D");
        // Shaped like realForwardFull3D's output, with the innermost length twice the column
        // count.
        double[][][] a = JtUtil.toDouble3D(args.get(0), this.slices, this.rows, this.columns * 2,
                "DoubleFFT_3D.realInverseFull3D()", "A");
        boolean scale = JtUtil.requireBool(args.get(1), "DoubleFFT_3D.realInverseFull3D()", "Scale");
        f.realInverseFull(a, scale);
        return JtUtil.fromDouble3D(a);
    }

    public AussomType realInverseFullLarge(Environment env, ArrayList<AussomType> args) throws aussomException {
        DoubleFFT_3D f = require("realInverseFullLarge");
        DoubleLargeArray a = JtUtil.requireDoubleLarge(args.get(0), "DoubleFFT_3D.realInverseFullLarge()", "A");
        boolean scale = JtUtil.requireBool(args.get(1), "DoubleFFT_3D.realInverseFullLarge()", "Scale");
        f.realInverseFull(a, scale);
        // Like the other large variants, the in-place result is seen through the same object
        // passed in.
        return args.get(0);
    }
}

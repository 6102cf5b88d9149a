/*
 * Bridges script calls to the static helpers of JTransforms' IOUtils. Each public callback takes
 * the interpreter Environment and a positional argument list, converts every argument to the Java
 * type the chosen overload needs, makes one IOUtils call and turns the result back into an Aussom
 * value. Conversion goes through JtUtil or through the private require2D/require3D and unwrap
 * helpers at the end, which reject bad nesting, ragged rows or the wrong wrapper object with an
 * aussomException naming the operation and the argument. The show callbacks run inside
 * captureShow, which swaps the process-wide System.out under one static lock and returns whatever
 * was printed. The fillMatrix callbacks allocate a fresh array of the requested shape and let
 * IOUtils populate it, while the writeToFile callbacks hand a path to IOUtils and return
 * AussomNull; no instance state is kept.
 */
package com.jalsalix.aussom;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomDouble;
import com.aussom.types.AussomList;
import com.aussom.types.AussomNull;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.jtransforms.utils.IOUtils;

import pl.edu.icm.jlargearrays.DoubleLargeArray;
import pl.edu.icm.jlargearrays.FloatLargeArray;

/**
 * Aussom proxy callbacks for `IOUtils`.
 *
 * <p>Array arguments and results are exchanged as AussomList values, or as
 * wrapped large arrays for the large-array variants.
 */
public class AussomIOUtils {

    // Guards swap of System.out for show_* capture so concurrent calls don't interleave.
    private static final Object SHOW_LOCK = new Object();

    // =========================================================================
    // computeRMSE overloads
    // =========================================================================

    public AussomType computeRmseDouble(Environment env, ArrayList<AussomType> args) throws aussomException {
        // Arguments are read by position, so args must hold at least two entries; the operation
        // label and argument name travel with each value into the converter.
        double a = JtUtil.requireDouble(args.get(0), "IOUtils.computeRmseDouble()", "A");
        double b = JtUtil.requireDouble(args.get(1), "IOUtils.computeRmseDouble()", "B");
        // The scalar result is wrapped as an AussomDouble; no NaN or range check is done on the
        // way back.
        return new AussomDouble(IOUtils.computeRMSE(a, b));
    }

    public AussomType computeRmseFloat(Environment env, ArrayList<AussomType> args) throws aussomException {
        // Both values are read as doubles and then narrowed, so precision beyond float is lost
        // before the float overload is chosen; e.g. 0.1 becomes the nearest float, about
        // 0.100000001.
        float a = (float) JtUtil.requireDouble(args.get(0), "IOUtils.computeRmseFloat()", "A");
        float b = (float) JtUtil.requireDouble(args.get(1), "IOUtils.computeRmseFloat()", "B");
        return new AussomDouble(IOUtils.computeRMSE(a, b));
    }

    public AussomType computeRmseListD(Environment env, ArrayList<AussomType> args) throws aussomException {
        // The two lists are converted separately and nothing here compares their lengths, so any
        // length agreement is left to IOUtils.computeRMSE.
        double[] a = JtUtil.toDoubleArray(args.get(0), "IOUtils.computeRmseListD()", "A");
        double[] b = JtUtil.toDoubleArray(args.get(1), "IOUtils.computeRmseListD()", "B");
        return new AussomDouble(IOUtils.computeRMSE(a, b));
    }

    public AussomType computeRmseListF(Environment env, ArrayList<AussomType> args) throws aussomException {
        // Same path as the double list variant, but the float[] arrays select the float overload;
        // the result still reaches the script as an AussomDouble.
        float[] a = JtUtil.toFloatArray(args.get(0), "IOUtils.computeRmseListF()", "A");
        float[] b = JtUtil.toFloatArray(args.get(1), "IOUtils.computeRmseListF()", "B");
        return new AussomDouble(IOUtils.computeRMSE(a, b));
    }

    public AussomType computeRmseLargeD(Environment env, ArrayList<AussomType> args) throws aussomException {
        // Each operand must be a script object wrapping an initialized AussomDoubleLargeArray;
        // unwrapDoubleLarge throws otherwise, and the array it returns goes straight to
        // computeRMSE.
        DoubleLargeArray a = unwrapDoubleLarge(args.get(0), "IOUtils.computeRmseLargeD()", "A");
        DoubleLargeArray b = unwrapDoubleLarge(args.get(1), "IOUtils.computeRmseLargeD()", "B");
        return new AussomDouble(IOUtils.computeRMSE(a, b));
    }

    public AussomType computeRmseLargeF(Environment env, ArrayList<AussomType> args) throws aussomException {
        // unwrapFloatLarge checks for AussomFloatLargeArray specifically, so a double large-array
        // wrapper passed here is rejected rather than converted.
        FloatLargeArray a = unwrapFloatLarge(args.get(0), "IOUtils.computeRmseLargeF()", "A");
        FloatLargeArray b = unwrapFloatLarge(args.get(1), "IOUtils.computeRmseLargeF()", "B");
        return new AussomDouble(IOUtils.computeRMSE(a, b));
    }

    public AussomType computeRmse2DListD(Environment env, ArrayList<AussomType> args) throws aussomException {
        // Each operand must be a rectangular nested list. A and B are validated independently, so
        // this method does not require them to share a shape.
        double[][] a = require2DDouble(args.get(0), "IOUtils.computeRmse2DListD()", "A");
        double[][] b = require2DDouble(args.get(1), "IOUtils.computeRmse2DListD()", "B");
        return new AussomDouble(IOUtils.computeRMSE(a, b));
    }

    public AussomType computeRmse2DListF(Environment env, ArrayList<AussomType> args) throws aussomException {
        // require2DFloat validates the input as doubles first and then narrows each element, so
        // its error messages are the same as on the double path.
        float[][] a = require2DFloat(args.get(0), "IOUtils.computeRmse2DListF()", "A");
        float[][] b = require2DFloat(args.get(1), "IOUtils.computeRmse2DListF()", "B");
        return new AussomDouble(IOUtils.computeRMSE(a, b));
    }

    public AussomType computeRmse3DListD(Environment env, ArrayList<AussomType> args) throws aussomException {
        // An empty outer list passes validation as a 0-by-0-by-0 array rather than raising an
        // error.
        double[][][] a = require3DDouble(args.get(0), "IOUtils.computeRmse3DListD()", "A");
        double[][][] b = require3DDouble(args.get(1), "IOUtils.computeRmse3DListD()", "B");
        return new AussomDouble(IOUtils.computeRMSE(a, b));
    }

    public AussomType computeRmse3DListF(Environment env, ArrayList<AussomType> args) throws aussomException {
        // The float 3D path delegates to require3DDouble, so shape errors read the same as for the
        // double variant.
        float[][][] a = require3DFloat(args.get(0), "IOUtils.computeRmse3DListF()", "A");
        float[][][] b = require3DFloat(args.get(1), "IOUtils.computeRmse3DListF()", "B");
        return new AussomDouble(IOUtils.computeRMSE(a, b));
    }

    // =========================================================================
    // fillMatrix overloads
    // =========================================================================

    public AussomType fillMatrix1DD(Environment env, ArrayList<AussomType> args) throws aussomException {
        // N is read as a long, but a plain Java array needs an int length, so N must lie between 0
        // and Integer.MAX_VALUE for the allocation to match it; a negative length makes the
        // allocation throw NegativeArraySizeException.
        long n = JtUtil.requireLong(args.get(0), "IOUtils.fillMatrix1DD()", "N");
        double[] arr = new double[(int) n];
        // Java zero-fills the new array, IOUtils then populates it in place using the unconverted
        // long n, and JtUtil turns the result back into a script value.
        IOUtils.fillMatrix_1D(n, arr);
        return JtUtil.fromDoubleArray(arr);
    }

    public AussomType fillMatrix1DF(Environment env, ArrayList<AussomType> args) throws aussomException {
        long n = JtUtil.requireLong(args.get(0), "IOUtils.fillMatrix1DF()", "N");
        float[] arr = new float[(int) n];
        IOUtils.fillMatrix_1D(n, arr);
        return JtUtil.fromFloatArray(arr);
    }

    public AussomType fillMatrix1DLargeD(Environment env, ArrayList<AussomType> args) throws aussomException {
        long n = JtUtil.requireLong(args.get(0), "IOUtils.fillMatrix1DLargeD()", "N");
        // DoubleLargeArray takes the long length directly, so this variant has no int cast on the
        // element count.
        DoubleLargeArray arr = new DoubleLargeArray(n);
        IOUtils.fillMatrix_1D(n, arr);
        // The wrapper needs the Environment, and these wrap calls are the only place in this class
        // where env is used.
        return AussomDoubleLargeArray.wrap(env, arr);
    }

    public AussomType fillMatrix1DLargeF(Environment env, ArrayList<AussomType> args) throws aussomException {
        long n = JtUtil.requireLong(args.get(0), "IOUtils.fillMatrix1DLargeF()", "N");
        // Float counterpart of the large 1D allocation; the wrapped FloatLargeArray is what
        // unwrapFloatLarge later expects.
        FloatLargeArray arr = new FloatLargeArray(n);
        IOUtils.fillMatrix_1D(n, arr);
        return AussomFloatLargeArray.wrap(env, arr);
    }

    public AussomType fillMatrix2DD(Environment env, ArrayList<AussomType> args) throws aussomException {
        long n1 = JtUtil.requireLong(args.get(0), "IOUtils.fillMatrix2DD()", "N1");
        long n2 = JtUtil.requireLong(args.get(1), "IOUtils.fillMatrix2DD()", "N2");
        // The flat buffer holds all n1*n2 elements in one array. The product is formed in long
        // arithmetic and then cast, e.g. n1=3, n2=4 gives 12, so the product itself must fit in an
        // int.
        double[] arr = new double[(int) (n1 * n2)];
        IOUtils.fillMatrix_2D(n1, n2, arr);
        return JtUtil.fromDoubleArray(arr);
    }

    public AussomType fillMatrix2DF(Environment env, ArrayList<AussomType> args) throws aussomException {
        long n1 = JtUtil.requireLong(args.get(0), "IOUtils.fillMatrix2DF()", "N1");
        long n2 = JtUtil.requireLong(args.get(1), "IOUtils.fillMatrix2DF()", "N2");
        // Same sizing rule as the double flat 2D case; only the element type differs.
        float[] arr = new float[(int) (n1 * n2)];
        IOUtils.fillMatrix_2D(n1, n2, arr);
        return JtUtil.fromFloatArray(arr);
    }

    public AussomType fillMatrix2DLargeD(Environment env, ArrayList<AussomType> args) throws aussomException {
        long n1 = JtUtil.requireLong(args.get(0), "IOUtils.fillMatrix2DLargeD()", "N1");
        long n2 = JtUtil.requireLong(args.get(1), "IOUtils.fillMatrix2DLargeD()", "N2");
        // The product stays a long here, e.g. n1=n2=100000 asks for 10^10 elements, which no plain
        // Java array can hold.
        DoubleLargeArray arr = new DoubleLargeArray(n1 * n2);
        IOUtils.fillMatrix_2D(n1, n2, arr);
        return AussomDoubleLargeArray.wrap(env, arr);
    }

    public AussomType fillMatrix2DLargeF(Environment env, ArrayList<AussomType> args) throws aussomException {
        long n1 = JtUtil.requireLong(args.get(0), "IOUtils.fillMatrix2DLargeF()", "N1");
        long n2 = JtUtil.requireLong(args.get(1), "IOUtils.fillMatrix2DLargeF()", "N2");
        // Float large 2D allocation, sized by the long product n1*n2 like the double variant.
        FloatLargeArray arr = new FloatLargeArray(n1 * n2);
        IOUtils.fillMatrix_2D(n1, n2, arr);
        return AussomFloatLargeArray.wrap(env, arr);
    }

    public AussomType fillMatrix2DJaggedD(Environment env, ArrayList<AussomType> args) throws aussomException {
        long n1 = JtUtil.requireLong(args.get(0), "IOUtils.fillMatrix2DJaggedD()", "N1");
        long n2 = JtUtil.requireLong(args.get(1), "IOUtils.fillMatrix2DJaggedD()", "N2");
        // Each dimension is cast on its own, so only n1 and n2 individually must fit in an int,
        // not their product; the result comes back as nested row lists.
        double[][] arr = new double[(int) n1][(int) n2];
        IOUtils.fillMatrix_2D(n1, n2, arr);
        return JtUtil.fromDouble2D(arr);
    }

    public AussomType fillMatrix2DJaggedF(Environment env, ArrayList<AussomType> args) throws aussomException {
        long n1 = JtUtil.requireLong(args.get(0), "IOUtils.fillMatrix2DJaggedF()", "N1");
        long n2 = JtUtil.requireLong(args.get(1), "IOUtils.fillMatrix2DJaggedF()", "N2");
        // Jagged float variant: n1 row arrays of n2 floats each, returned as nested lists by
        // JtUtil.fromFloat2D.
        float[][] arr = new float[(int) n1][(int) n2];
        IOUtils.fillMatrix_2D(n1, n2, arr);
        return JtUtil.fromFloat2D(arr);
    }

    public AussomType fillMatrix3DD(Environment env, ArrayList<AussomType> args) throws aussomException {
        long n1 = JtUtil.requireLong(args.get(0), "IOUtils.fillMatrix3DD()", "N1");
        long n2 = JtUtil.requireLong(args.get(1), "IOUtils.fillMatrix3DD()", "N2");
        long n3 = JtUtil.requireLong(args.get(2), "IOUtils.fillMatrix3DD()", "N3");
        // The flat 3D size is the product of all three dimensions, e.g. 2, 3 and 4 give 24
        // elements, and that product must fit in an int.
        double[] arr = new double[(int) (n1 * n2 * n3)];
        IOUtils.fillMatrix_3D(n1, n2, n3, arr);
        return JtUtil.fromDoubleArray(arr);
    }

    public AussomType fillMatrix3DF(Environment env, ArrayList<AussomType> args) throws aussomException {
        long n1 = JtUtil.requireLong(args.get(0), "IOUtils.fillMatrix3DF()", "N1");
        long n2 = JtUtil.requireLong(args.get(1), "IOUtils.fillMatrix3DF()", "N2");
        long n3 = JtUtil.requireLong(args.get(2), "IOUtils.fillMatrix3DF()", "N3");
        // Same flat sizing rule as the double 3D variant, with float elements.
        float[] arr = new float[(int) (n1 * n2 * n3)];
        IOUtils.fillMatrix_3D(n1, n2, n3, arr);
        return JtUtil.fromFloatArray(arr);
    }

    public AussomType fillMatrix3DLargeD(Environment env, ArrayList<AussomType> args) throws aussomException {
        long n1 = JtUtil.requireLong(args.get(0), "IOUtils.fillMatrix3DLargeD()", "N1");
        long n2 = JtUtil.requireLong(args.get(1), "IOUtils.fillMatrix3DLargeD()", "N2");
        long n3 = JtUtil.requireLong(args.get(2), "IOUtils.fillMatrix3DLargeD()", "N3");
        // The long product is passed uncast, so the 3D large variants can exceed the int element
        // limit of the flat variants.
        DoubleLargeArray arr = new DoubleLargeArray(n1 * n2 * n3);
        IOUtils.fillMatrix_3D(n1, n2, n3, arr);
        return AussomDoubleLargeArray.wrap(env, arr);
    }

    public AussomType fillMatrix3DLargeF(Environment env, ArrayList<AussomType> args) throws aussomException {
        long n1 = JtUtil.requireLong(args.get(0), "IOUtils.fillMatrix3DLargeF()", "N1");
        long n2 = JtUtil.requireLong(args.get(1), "IOUtils.fillMatrix3DLargeF()", "N2");
        long n3 = JtUtil.requireLong(args.get(2), "IOUtils.fillMatrix3DLargeF()", "N3");
        // Float large 3D allocation, sized by the same long product as its double counterpart.
        FloatLargeArray arr = new FloatLargeArray(n1 * n2 * n3);
        IOUtils.fillMatrix_3D(n1, n2, n3, arr);
        return AussomFloatLargeArray.wrap(env, arr);
    }

    public AussomType fillMatrix3DJaggedD(Environment env, ArrayList<AussomType> args) throws aussomException {
        long n1 = JtUtil.requireLong(args.get(0), "IOUtils.fillMatrix3DJaggedD()", "N1");
        long n2 = JtUtil.requireLong(args.get(1), "IOUtils.fillMatrix3DJaggedD()", "N2");
        long n3 = JtUtil.requireLong(args.get(2), "IOUtils.fillMatrix3DJaggedD()", "N3");
        // Allocates n1 slices of n2 rows of n3 elements, each dimension cast separately, and
        // returns three levels of nested lists.
        double[][][] arr = new double[(int) n1][(int) n2][(int) n3];
        IOUtils.fillMatrix_3D(n1, n2, n3, arr);
        return JtUtil.fromDouble3D(arr);
    }

    public AussomType fillMatrix3DJaggedF(Environment env, ArrayList<AussomType> args) throws aussomException {
        long n1 = JtUtil.requireLong(args.get(0), "IOUtils.fillMatrix3DJaggedF()", "N1");
        long n2 = JtUtil.requireLong(args.get(1), "IOUtils.fillMatrix3DJaggedF()", "N2");
        long n3 = JtUtil.requireLong(args.get(2), "IOUtils.fillMatrix3DJaggedF()", "N3");
        // Jagged float 3D variant; JtUtil.fromFloat3D rebuilds the nesting for the script.
        float[][][] arr = new float[(int) n1][(int) n2][(int) n3];
        IOUtils.fillMatrix_3D(n1, n2, n3, arr);
        return JtUtil.fromFloat3D(arr);
    }

    // =========================================================================
    // show_* callbacks — capture stdout and return as string.
    // =========================================================================

    public AussomType showComplex1D(Environment env, ArrayList<AussomType> args) throws aussomException {
        // All arguments are converted before captureShow is entered, so a conversion error is
        // thrown without taking the lock or touching System.out.
        double[] a = JtUtil.toDoubleArray(args.get(0), "IOUtils.showComplex1D()", "A");
        String title = JtUtil.requireString(args.get(1), "IOUtils.showComplex1D()", "Title");
        // The lambda captures the converted locals; everything IOUtils prints to System.out during
        // the call becomes the returned string.
        return new AussomString(captureShow(() -> IOUtils.showComplex_1D(a, title)));
    }

    public AussomType showComplex2D(Environment env, ArrayList<AussomType> args) throws aussomException {
        // Dimensions are read as ints here, while the fillMatrix callbacks read longs.
        int rows = JtUtil.requireInt(args.get(0), "IOUtils.showComplex2D()", "Rows");
        int cols = JtUtil.requireInt(args.get(1), "IOUtils.showComplex2D()", "Columns");
        // Nothing here checks the length of A against Rows and Columns; the flat list is passed
        // through unchanged.
        double[] a = JtUtil.toDoubleArray(args.get(2), "IOUtils.showComplex2D()", "A");
        String title = JtUtil.requireString(args.get(3), "IOUtils.showComplex2D()", "Title");
        return new AussomString(captureShow(() -> IOUtils.showComplex_2D(rows, cols, a, title)));
    }

    public AussomType showComplex2DJagged(Environment env, ArrayList<AussomType> args) throws aussomException {
        // The jagged form takes its dimensions from the nested list itself, so no separate row or
        // column arguments are read.
        double[][] a = require2DDouble(args.get(0), "IOUtils.showComplex2DJagged()", "A");
        String title = JtUtil.requireString(args.get(1), "IOUtils.showComplex2DJagged()", "Title");
        return new AussomString(captureShow(() -> IOUtils.showComplex_2D(a, title)));
    }

    public AussomType showComplex3D(Environment env, ArrayList<AussomType> args) throws aussomException {
        // Three int dimensions come first and the flat array fourth, matching the positional order
        // of the showComplex_3D overload used below.
        int n1 = JtUtil.requireInt(args.get(0), "IOUtils.showComplex3D()", "N1");
        int n2 = JtUtil.requireInt(args.get(1), "IOUtils.showComplex3D()", "N2");
        int n3 = JtUtil.requireInt(args.get(2), "IOUtils.showComplex3D()", "N3");
        double[] a = JtUtil.toDoubleArray(args.get(3), "IOUtils.showComplex3D()", "A");
        String title = JtUtil.requireString(args.get(4), "IOUtils.showComplex3D()", "Title");
        return new AussomString(captureShow(() -> IOUtils.showComplex_3D(n1, n2, n3, a, title)));
    }

    public AussomType showComplex3DJagged(Environment env, ArrayList<AussomType> args) throws aussomException {
        double[][][] a = require3DDouble(args.get(0), "IOUtils.showComplex3DJagged()", "A");
        String title = JtUtil.requireString(args.get(1), "IOUtils.showComplex3DJagged()", "Title");
        return new AussomString(captureShow(() -> IOUtils.showComplex_3D(a, title)));
    }

    public AussomType showComplex3DFloat(Environment env, ArrayList<AussomType> args) throws aussomException {
        int n1 = JtUtil.requireInt(args.get(0), "IOUtils.showComplex3DFloat()", "N1");
        int n2 = JtUtil.requireInt(args.get(1), "IOUtils.showComplex3DFloat()", "N2");
        int n3 = JtUtil.requireInt(args.get(2), "IOUtils.showComplex3DFloat()", "N3");
        // Only this show variant accepts a float array; the float[] selects the float overload of
        // showComplex_3D.
        float[] a = JtUtil.toFloatArray(args.get(3), "IOUtils.showComplex3DFloat()", "A");
        String title = JtUtil.requireString(args.get(4), "IOUtils.showComplex3DFloat()", "Title");
        return new AussomString(captureShow(() -> IOUtils.showComplex_3D(n1, n2, n3, a, title)));
    }

    public AussomType showReal1D(Environment env, ArrayList<AussomType> args) throws aussomException {
        // Real-valued 1D display, captured the same way as the complex variants.
        double[] a = JtUtil.toDoubleArray(args.get(0), "IOUtils.showReal1D()", "A");
        String title = JtUtil.requireString(args.get(1), "IOUtils.showReal1D()", "Title");
        return new AussomString(captureShow(() -> IOUtils.showReal_1D(a, title)));
    }

    public AussomType showReal2D(Environment env, ArrayList<AussomType> args) throws aussomException {
        // As with showComplex2D, the flat array's length is not checked against N1 and N2 here.
        int n1 = JtUtil.requireInt(args.get(0), "IOUtils.showReal2D()", "N1");
        int n2 = JtUtil.requireInt(args.get(1), "IOUtils.showReal2D()", "N2");
        double[] a = JtUtil.toDoubleArray(args.get(2), "IOUtils.showReal2D()", "A");
        String title = JtUtil.requireString(args.get(3), "IOUtils.showReal2D()", "Title");
        return new AussomString(captureShow(() -> IOUtils.showReal_2D(n1, n2, a, title)));
    }

    public AussomType showReal3D(Environment env, ArrayList<AussomType> args) throws aussomException {
        // Real 3D display with explicit dimensions; arguments are converted before the capture
        // begins.
        int n1 = JtUtil.requireInt(args.get(0), "IOUtils.showReal3D()", "N1");
        int n2 = JtUtil.requireInt(args.get(1), "IOUtils.showReal3D()", "N2");
        int n3 = JtUtil.requireInt(args.get(2), "IOUtils.showReal3D()", "N3");
        double[] a = JtUtil.toDoubleArray(args.get(3), "IOUtils.showReal3D()", "A");
        String title = JtUtil.requireString(args.get(4), "IOUtils.showReal3D()", "Title");
        return new AussomString(captureShow(() -> IOUtils.showReal_3D(n1, n2, n3, a, title)));
    }

    public AussomType showReal3DJagged(Environment env, ArrayList<AussomType> args) throws aussomException {
        // Dimensions come from the validated nested list, which require3DDouble has already forced
        // to be rectangular.
        double[][][] a = require3DDouble(args.get(0), "IOUtils.showReal3DJagged()", "A");
        String title = JtUtil.requireString(args.get(1), "IOUtils.showReal3DJagged()", "Title");
        return new AussomString(captureShow(() -> IOUtils.showReal_3D(a, title)));
    }

    // =========================================================================
    // writeToFile callbacks — pure Java-side I/O, no stdout capture needed.
    // =========================================================================

    public AussomType writeToFileComplex1D(Environment env, ArrayList<AussomType> args) throws aussomException {
        // Both arguments are converted first, so a conversion failure means no file call is made.
        double[] a = JtUtil.toDoubleArray(args.get(0), "IOUtils.writeToFileComplex1D()", "A");
        String path = JtUtil.requireString(args.get(1), "IOUtils.writeToFileComplex1D()", "Path");
        // Any unchecked exception from the write leaves this callback unchanged; on success the
        // script receives AussomNull.
        IOUtils.writeToFileComplex_1D(a, path);
        return new AussomNull();
    }

    public AussomType writeToFileComplex1DFloat(Environment env, ArrayList<AussomType> args) throws aussomException {
        // Float array variant; it selects the float[] overload of writeToFileComplex_1D.
        float[] a = JtUtil.toFloatArray(args.get(0), "IOUtils.writeToFileComplex1DFloat()", "A");
        String path = JtUtil.requireString(args.get(1), "IOUtils.writeToFileComplex1DFloat()", "Path");
        IOUtils.writeToFileComplex_1D(a, path);
        return new AussomNull();
    }

    public AussomType writeToFileComplex2D(Environment env, ArrayList<AussomType> args) throws aussomException {
        // Dimensions are read as ints and passed together with the flat array; their product is
        // not checked against its length here.
        int n1 = JtUtil.requireInt(args.get(0), "IOUtils.writeToFileComplex2D()", "N1");
        int n2 = JtUtil.requireInt(args.get(1), "IOUtils.writeToFileComplex2D()", "N2");
        double[] a = JtUtil.toDoubleArray(args.get(2), "IOUtils.writeToFileComplex2D()", "A");
        String path = JtUtil.requireString(args.get(3), "IOUtils.writeToFileComplex2D()", "Path");
        IOUtils.writeToFileComplex_2D(n1, n2, a, path);
        return new AussomNull();
    }

    public AussomType writeToFileComplex2DFloat(Environment env, ArrayList<AussomType> args) throws aussomException {
        // Same argument order as writeToFileComplex2D, with a float array.
        int n1 = JtUtil.requireInt(args.get(0), "IOUtils.writeToFileComplex2DFloat()", "N1");
        int n2 = JtUtil.requireInt(args.get(1), "IOUtils.writeToFileComplex2DFloat()", "N2");
        float[] a = JtUtil.toFloatArray(args.get(2), "IOUtils.writeToFileComplex2DFloat()", "A");
        String path = JtUtil.requireString(args.get(3), "IOUtils.writeToFileComplex2DFloat()", "Path");
        IOUtils.writeToFileComplex_2D(n1, n2, a, path);
        return new AussomNull();
    }

    public AussomType writeToFileComplex2DJagged(Environment env, ArrayList<AussomType> args) throws aussomException {
        // The jagged input is validated as rectangular before it is written.
        double[][] a = require2DDouble(args.get(0), "IOUtils.writeToFileComplex2DJagged()", "A");
        String path = JtUtil.requireString(args.get(1), "IOUtils.writeToFileComplex2DJagged()", "Path");
        IOUtils.writeToFileComplex_2D(a, path);
        return new AussomNull();
    }

    public AussomType writeToFileComplex3D(Environment env, ArrayList<AussomType> args) throws aussomException {
        // Three dimensions, then the flat array, then the path, in that positional order.
        int n1 = JtUtil.requireInt(args.get(0), "IOUtils.writeToFileComplex3D()", "N1");
        int n2 = JtUtil.requireInt(args.get(1), "IOUtils.writeToFileComplex3D()", "N2");
        int n3 = JtUtil.requireInt(args.get(2), "IOUtils.writeToFileComplex3D()", "N3");
        double[] a = JtUtil.toDoubleArray(args.get(3), "IOUtils.writeToFileComplex3D()", "A");
        String path = JtUtil.requireString(args.get(4), "IOUtils.writeToFileComplex3D()", "Path");
        IOUtils.writeToFileComplex_3D(n1, n2, n3, a, path);
        return new AussomNull();
    }

    public AussomType writeToFileComplex3DJagged(Environment env, ArrayList<AussomType> args) throws aussomException {
        // The nested 3D list is validated by require3DDouble before the write.
        double[][][] a = require3DDouble(args.get(0), "IOUtils.writeToFileComplex3DJagged()", "A");
        String path = JtUtil.requireString(args.get(1), "IOUtils.writeToFileComplex3DJagged()", "Path");
        IOUtils.writeToFileComplex_3D(a, path);
        return new AussomNull();
    }

    public AussomType writeToFileReal1D(Environment env, ArrayList<AussomType> args) throws aussomException {
        // Real-valued 1D write; returns AussomNull once IOUtils returns.
        double[] a = JtUtil.toDoubleArray(args.get(0), "IOUtils.writeToFileReal1D()", "A");
        String path = JtUtil.requireString(args.get(1), "IOUtils.writeToFileReal1D()", "Path");
        IOUtils.writeToFileReal_1D(a, path);
        return new AussomNull();
    }

    public AussomType writeToFileReal1DFloat(Environment env, ArrayList<AussomType> args) throws aussomException {
        // Float real 1D write, selecting the float[] overload.
        float[] a = JtUtil.toFloatArray(args.get(0), "IOUtils.writeToFileReal1DFloat()", "A");
        String path = JtUtil.requireString(args.get(1), "IOUtils.writeToFileReal1DFloat()", "Path");
        IOUtils.writeToFileReal_1D(a, path);
        return new AussomNull();
    }

    public AussomType writeToFileReal2D(Environment env, ArrayList<AussomType> args) throws aussomException {
        // Real 2D write with explicit dimensions; A is passed without a length check here.
        int n1 = JtUtil.requireInt(args.get(0), "IOUtils.writeToFileReal2D()", "N1");
        int n2 = JtUtil.requireInt(args.get(1), "IOUtils.writeToFileReal2D()", "N2");
        double[] a = JtUtil.toDoubleArray(args.get(2), "IOUtils.writeToFileReal2D()", "A");
        String path = JtUtil.requireString(args.get(3), "IOUtils.writeToFileReal2D()", "Path");
        IOUtils.writeToFileReal_2D(n1, n2, a, path);
        return new AussomNull();
    }

    public AussomType writeToFileReal2DFloat(Environment env, ArrayList<AussomType> args) throws aussomException {
        // Float counterpart of writeToFileReal2D.
        int n1 = JtUtil.requireInt(args.get(0), "IOUtils.writeToFileReal2DFloat()", "N1");
        int n2 = JtUtil.requireInt(args.get(1), "IOUtils.writeToFileReal2DFloat()", "N2");
        float[] a = JtUtil.toFloatArray(args.get(2), "IOUtils.writeToFileReal2DFloat()", "A");
        String path = JtUtil.requireString(args.get(3), "IOUtils.writeToFileReal2DFloat()", "Path");
        IOUtils.writeToFileReal_2D(n1, n2, a, path);
        return new AussomNull();
    }

    public AussomType writeToFileReal3D(Environment env, ArrayList<AussomType> args) throws aussomException {
        // Real 3D write; all five arguments are converted before the file call.
        int n1 = JtUtil.requireInt(args.get(0), "IOUtils.writeToFileReal3D()", "N1");
        int n2 = JtUtil.requireInt(args.get(1), "IOUtils.writeToFileReal3D()", "N2");
        int n3 = JtUtil.requireInt(args.get(2), "IOUtils.writeToFileReal3D()", "N3");
        double[] a = JtUtil.toDoubleArray(args.get(3), "IOUtils.writeToFileReal3D()", "A");
        String path = JtUtil.requireString(args.get(4), "IOUtils.writeToFileReal3D()", "Path");
        IOUtils.writeToFileReal_3D(n1, n2, n3, a, path);
        return new AussomNull();
    }

    // =========================================================================
    // Helpers
    // =========================================================================

    /**
     * Runs {@code showCall} with System.out redirected to an in-memory buffer
     * and returns the captured content. Holds {@link #SHOW_LOCK} so concurrent
     * invocations do not interleave.
     */
    private static String captureShow(Runnable showCall) {
        // The lock only orders callers of captureShow; because System.out is one process-wide
        // field, anything another thread prints during the swap also lands in this buffer.
        synchronized (SHOW_LOCK) {
            PrintStream original = System.out;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // UTF-8 is used both to encode into the buffer and to decode it at the end, so
            // non-ASCII text such as a title round-trips unchanged.
            PrintStream capture = new PrintStream(baos, true, StandardCharsets.UTF_8);
            try {
                // The swap happens inside the try, so the finally block restores System.out
                // whenever the swap has been attempted.
                System.setOut(capture);
                showCall.run();
                // Flushing before reading makes sure every byte the stream still holds is in the
                // buffer when it is decoded.
                capture.flush();
                return baos.toString(StandardCharsets.UTF_8);
            } finally {
                // Restoring in finally means an unchecked exception from showCall leaves
                // System.out as it was; the exception then propagates to the callback.
                System.setOut(original);
            }
        }
    }

    /**
     * Converts a nested list into a rectangular double matrix, taking the column count from the
     * first row and requiring every row to be a list of exactly that length.
     */
    private static double[][] require2DDouble(AussomType arg, String op, String name) throws aussomException {
        AussomList outer = JtUtil.requireList(arg, op, name);
        ArrayList<AussomType> rawOuter = outer.getValue();
        int rows = rawOuter.size();
        // An empty outer list gives a 0-by-0 array instead of an error.
        if (rows == 0) return new double[0][0];
        if (!(rawOuter.get(0) instanceof AussomList)) {
            throw new aussomException(op + ": '" + name + "' is not a 2D nested list.");
        }
        // Row 0 fixes the width, e.g. [[1,2],[3,4,5]] gives cols=2, and row 1 then fails with "has
        // length 3 but expected 2". An empty first row gives cols=0, so [[],[]] becomes a 2-by-0
        // array.
        int cols = ((AussomList) rawOuter.get(0)).getValue().size();
        double[][] out = new double[rows][cols];
        for (int r = 0; r < rows; r++) {
            AussomType row = rawOuter.get(r);
            // Row 0 is checked again here, which is harmless because it was already confirmed to
            // be a list.
            if (!(row instanceof AussomList)) {
                throw new aussomException(op + ": '" + name + "' row " + r + " is not a list.");
            }
            ArrayList<AussomType> rawRow = ((AussomList) row).getValue();
            if (rawRow.size() != cols) {
                throw new aussomException(op + ": '" + name + "' row " + r
                        + " has length " + rawRow.size() + " but expected " + cols + ".");
            }
            for (int c = 0; c < cols; c++) {
                // The element converter receives the column index c as its position, not the row.
                out[r][c] = JtUtil.numberToDouble(rawRow.get(c), op, c);
            }
        }
        return out;
    }

    private static float[][] require2DFloat(AussomType arg, String op, String name) throws aussomException {
        // All shape and type checking is inherited from the double conversion; this method only
        // copies and narrows.
        double[][] d = require2DDouble(arg, op, name);
        float[][] out = new float[d.length][];
        for (int r = 0; r < d.length; r++) {
            out[r] = new float[d[r].length];
            for (int c = 0; c < d[r].length; c++) {
                // The narrowing cast follows Java rules: values beyond float range become infinity
                // and small differences in precision are rounded away.
                out[r][c] = (float) d[r][c];
            }
        }
        return out;
    }

    /**
     * Converts a three-level nested list into a rectangular slice/row/column array, fixing the row
     * count from the first slice and the column count from its first row.
     */
    private static double[][][] require3DDouble(AussomType arg, String op, String name) throws aussomException {
        AussomList outer = JtUtil.requireList(arg, op, name);
        ArrayList<AussomType> rawOuter = outer.getValue();
        int slices = rawOuter.size();
        // As in the 2D case, an empty outer list is accepted as an empty array.
        if (slices == 0) return new double[0][0][0];
        AussomType firstSlice = rawOuter.get(0);
        if (!(firstSlice instanceof AussomList)) {
            throw new aussomException(op + ": '" + name + "' is not a 3D nested list.");
        }
        ArrayList<AussomType> rawFirst = ((AussomList) firstSlice).getValue();
        int rows = rawFirst.size();
        // Unlike require2DDouble, the first slice must have at least one row: [[]] is rejected
        // here, while [[[]]] is accepted as a 1-by-1-by-0 array.
        if (rows == 0 || !(rawFirst.get(0) instanceof AussomList)) {
            throw new aussomException(op + ": '" + name + "' is not a 3D nested list.");
        }
        int cols = ((AussomList) rawFirst.get(0)).getValue().size();
        double[][][] out = new double[slices][rows][cols];
        for (int s = 0; s < slices; s++) {
            AussomType slice = rawOuter.get(s);
            if (!(slice instanceof AussomList)) {
                throw new aussomException(op + ": '" + name + "' slice " + s + " is not a list.");
            }
            ArrayList<AussomType> rawRows = ((AussomList) slice).getValue();
            // Every slice must have the same row count as slice 0, e.g. [[[1]],[[2],[3]]] fails at
            // slice 1 with 2 rows but expected 1.
            if (rawRows.size() != rows) {
                throw new aussomException(op + ": '" + name + "' slice " + s
                        + " has " + rawRows.size() + " rows but expected " + rows + ".");
            }
            for (int r = 0; r < rows; r++) {
                AussomType row = rawRows.get(r);
                if (!(row instanceof AussomList)) {
                    throw new aussomException(op + ": '" + name + "' slice " + s
                            + " row " + r + " is not a list.");
                }
                ArrayList<AussomType> rawCols = ((AussomList) row).getValue();
                // Every row in every slice must match the column count taken from slice 0, row 0.
                if (rawCols.size() != cols) {
                    throw new aussomException(op + ": '" + name + "' slice " + s
                            + " row " + r + " has length " + rawCols.size()
                            + " but expected " + cols + ".");
                }
                for (int c = 0; c < cols; c++) {
                    // As in 2D, only the column index is passed to the element converter.
                    out[s][r][c] = JtUtil.numberToDouble(rawCols.get(c), op, c);
                }
            }
        }
        return out;
    }

    private static float[][][] require3DFloat(AussomType arg, String op, String name) throws aussomException {
        // Validation comes entirely from require3DDouble; the loops below only narrow each
        // element.
        double[][][] d = require3DDouble(arg, op, name);
        float[][][] out = new float[d.length][][];
        for (int s = 0; s < d.length; s++) {
            out[s] = new float[d[s].length][];
            for (int r = 0; r < d[s].length; r++) {
                out[s][r] = new float[d[s][r].length];
                for (int c = 0; c < d[s][r].length; c++) {
                    // Each element is narrowed with the same Java cast rules as require2DFloat.
                    out[s][r][c] = (float) d[s][r][c];
                }
            }
        }
        return out;
    }

    /**
     * Accepts only a script object whose extern object is an AussomDoubleLargeArray holding a
     * non-null array, checking those three conditions in that order.
     */
    private static DoubleLargeArray unwrapDoubleLarge(AussomType arg, String op, String name)
            throws aussomException {
        if (!(arg instanceof AussomObject)) {
            throw new aussomException(op + ": '" + name + "' must be a DoubleLargeArray.");
        }
        // The extern object is the Java value attached to the script object; its class decides
        // whether this argument is accepted.
        Object ext = ((AussomObject) arg).getExternObject();
        if (!(ext instanceof AussomDoubleLargeArray)) {
            throw new aussomException(op + ": '" + name + "' must be a DoubleLargeArray.");
        }
        DoubleLargeArray a = ((AussomDoubleLargeArray) ext).getArray();
        // A wrapper can exist without an array, and that case gets its own "not initialized"
        // message.
        if (a == null) {
            throw new aussomException(op + ": '" + name + "' DoubleLargeArray is not initialized.");
        }
        return a;
    }

    /**
     * Float twin of unwrapDoubleLarge, applying the same three checks against
     * AussomFloatLargeArray.
     */
    private static FloatLargeArray unwrapFloatLarge(AussomType arg, String op, String name)
            throws aussomException {
        if (!(arg instanceof AussomObject)) {
            throw new aussomException(op + ": '" + name + "' must be a FloatLargeArray.");
        }
        Object ext = ((AussomObject) arg).getExternObject();
        if (!(ext instanceof AussomFloatLargeArray)) {
            throw new aussomException(op + ": '" + name + "' must be a FloatLargeArray.");
        }
        FloatLargeArray a = ((AussomFloatLargeArray) ext).getArray();
        // A wrapper without an array is rejected with "not initialized", as in the double version.
        if (a == null) {
            throw new aussomException(op + ": '" + name + "' FloatLargeArray is not initialized.");
        }
        return a;
    }
}

/*
 * Tests the jtransforms module's script classes directly. Before each test it registers the 24
 * transform classes, the two large-array classes and three static helper classes in a bare Engine.
 * Objects are created with instantiateObject and init, and methods are called with engine values.
 * Every transform, in double and float and in one, two and three dimensions, is checked against a
 * direct summation of its definition and against its inverse. Other tests cover real FFT packing,
 * large arrays, the helper classes and the error texts for bad input.
 */
package com.jalsalix.aussom;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aussom.Engine;
import com.aussom.ast.astClass;
import com.aussom.types.AussomBool;
import com.aussom.types.AussomDouble;
import com.aussom.types.AussomInt;
import com.aussom.types.AussomList;
import com.aussom.types.AussomMap;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Calls the jtransforms module as a script does, through an engine that has its classes. */
class JTransformsModuleTest {
    /**
     * Rebuilt before each test, so nothing registered or created carries over.
     */
    private Engine eng;

    @BeforeEach
    void register() throws Exception {
        eng = new Engine();
        // 2 precisions times 4 kinds times 3 dimensions give 24 transform names, added after the
        // two array classes.
        List<String> names = new ArrayList<>(List.of("DoubleLargeArray", "FloatLargeArray"));
        for (String p : new String[] {"Double", "Float"})
            for (String k : new String[] {"FFT", "DCT", "DST", "DHT"})
                for (int d = 1; d <= 3; d++)
                    names.add(p + k + "_" + d + "D");
        for (String n : names)
            eng.addClass(new astClass(n, "jtransforms", false, Class.forName("com.jalsalix.aussom.Aussom" + n), "init"));
        // The helper classes are registered as static, with no constructor method.
        eng.addClass(new astClass("CommonUtils", "jtransforms", true, AussomCommonUtils.class, null));
        eng.addClass(new astClass("IOUtils", "jtransforms", true, AussomIOUtils.class, null));
        eng.addClass(new astClass("JTransforms", "jtransforms", true, AussomJtransforms.class, null));
    }

    private AussomObject make(String cls, AussomType... args) throws Exception {
        // With no arguments init is not called, which the tests use to reach uninitialized
        // objects.
        AussomObject o = eng.instantiateObject(cls);
        if (args.length > 0)
            ok(eng.call(o, "init", args));
        return o;
    }

    private static AussomType ok(AussomType r) {
        // Returns the value so calls can be wrapped inline.
        assertFalse(r.isEx(), () -> r.toString());
        return r;
    }

    private static void fails(AussomType r, String text) {
        assertTrue(r.isEx(), () -> "expected an error, got " + r);
        assertTrue(r.toString().contains(text), () -> r.toString());
    }

    private static AussomInt i(long v) {
        return new AussomInt(v);
    }

    /**
     * Wraps each value as an AussomDouble in a flat list.
     */
    private static AussomList list(double... vals) {
        AussomList l = new AussomList();
        for (double v : vals)
            l.add(new AussomDouble(v));
        return l;
    }

    /** Flat row-major values as nested lists of the given shape. */
    private static AussomList nest(double[] flat, int[] shape, int dim, int off) {
        // At the last dimension, a row of that length is copied from off; for a flat length of 16
        // and shape {2, 8}, the stride is 8 and the rows start at 0 and 8.
        if (dim == shape.length - 1) {
            double[] row = new double[shape[dim]];
            System.arraycopy(flat, off, row, 0, row.length);
            return list(row);
        }
        // stride is how many flat values one step along dim spans, the product of the later
        // dimensions.
        int stride = 1;
        for (int d = dim + 1; d < shape.length; d++)
            stride *= shape[d];
        AussomList out = new AussomList();
        for (int k = 0; k < shape[dim]; k++)
            out.add(nest(flat, shape, dim + 1, off + k * stride));
        return out;
    }

    /**
     * Depth-first, so nested lists flatten back into row-major order; every leaf must be an
     * AussomDouble.
     */
    private static void flatten(AussomType v, List<Double> out) {
        if (v instanceof AussomList)
            for (AussomType e : ((AussomList) v).getValue())
                flatten(e, out);
        else
            out.add(((AussomDouble) v).getValue());
    }

    private static double[] flat(AussomType v) {
        List<Double> out = new ArrayList<>();
        flatten(v, out);
        return out.stream().mapToDouble(Double::doubleValue).toArray();
    }

    /**
     * The transform by its definition, summed term by term: the DFT (complex, interleaved), the
     * orthonormal DCT-II and DST-II, and the DHT (cas of the summed phases).
     */
    private static double[] reference(String kind, double[] x, int[] dims) {
        // For FFT, total counts complex points, so out holds 2 * total interleaved values.
        int total = 1;
        for (int d : dims)
            total *= d;
        double[] out = new double[kind.equals("FFT") ? 2 * total : total];
        for (int k = 0; k < total; k++) {
            // Pairs every output index k with every input n, quadratic in total, which the small
            // test sizes keep cheap.
            int[] kk = index(k, dims);
            for (int n = 0; n < total; n++) {
                int[] nn = index(n, dims);
                // phase sums each dimension's 2π·n·k/len, and w multiplies together the
                // per-dimension DCT or DST basis factors.
                double phase = 0, w = 1;
                for (int d = 0; d < dims.length; d++) {
                    int len = dims[d];
                    phase += 2 * Math.PI * nn[d] * kk[d] / len;
                    // Orthonormal scaling: sqrt(1/len) for k = 0 and sqrt(2/len) otherwise; the
                    // DST uses sqrt(1/len) at k = len − 1 instead.
                    if (kind.equals("DCT"))
                        w *= Math.sqrt((kk[d] == 0 ? 1.0 : 2.0) / len) * Math.cos(Math.PI * (2 * nn[d] + 1) * kk[d] / (2.0 * len));
                    if (kind.equals("DST"))
                        w *= Math.sqrt((kk[d] == len - 1 ? 1.0 : 2.0) / len) * Math.sin(Math.PI * (2 * nn[d] + 1) * (kk[d] + 1) / (2.0 * len));
                }
                if (kind.equals("FFT")) {
                    // Multiplies each input by e^(−i·phase): real part re·cos + im·sin, imaginary
                    // part im·cos − re·sin.
                    double re = x[2 * n], im = x[2 * n + 1];
                    out[2 * k] += re * Math.cos(phase) + im * Math.sin(phase);
                    out[2 * k + 1] += im * Math.cos(phase) - re * Math.sin(phase);
                } else if (kind.equals("DHT")) {
                    // cas(θ) = cos θ + sin θ.
                    out[k] += x[n] * (Math.cos(phase) + Math.sin(phase));
                } else {
                    out[k] += x[n] * w;
                }
            }
        }
        return out;
    }

    /**
     * Row-major split with the last dimension fastest: for dims {2, 4}, flat 6 gives 6 % 4 = 2,
     * then 1 % 2 = 1, so {1, 2}.
     */
    private static int[] index(int flat, int[] dims) {
        int[] idx = new int[dims.length];
        for (int d = dims.length - 1; d >= 0; d--) {
            idx[d] = flat % dims[d];
            flat /= dims[d];
        }
        return idx;
    }

    @Test
    void everyTransformMatchesItsDefinitionAndInvertsBack() throws Exception {
        // Small shapes keep the quadratic reference fast; the last dimension is 4 each time.
        int[][] shapes = {{4}, {2, 4}, {2, 2, 4}};
        for (String prec : new String[] {"Double", "Float"}) {
            for (String kind : new String[] {"FFT", "DCT", "DST", "DHT"}) {
                for (int[] dims : shapes) {
                    String cls = prec + kind + "_" + dims.length + "D";
                    AussomType[] sizes = new AussomType[dims.length];
                    for (int d = 0; d < dims.length; d++)
                        sizes[d] = i(dims[d]);
                    AussomObject t = make(cls, sizes);

                    boolean fft = kind.equals("FFT");
                    // FFT input interleaves real and imaginary parts, so its last dimension holds
                    // twice as many values, for example {2, 4} becomes {2, 8}.
                    int[] shape = dims.clone();
                    if (fft)
                        shape[shape.length - 1] *= 2;
                    int total = 1;
                    for (int s : shape)
                        total *= s;
                    double[] x = new double[total];
                    for (int n = 0; n < total; n++)
                        x[n] = (n * 7 % 5) + 0.5 * n;
                    // One-dimensional classes take a flat list, the others nested lists of the
                    // shape.
                    AussomType input = dims.length == 1 ? list(x) : nest(x, shape, 0, 0);
                    // Method names gain "2D" or "3D" beyond one dimension, for example forward2D.
                    String suffix = dims.length == 1 ? "" : dims.length + "D";
                    String fwd = (fft ? "complexForward" : "forward") + suffix;
                    String inv = (fft ? "complexInverse" : "inverse") + suffix;

                    // FFT and DHT forward calls take no scale flag; DCT and DST get true, which
                    // matches the orthonormal reference.
                    AussomType y = kind.equals("DHT") || fft
                            ? eng.call(t, fwd, input)
                            : eng.call(t, fwd, input, new AussomBool(true));
                    // Float transforms work in single precision, hence the looser tolerance.
                    double tol = prec.equals("Float") ? 1e-3 : 1e-9;
                    assertArrayEquals(reference(kind, x, dims), flat(ok(y)), tol, cls + "." + fwd);
                    // The inverse with scaling on must return the original input.
                    assertArrayEquals(x, flat(ok(eng.call(t, inv, y, new AussomBool(true)))), tol, cls + "." + inv);
                }
            }
        }
    }

    @Test
    void realFftPacksTheSpectrumOfRealInput() throws Exception {
        AussomObject t = make("DoubleFFT_1D", i(4));
        // Spectrum of 1,2,3,4 is 10, -2+2i, -2, -2-2i: packed as Re0, Re2, Re1, Im1.
        assertArrayEquals(new double[] {10, -2, -2, 2}, flat(ok(eng.call(t, "realForward", list(1, 2, 3, 4)))), 1e-9);
        assertArrayEquals(new double[] {1, 2, 3, 4},
                flat(ok(eng.call(t, "realInverse", list(10, -2, -2, 2), new AussomBool(true)))), 1e-9);
    }

    @Test
    void largeArraysHoldValuesAndTransformInPlace() throws Exception {
        // Created without init; fromList then sizes it from the list.
        AussomObject a = make("DoubleLargeArray");
        ok(eng.call(a, "fromList", list(1, 0, 2, 0, 3, 0, 4, 0)));
        assertEquals(8L, ((AussomInt) eng.call(a, "length")).getValue());
        ok(eng.call(a, "setDouble", i(7), new AussomDouble(1)));
        assertEquals(1.0, ((AussomDouble) eng.call(a, "getDouble", i(7))).getValue());
        // The range is half-open: indices 2, 3 and 4 hold 2, 0 and 3.
        assertArrayEquals(new double[] {2, 0, 3}, flat(ok(eng.call(a, "toListRange", i(2), i(5)))));

        // copy returns an array equal in content, and filling it with 9 leaves a unchanged.
        AussomObject copy = (AussomObject) ok(eng.call(a, "copy"));
        assertTrue(((AussomBool) eng.call(a, "equalsTo", copy)).getValue());
        ok(eng.call(copy, "fill", new AussomDouble(9)));
        assertFalse(((AussomBool) eng.call(a, "equalsTo", copy)).getValue());
        assertArrayEquals(new double[] {9, 9}, flat(eng.call(copy, "toListRange", i(0), i(2))));

        // Restores index 7 to 0, so a holds 1, 2, 3, 4 interleaved with zero imaginary parts.
        ok(eng.call(a, "setDouble", i(7), new AussomDouble(0)));
        AussomObject fft = make("DoubleFFT_1D", i(4));
        // complexForwardLarge transforms in place and returns the same object.
        assertEquals(a, eng.call(fft, "complexForwardLarge", a));
        assertArrayEquals(new double[] {10, 0, -2, 2, -2, 0, -2, -2}, flat(eng.call(a, "toList")), 1e-9);

        // A new FloatLargeArray of length 3 reads as zeros; setFloat takes a double value.
        AussomObject f = make("FloatLargeArray", i(3));
        ok(eng.call(f, "setFloat", i(1), new AussomDouble(2.5)));
        assertArrayEquals(new double[] {0, 2.5, 0}, flat(eng.call(f, "toList")));

        // Indexes must lie in [0, length), from must not exceed to, and an array made without init
        // or fromList has no length.
        fails(eng.call(a, "getDouble", i(8)), "Index 8 out of range [0,8)");
        fails(eng.call(a, "toListRange", i(5), i(4)), "Invalid range [5,4)");
        fails(eng.call(f, "setFloat", i(-1), new AussomDouble(1)), "out of range");
        fails(eng.call(make("DoubleLargeArray"), "length"), "Array is not initialized");
        assertTrue(eng.call(make("DoubleLargeArray"), "init", i(-1)).isEx());

        // An empty list or length 0 gives an empty array, which copies.
        AussomObject empty = make("DoubleLargeArray");
        ok(eng.call(empty, "fromList", list()));
        assertEquals(0L, ((AussomInt) eng.call((AussomObject) ok(eng.call(empty, "copy")), "length")).getValue());
        assertEquals(0L, ((AussomInt) eng.call(make("FloatLargeArray", i(0)), "length")).getValue());
    }

    @Test
    void commonUtilsPowersRemindersAndThresholds() throws Exception {
        AussomObject cu = make("CommonUtils");
        // 5 lies between 4 and 8: nextPow2 rounds up and prevPow2 rounds down.
        assertEquals(8L, ((AussomInt) eng.call(cu, "nextPow2", i(5))).getValue());
        assertEquals(4L, ((AussomInt) eng.call(cu, "prevPow2", i(5))).getValue());
        // The Long variants accept values past int range: 2^39 + 1 rounds up to 2^40.
        assertEquals(1L << 40, ((AussomInt) eng.call(cu, "nextPow2Long", i((1L << 39) + 1))).getValue());
        assertTrue(((AussomBool) eng.call(cu, "isPowerOf2", i(64))).getValue());
        assertFalse(((AussomBool) eng.call(cu, "isPowerOf2Long", i(96))).getValue());
        AussomList factors = new AussomList();
        for (int f : new int[] {4, 2, 3, 5})
            factors.add(i(f));
        // The expected 7 is 14 with the factor 2 taken out, the only listed factor that divides
        // 14.
        assertEquals(7L, ((AussomInt) eng.call(cu, "getReminder", i(14), factors)).getValue());

        ok(eng.call(cu, "setThreadsBeginN_2D", i(8192)));
        assertEquals(8192L, ((AussomInt) eng.call(cu, "getThreadsBeginN_2D")).getValue());
        ok(eng.call(cu, "resetThreadsBeginN"));
        // After resetThreadsBeginN the threshold must no longer be 8192.
        assertTrue(((AussomInt) eng.call(cu, "getThreadsBeginN_2D")).getValue() != 8192L);

        // Non-Long calls take int arguments, so 2^31 is rejected, as is a list element of 2^32.
        fails(eng.call(cu, "nextPow2", i(1L << 31)), "out of int range");
        AussomList big = new AussomList();
        big.add(i(1L << 32));
        fails(eng.call(cu, "getReminder", i(3), big), "list element at index 0 is out of int range");
    }

    @Test
    void ioUtilsRmseFillAndShow() throws Exception {
        AussomObject io = make("IOUtils");
        // Differences of 0 and 2 give sqrt((0 + 4) / 2) = sqrt 2.
        assertEquals(Math.sqrt(2), ((AussomDouble) eng.call(io, "computeRmseListD", list(1, 2), list(1, 4))).getValue(), 1e-12);
        AussomList a = new AussomList();
        a.add(list(1, 2));
        AussomList b = new AussomList();
        b.add(list(1, 2));
        assertEquals(0.0, ((AussomDouble) ok(eng.call(io, "computeRmse2DListD", a, b))).getValue());

        // fillMatrix1DD returns a list of the given length; the Large form returns an array object
        // of that length.
        double[] filled = flat(ok(eng.call(io, "fillMatrix1DD", i(5))));
        assertEquals(5, filled.length);
        AussomObject large = (AussomObject) ok(eng.call(io, "fillMatrix1DLargeD", i(5)));
        assertEquals(5L, ((AussomInt) eng.call(large, "length")).getValue());

        // showReal1D returns text holding the title and the values.
        String shown = ((AussomString) ok(eng.call(io, "showReal1D", list(1.5, 2.5), new AussomString("T")))).getValueString();
        assertTrue(shown.contains("T") && shown.contains("1.5"), shown);
        // A non-list where a list is expected is an error.
        fails(eng.call(io, "computeRmseListD", list(1), new AussomString("x")), "must be a list");
    }

    @Test
    void infoNamesVersionAndTransforms() throws Exception {
        AussomObject jt = make("JTransforms");
        assertEquals("3.1", ((AussomString) eng.call(jt, "version")).getValueString());
        // info returns a map whose transforms and precisions entries print as lists.
        AussomMap info = (AussomMap) eng.call(jt, "info");
        assertEquals("[FFT, DCT, DST, DHT]", info.getValue().get("transforms").toString());
        assertEquals("[double, float]", info.getValue().get("precisions").toString());
    }

    @Test
    void callsBeforeInitBadSizesAndWrongTypesAreErrors() throws Exception {
        // An object made without init rejects calls, and the error names the class and method.
        fails(eng.call(make("DoubleFFT_1D"), "complexForward", list(1, 0)), "DoubleFFT_1D.complexForward(): instance is not initialized.");
        fails(eng.call(make("FloatDST_3D"), "forward", list(1), new AussomBool(true)), "not initialized");
        // Sizes must be positive ints; a string in an int parameter gives an error naming the
        // parameter.
        fails(eng.call(make("DoubleDCT_1D"), "init", i(0)), "N must be positive");
        fails(eng.call(make("FloatFFT_2D"), "init", i(2), i(-1)), "must be positive");
        fails(eng.call(make("DoubleDHT_1D"), "init", new AussomString("4")), "'N' must be an int");
        // The scale flag must be a bool.
        fails(eng.call(make("DoubleDCT_1D", i(2)), "forward", list(1, 2), new AussomString("yes")), "'Scale' must be a bool");
        // Offsets are converted to int, so 2^31 is out of range.
        fails(eng.call(make("DoubleFFT_1D", i(2)), "complexForwardOffset", list(1, 0, 2, 0), i(1L << 31)), "out of int range");
        AussomList mixed = list(1);
        mixed.add(new AussomString("2"));
        // List elements must be numbers, and the error gives the index of the first bad one.
        fails(eng.call(make("DoubleDHT_1D", i(2)), "forward", mixed), "list element at index 1 is not a number");
    }

    @Test
    void nestedInputMustMatchTheShape() throws Exception {
        AussomList ragged = new AussomList();
        // Two rows, of lengths 2 and 1.
        ragged.add(list(1, 2));
        ragged.add(list(3));
        // For 2D input the outer length must equal rows and each row must have the column count;
        // the bad row here is row 1.
        fails(eng.call(make("DoubleDCT_2D", i(2), i(2)), "forward2D", ragged, new AussomBool(false)),
                "row 1 has length 1 but columns is 2");
        fails(eng.call(make("FloatDHT_2D", i(3), i(2)), "forward2D", ragged), "outer length 2 does not match rows 3");

        AussomList cube = new AussomList();
        cube.add(ragged);
        cube.add(ragged);
        // Complex 3D input doubles the column count to 2 × 2 = 4, so rows of length 2 are too
        // short.
        fails(eng.call(make("DoubleFFT_3D", i(2), i(2), i(2)), "complexForward3D", cube), "slice 0 row 0 has length 2 but columns is 4");
        AussomList notList = new AussomList();
        notList.add(new AussomDouble(1));
        notList.add(new AussomDouble(1));
        // Each element of the outer list must itself be a list.
        fails(eng.call(make("FloatDST_3D", i(2), i(2), i(2)), "forward3D", notList, new AussomBool(true)), "slice 0 is not a list");
    }
}

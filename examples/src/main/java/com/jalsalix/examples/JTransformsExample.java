/*
 * Registers the jtransforms classes with an Engine, builds a real list and an interleaved complex
 * list from the command-line numbers, and drives each class through eng.call the way a script
 * would. The one-dimensional FFT object's forward result feeds its own inverse, and IOUtils later
 * compares that inverse with the complex input, so those calls must run in this order. Most calls
 * go to eng.call directly, so an error value is printed rather than stopping the run; only
 * construct throws on one.
 */
package com.jalsalix.examples;

import com.aussom.Engine;
import com.aussom.ast.astClass;
import com.aussom.types.AussomBool;
import com.aussom.types.AussomDouble;
import com.aussom.types.AussomInt;
import com.aussom.types.AussomList;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomType;
import com.jalsalix.aussom.AussomDoubleDCT_1D;
import com.jalsalix.aussom.AussomDoubleFFT_1D;
import com.jalsalix.aussom.AussomDoubleFFT_2D;
import com.jalsalix.aussom.AussomDoubleLargeArray;
import com.jalsalix.aussom.AussomIOUtils;
import com.jalsalix.aussom.AussomJtransforms;

/**
 * Plays the interpreter for the jtransforms module: registers its classes, then calls them as a
 * script would. Usage: JTransformsExample [numbers...] (default 1 2 3 4).
 */
public class JTransformsExample {
    public static void main(String[] args) throws Exception {
        // Any arguments at all replace the default, and each must parse as a double, otherwise
        // Double.parseDouble throws NumberFormatException before any transform runs.
        String[] nums = args.length > 0 ? args : new String[] {"1", "2", "3", "4"};
        Engine eng = new Engine();
        eng.addClass(new astClass("DoubleFFT_1D", "jtransforms", false, AussomDoubleFFT_1D.class, "init"));
        eng.addClass(new astClass("DoubleFFT_2D", "jtransforms", false, AussomDoubleFFT_2D.class, "init"));
        eng.addClass(new astClass("DoubleDCT_1D", "jtransforms", false, AussomDoubleDCT_1D.class, "init"));
        eng.addClass(new astClass("DoubleLargeArray", "jtransforms", false, AussomDoubleLargeArray.class, "init"));
        // Only these two helper classes pass true and a null constructor name; they are made below
        // with instantiateObject, not through construct.
        eng.addClass(new astClass("IOUtils", "jtransforms", true, AussomIOUtils.class, null));
        eng.addClass(new astClass("JTransforms", "jtransforms", true, AussomJtransforms.class, null));

        // complex pairs each value with a zero imaginary part, so n inputs give 2n entries: 1 2 3
        // 4 becomes 1 0 2 0 3 0 4 0, while the transform size n stays 4.
        AussomList input = new AussomList();
        AussomList complex = new AussomList();
        for (String n : nums) {
            input.add(new AussomDouble(Double.parseDouble(n)));
            complex.add(new AussomDouble(Double.parseDouble(n)));
            complex.add(new AussomDouble(0));
        }
        AussomInt n = new AussomInt(nums.length);
        System.out.println("input:                " + input);

        AussomType fft = construct(eng, "DoubleFFT_1D", n);
        AussomType spectrum = eng.call((AussomObject) fft, "complexForward", complex);
        System.out.println("complex FFT:          " + spectrum);
        // true is passed as the scaling flag, so the inverse should undo the forward transform;
        // back is the list the RMSE step later compares with complex.
        AussomType back = eng.call((AussomObject) fft, "complexInverse", spectrum, new AussomBool(true));
        System.out.println("inverse FFT:          " + back);

        AussomType dct = construct(eng, "DoubleDCT_1D", n);
        System.out.println("DCT (scaled):         " + eng.call((AussomObject) dct, "forward", input, new AussomBool(true)));

        // A 2 x 2 complex grid built from the first four input values.
        AussomList grid = new AussomList();
        for (int r = 0; r < 2; r++) {
            AussomList row = new AussomList();
            for (int c = 0; c < 2; c++) {
                // The modulo wraps short inputs: with one value every cell takes index 0; with
                // two, cells (0,0), (0,1), (1,0), (1,1) take indexes 0, 1, 0, 1. Each cell adds a
                // real value and a zero imaginary part, so each row holds 4 entries.
                row.add(input.getValue().get((2 * r + c) % input.getValue().size()));
                row.add(new AussomDouble(0));
            }
            grid.add(row);
        }
        // The plan is fixed at 2 x 2 to match the grid, whatever the input length.
        AussomType fft2 = construct(eng, "DoubleFFT_2D", new AussomInt(2), new AussomInt(2));
        System.out.println("2D FFT of " + grid + ": " + eng.call((AussomObject) fft2, "complexForward2D", grid));

        // This object is filled by fromList, not built through construct, so its init method is
        // never called here.
        AussomObject large = eng.instantiateObject("DoubleLargeArray");
        eng.call(large, "fromList", input);
        System.out.println("DoubleLargeArray:     length " + eng.call(large, "length")
                + ", values " + eng.call(large, "toList"));

        AussomObject io = eng.instantiateObject("IOUtils");
        // Both lists hold interleaved real and imaginary parts, so the input with zero imaginary
        // parts is compared entry by entry with the inverse result.
        System.out.println("RMSE input/roundtrip: " + eng.call(io, "computeRmseListD", complex, back));

        System.out.println("JTransforms.info():   " + eng.call(eng.instantiateObject("JTransforms"), "info"));
    }

    /** new ClassName(args): a fresh object whose constructor method runs with the arguments. */
    static AussomType construct(Engine eng, String cls, AussomType... args) throws Exception {
        AussomObject obj = eng.instantiateObject(cls);
        // construct returns what init returns, not obj; callers cast that value to AussomObject,
        // so this relies on init returning the object itself.
        AussomType r = eng.call(obj, "init", args);
        if (r.isEx())
            throw new IllegalStateException(r.toString());
        return r;
    }
}

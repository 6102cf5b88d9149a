/*
 * Converts values passed in from Aussom scripts into the Java primitives, arrays and JLargeArrays
 * objects that the transform code uses, and converts result arrays back into nested AussomList
 * values. Each require or to method checks the runtime class of its argument. It either returns
 * the converted value or throws an aussomException whose message starts with the caller's op label
 * and, where one is given, the argument name. The nested converters call requireList for the outer
 * list and numberToDouble for each element, while each from converter builds a level by calling
 * the next lower one. The class holds no fields, so no state carries over between calls and the
 * helpers can be called in any order.
 */
package com.jalsalix.aussom;

import com.aussom.Environment;
import com.aussom.ast.astClass;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomBool;
import com.aussom.types.AussomDouble;
import com.aussom.types.AussomInt;
import com.aussom.types.AussomList;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;
import com.aussom.types.cType;

import java.util.ArrayList;

import pl.edu.icm.jlargearrays.DoubleLargeArray;
import pl.edu.icm.jlargearrays.FloatLargeArray;

/**
 * Helpers shared by the dynamic JTransforms wrapper methods.
 *
 * These translate between Aussom-side dynamic argument types (AussomInt,
 * AussomDouble, AussomList, AussomObject wrapping a JLargeArrays
 * DoubleLargeArray, etc.) and the Java primitives / array types that
 * JTransforms operates on. Most methods take an `op` label used to
 * prefix any aussomException messages so the caller can tell which
 * Aussom method raised the error.
 *
 * Utils methods
 *      requireInt            - AussomType as int w/ range check.
 *      requireLong           - AussomType as long.
 *      requireBool           - AussomType as boolean.
 *      requireDouble         - AussomType as double (int coerces).
 *      requireString         - AussomType as String.
 *      requireList           - AussomType as AussomList.
 *      toDoubleArray         - AussomList of numbers to double[].
 *      toFloatArray          - AussomList of numbers to float[].
 *      toDouble2D            - AussomList of AussomLists to double[][].
 *      toFloat2D             - AussomList of AussomLists to float[][].
 *      toDouble3D            - AussomList of AussomLists of AussomLists to double[][][].
 *      toFloat3D             - AussomList of AussomLists of AussomLists to float[][][].
 *      fromDoubleArray       - double[] to AussomList.
 *      fromFloatArray        - float[] to AussomList.
 *      fromDouble2D          - double[][] to AussomList of AussomLists.
 *      fromFloat2D           - float[][] to AussomList of AussomLists.
 *      fromDouble3D          - double[][][] to nested AussomLists.
 *      fromFloat3D           - float[][][] to nested AussomLists.
 *      toIntArray            - AussomList of ints to int[].
 *      isNullArg             - True if the argument is null or an Aussom null.
 *      requireDoubleLarge    - Extract DoubleLargeArray from AussomObject wrapper.
 *      requireFloatLarge     - Extract FloatLargeArray from AussomObject wrapper.
 *      findClass             - Aussom class lookup against Environment.
 */
final class JtUtil {
    /**
     * Private constructor.
     */
    private JtUtil() { }

    /**
     * Accepts only AussomInt and narrows the long it holds to int after a range check. For
     * example, 3000000000 exceeds Integer.MAX_VALUE (2147483647) and throws instead of wrapping to
     * a negative int. An AussomDouble such as 4.0 is rejected rather than truncated.
     */
    static int requireInt(AussomType arg, String op, String name) throws aussomException {
        if (arg instanceof AussomInt) {
            long v = ((AussomInt)arg).getValue();
            if ((v > Integer.MAX_VALUE) || (v < Integer.MIN_VALUE))
                throw new aussomException(op + ": '" + name + "' value " + v + " is out of int range.");
            return (int)v;
        }
        throw new aussomException(op + ": '" + name + "' must be an int.");
    }

    /**
     * Returns the AussomInt value unchanged with no range check, since it is already read as a
     * long; doubles are rejected here as well.
     */
    static long requireLong(AussomType arg, String op, String name) throws aussomException {
        if (arg instanceof AussomInt)
            return ((AussomInt)arg).getValue();
        throw new aussomException(op + ": '" + name + "' must be an int.");
    }

    /**
     * Only AussomBool is accepted, so ints such as 0 or 1 are not treated as booleans.
     */
    static boolean requireBool(AussomType arg, String op, String name) throws aussomException {
        if (arg instanceof AussomBool)
            return ((AussomBool)arg).getValue();
        throw new aussomException(op + ": '" + name + "' must be a bool.");
    }

    /**
     * Unlike requireInt, this widens an AussomInt to double, so 3 becomes 3.0. An int whose
     * magnitude exceeds 2^53 rounds to the nearest representable double.
     */
    static double requireDouble(AussomType arg, String op, String name) throws aussomException {
        if (arg instanceof AussomDouble)
            return ((AussomDouble)arg).getValue();
        if (arg instanceof AussomInt)
            return ((AussomInt)arg).getValue();
        throw new aussomException(op + ": '" + name + "' must be a number.");
    }

    /**
     * Returns getValueString of an AussomString; an argument of any other class throws.
     */
    static String requireString(AussomType arg, String op, String name) throws aussomException {
        if (arg instanceof AussomString)
            return ((AussomString)arg).getValueString();
        throw new aussomException(op + ": '" + name + "' must be a string.");
    }

    /**
     * Returns the argument object itself rather than a copy, so the caller works on the same list
     * the script passed.
     */
    static AussomList requireList(AussomType arg, String op, String name) throws aussomException {
        if (arg instanceof AussomList)
            return (AussomList)arg;
        throw new aussomException(op + ": '" + name + "' must be a list.");
    }

    /**
     * Per-element conversion shared by every list-to-array helper here. Ints widen to double, so a
     * list [1, 2.5] yields 1.0 and 2.5. The idx it reports is whatever position the caller passes;
     * the 2D and 3D converters pass the column within the row.
     */
    static double numberToDouble(AussomType v, String op, int idx) throws aussomException {
        if (v instanceof AussomDouble)
            return ((AussomDouble)v).getValue();
        if (v instanceof AussomInt)
            return ((AussomInt)v).getValue();
        throw new aussomException(op + ": list element at index " + idx + " is not a number.");
    }

    @SuppressWarnings("unchecked")
    static double[] toDoubleArray(AussomType arg, String op, String name) throws aussomException {
        AussomList list = requireList(arg, op, name);
        ArrayList<AussomType> raw = list.getValue();
        double[] out = new double[raw.size()];
        for (int i = 0; i < raw.size(); i++)
            out[i] = numberToDouble(raw.get(i), op, i);
        return out;
    }

    @SuppressWarnings("unchecked")
    static float[] toFloatArray(AussomType arg, String op, String name) throws aussomException {
        AussomList list = requireList(arg, op, name);
        ArrayList<AussomType> raw = list.getValue();
        float[] out = new float[raw.size()];
        for (int i = 0; i < raw.size(); i++)
            out[i] = (float)numberToDouble(raw.get(i), op, i);
        return out;
    }

    @SuppressWarnings("unchecked")
    static double[][] toDouble2D(AussomType arg, int rows, int columns, String op, String name) throws aussomException {
        AussomList outer = requireList(arg, op, name);
        ArrayList<AussomType> rawOuter = outer.getValue();
        if (rawOuter.size() != rows)
            throw new aussomException(op + ": '" + name + "' outer length " + rawOuter.size() + " does not match rows " + rows + ".");

        // Allocated at full size before any row is examined; if a later row fails, the partly
        // filled array is simply dropped as the exception propagates.
        double[][] out = new double[rows][columns];
        for (int r = 0; r < rows; r++) {
            AussomType inner = rawOuter.get(r);
            if (!(inner instanceof AussomList))
                throw new aussomException(op + ": '" + name + "' row " + r + " is not a list.");
            ArrayList<AussomType> rawInner = ((AussomList)inner).getValue();
            if (rawInner.size() != columns)
                throw new aussomException(op + ": '" + name + "' row " + r + " has length " + rawInner.size() + " but columns is " + columns + ".");
            for (int c = 0; c < columns; c++)
                out[r][c] = numberToDouble(rawInner.get(c), op, c);
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    static float[][] toFloat2D(AussomType arg, int rows, int columns, String op, String name) throws aussomException {
        AussomList outer = requireList(arg, op, name);
        ArrayList<AussomType> rawOuter = outer.getValue();
        if (rawOuter.size() != rows)
            throw new aussomException(op + ": '" + name + "' outer length " + rawOuter.size() + " does not match rows " + rows + ".");

        float[][] out = new float[rows][columns];
        for (int r = 0; r < rows; r++) {
            AussomType inner = rawOuter.get(r);
            if (!(inner instanceof AussomList))
                throw new aussomException(op + ": '" + name + "' row " + r + " is not a list.");
            ArrayList<AussomType> rawInner = ((AussomList)inner).getValue();
            if (rawInner.size() != columns)
                throw new aussomException(op + ": '" + name + "' row " + r + " has length " + rawInner.size() + " but columns is " + columns + ".");
            for (int c = 0; c < columns; c++)
                out[r][c] = (float)numberToDouble(rawInner.get(c), op, c);
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    static double[][][] toDouble3D(AussomType arg, int slices, int rows, int columns, String op, String name) throws aussomException {
        AussomList outer = requireList(arg, op, name);
        ArrayList<AussomType> rawSlices = outer.getValue();
        if (rawSlices.size() != slices)
            throw new aussomException(op + ": '" + name + "' outer length " + rawSlices.size() + " does not match slices " + slices + ".");

        double[][][] out = new double[slices][rows][columns];
        for (int s = 0; s < slices; s++) {
            AussomType midType = rawSlices.get(s);
            if (!(midType instanceof AussomList))
                throw new aussomException(op + ": '" + name + "' slice " + s + " is not a list.");
            ArrayList<AussomType> rawRows = ((AussomList)midType).getValue();
            if (rawRows.size() != rows)
                throw new aussomException(op + ": '" + name + "' slice " + s + " has " + rawRows.size() + " rows but expected " + rows + ".");

            for (int r = 0; r < rows; r++) {
                AussomType innerType = rawRows.get(r);
                if (!(innerType instanceof AussomList))
                    throw new aussomException(op + ": '" + name + "' slice " + s + " row " + r + " is not a list.");
                ArrayList<AussomType> rawCols = ((AussomList)innerType).getValue();
                if (rawCols.size() != columns)
                    throw new aussomException(op + ": '" + name + "' slice " + s + " row " + r + " has length " + rawCols.size() + " but columns is " + columns + ".");

                for (int c = 0; c < columns; c++)
                    out[s][r][c] = numberToDouble(rawCols.get(c), op, c);
            }
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    static float[][][] toFloat3D(AussomType arg, int slices, int rows, int columns, String op, String name) throws aussomException {
        AussomList outer = requireList(arg, op, name);
        ArrayList<AussomType> rawSlices = outer.getValue();
        if (rawSlices.size() != slices)
            throw new aussomException(op + ": '" + name + "' outer length " + rawSlices.size() + " does not match slices " + slices + ".");

        float[][][] out = new float[slices][rows][columns];
        for (int s = 0; s < slices; s++) {
            AussomType midType = rawSlices.get(s);
            if (!(midType instanceof AussomList))
                throw new aussomException(op + ": '" + name + "' slice " + s + " is not a list.");
            ArrayList<AussomType> rawRows = ((AussomList)midType).getValue();
            if (rawRows.size() != rows)
                throw new aussomException(op + ": '" + name + "' slice " + s + " has " + rawRows.size() + " rows but expected " + rows + ".");

            for (int r = 0; r < rows; r++) {
                AussomType innerType = rawRows.get(r);
                if (!(innerType instanceof AussomList))
                    throw new aussomException(op + ": '" + name + "' slice " + s + " row " + r + " is not a list.");
                ArrayList<AussomType> rawCols = ((AussomList)innerType).getValue();
                if (rawCols.size() != columns)
                    throw new aussomException(op + ": '" + name + "' slice " + s + " row " + r + " has length " + rawCols.size() + " but columns is " + columns + ".");

                for (int c = 0; c < columns; c++)
                    out[s][r][c] = (float)numberToDouble(rawCols.get(c), op, c);
            }
        }
        return out;
    }

    /**
     * Wraps each value in a new AussomDouble in array order, so an empty array gives an empty
     * list. A null array throws NullPointerException from the for-each loop.
     */
    static AussomList fromDoubleArray(double[] arr) {
        AussomList out = new AussomList();
        for (double v : arr)
            out.add(new AussomDouble(v));
        return out;
    }

    /**
     * Each float is widened to double before wrapping, which is exact, so 0.1f shows up in the
     * list as 0.10000000149011612.
     */
    static AussomList fromFloatArray(float[] arr) {
        AussomList out = new AussomList();
        for (float v : arr)
            out.add(new AussomDouble(v));
        return out;
    }

    /**
     * Each row becomes its own inner list via fromDoubleArray, so rows keep their own lengths and
     * nothing forces a rectangular shape on the way out.
     */
    static AussomList fromDouble2D(double[][] arr) {
        AussomList out = new AussomList();
        for (double[] row : arr)
            out.add(fromDoubleArray(row));
        return out;
    }

    /**
     * Builds one inner list per row through fromFloatArray, so the values arrive as widened
     * doubles.
     */
    static AussomList fromFloat2D(float[][] arr) {
        AussomList out = new AussomList();
        for (float[] row : arr)
            out.add(fromFloatArray(row));
        return out;
    }

    /**
     * Delegates each slice to fromDouble2D, giving three levels of lists that mirror the array's
     * nesting.
     */
    static AussomList fromDouble3D(double[][][] arr) {
        AussomList out = new AussomList();
        for (double[][] slice : arr)
            out.add(fromDouble2D(slice));
        return out;
    }

    /**
     * Delegates each slice to fromFloat2D, giving three levels of lists of widened values.
     */
    static AussomList fromFloat3D(float[][][] arr) {
        AussomList out = new AussomList();
        for (float[][] slice : arr)
            out.add(fromFloat2D(slice));
        return out;
    }

    @SuppressWarnings("unchecked")
    static int[] toIntArray(AussomType arg, String op, String name) throws aussomException {
        AussomList list = requireList(arg, op, name);
        ArrayList<AussomType> raw = list.getValue();
        int[] out = new int[raw.size()];
        for (int i = 0; i < raw.size(); i++) {
            AussomType v = raw.get(i);
            if (!(v instanceof AussomInt))
                throw new aussomException(op + ": list element at index " + i + " is not an int.");
            long lv = ((AussomInt)v).getValue();
            if ((lv > Integer.MAX_VALUE) || (lv < Integer.MIN_VALUE))
                throw new aussomException(op + ": list element at index " + i + " is out of int range.");
            out[i] = (int)lv;
        }
        return out;
    }

    /**
     * Covers both a missing Java reference and an Aussom value whose type tag is cNull. The null
     * test comes first, so getType is never called on a null reference.
     */
    static boolean isNullArg(AussomType arg) {
        return ((arg == null) || (arg.getType() == cType.cNull));
    }

    /**
     * Unwraps in three steps: the argument must be an AussomObject, its extern object must be an
     * AussomDoubleLargeArray, and that wrapper's array must be non-null. The first two failures
     * share one message, while the third marks a wrapper that exists but holds no array.
     */
    static DoubleLargeArray requireDoubleLarge(AussomType arg, String op, String name) throws aussomException {
        if (!(arg instanceof AussomObject))
            throw new aussomException(op + ": '" + name + "' must be a DoubleLargeArray.");
        Object ext = ((AussomObject)arg).getExternObject();
        if (!(ext instanceof AussomDoubleLargeArray))
            throw new aussomException(op + ": '" + name + "' must be a DoubleLargeArray.");
        DoubleLargeArray a = ((AussomDoubleLargeArray)ext).getArray();
        if (a == null)
            throw new aussomException(op + ": '" + name + "' DoubleLargeArray is not initialized.");
        return a;
    }

    /**
     * Lookup for an Aussom class definition on the env's engine. Tries an
     * exact name match first, then falls back to a case-insensitive match.
     */
    static astClass findClass(Environment env, String className) {
        // An exact hit from getClassByName returns at once and skips the scan.
        astClass exact = env.getEngine().getClassByName(className);
        if (exact != null)
            return exact;
        // The fallback walks every key of the class map. If several names differ only in case, the
        // result is whichever matching key the iteration reaches first. When nothing matches, null
        // is returned rather than an exception, so callers must check for it.
        for (String key : env.getEngine().getClasses().keySet()) {
            if (key.equalsIgnoreCase(className))
                return env.getEngine().getClasses().get(key);
        }
        return null;
    }

    /**
     * Follows the same three checks as requireDoubleLarge for the float wrapper. A double wrapper
     * passed here fails the second check, because nothing converts between the two precisions.
     */
    static FloatLargeArray requireFloatLarge(AussomType arg, String op, String name) throws aussomException {
        if (!(arg instanceof AussomObject))
            throw new aussomException(op + ": '" + name + "' must be a FloatLargeArray.");
        Object ext = ((AussomObject)arg).getExternObject();
        if (!(ext instanceof AussomFloatLargeArray))
            throw new aussomException(op + ": '" + name + "' must be a FloatLargeArray.");
        FloatLargeArray a = ((AussomFloatLargeArray)ext).getArray();
        if (a == null)
            throw new aussomException(op + ": '" + name + "' FloatLargeArray is not initialized.");
        return a;
    }
}

/*
 * Holds one JLargeArrays double vector behind an Aussom object and indexes it with 64-bit longs.
 * init, initConstant and fromList create or replace the vector. Every other script method first
 * calls requireArray, so it fails with a message until one of those has run. copy builds a
 * separate vector and turns it into a new script object through wrap, which looks up the script
 * class by name. Bad lengths in init and initConstant come back as an Aussom exception value,
 * while index and range errors elsewhere are thrown.
 */
package com.jalsalix.aussom;

import com.aussom.Environment;
import com.aussom.ast.astClass;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomBool;
import com.aussom.types.AussomDouble;
import com.aussom.types.AussomException;
import com.aussom.types.AussomInt;
import com.aussom.types.AussomList;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomType;

import java.util.ArrayList;

import pl.edu.icm.jlargearrays.DoubleLargeArray;

/**
 * Aussom wrapper around JLargeArrays' {@link DoubleLargeArray}.
 * <p>
 * A double-precision vector that can hold more than
 * <code>Integer.MAX_VALUE</code> elements.
 * Methods accept and return long indices/lengths.
 */
public class AussomDoubleLargeArray {
    /**
     * Null until an initializer succeeds. The package-private getter and setter below let other
     * classes in this package read or replace it without that check.
     */
    private DoubleLargeArray array = null;

    DoubleLargeArray getArray() {
        return this.array;
    }

    void setArray(DoubleLargeArray array) {
        this.array = array;
    }

    /**
     * DoubleLargeArray(Long Length)
     */
    public AussomType init(Environment env, ArrayList<AussomType> args) throws aussomException {
        long n = JtUtil.requireLong(args.get(0), "DoubleLargeArray()", "Length");
        // A negative length returns an exception value instead of throwing. In that case the field
        // keeps whatever it held before.
        if (n < 0L) {
            return new AussomException("DoubleLargeArray(): Length must be non-negative.");
        }
        try {
            // A zero length is built from an empty Java array rather than the length constructor.
            // Any RuntimeException from the library is returned as an Aussom exception value.
            this.array = n == 0 ? new DoubleLargeArray(new double[0]) : new DoubleLargeArray(n);
        } catch (RuntimeException e) {
            return new AussomException("DoubleLargeArray(): " + e.getMessage());
        }
        return env.getClassInstance();
    }

    /**
     * DoubleLargeArray.initConstant(Long Length, Double Constant)
     */
    public AussomType initConstant(Environment env, ArrayList<AussomType> args) throws aussomException {
        long n = JtUtil.requireLong(args.get(0), "DoubleLargeArray.initConstant()", "Length");
        // Constant is read before Length is checked. A wrong Constant type is therefore reported
        // even when Length is also negative.
        double v = JtUtil.requireDouble(args.get(1), "DoubleLargeArray.initConstant()", "Constant");
        if (n < 0L) {
            return new AussomException("DoubleLargeArray.initConstant(): Length must be non-negative.");
        }
        try {
            this.array = n == 0 ? new DoubleLargeArray(new double[0]) : new DoubleLargeArray(n, v);
        } catch (RuntimeException e) {
            return new AussomException("DoubleLargeArray.initConstant(): " + e.getMessage());
        }
        return env.getClassInstance();
    }

    /**
     * DoubleLargeArray.fromList(List Values) -- constructs an array from an Aussom list of numbers.
     */
    public AussomType fromList(Environment env, ArrayList<AussomType> args) throws aussomException {
        AussomList list = JtUtil.requireList(args.get(0), "DoubleLargeArray.fromList()", "Values");
        ArrayList<AussomType> raw = list.getValue();
        // Sized from the list's int size and filled with int indices. The loop converts each entry
        // through numberToDouble, which gets the position for its error message.
        DoubleLargeArray arr = new DoubleLargeArray(new double[raw.size()]);
        for (int i = 0; i < raw.size(); i++) {
            arr.setDouble(i, JtUtil.numberToDouble(raw.get(i), "DoubleLargeArray.fromList()", i));
        }
        // Assigned only after every element converted. If any entry fails, the previous array is
        // kept.
        this.array = arr;
        return env.getClassInstance();
    }

    /**
     * DoubleLargeArray.length() -> AussomInt. Length is returned as a 64-bit integer.
     */
    public AussomType length(Environment env, ArrayList<AussomType> args) throws aussomException {
        requireArray("length");
        // The length is a long and is wrapped as-is.
        return new AussomInt(this.array.length());
    }

    /**
     * DoubleLargeArray.getDouble(Long Index)
     */
    public AussomType getDouble(Environment env, ArrayList<AussomType> args) throws aussomException {
        requireArray("getDouble");
        long i = JtUtil.requireLong(args.get(0), "DoubleLargeArray.getDouble()", "Index");
        // Valid indices run from 0 to length - 1. For length 5, index 5 or -1 throws.
        if (i < 0L || i >= this.array.length()) {
            throw new aussomException("DoubleLargeArray.getDouble(): Index " + i
                    + " out of range [0," + this.array.length() + ").");
        }
        return new AussomDouble(this.array.getDouble(i));
    }

    /**
     * DoubleLargeArray.setDouble(Long Index, Double Value)
     */
    public AussomType setDouble(Environment env, ArrayList<AussomType> args) throws aussomException {
        requireArray("setDouble");
        long i = JtUtil.requireLong(args.get(0), "DoubleLargeArray.setDouble()", "Index");
        double v = JtUtil.requireDouble(args.get(1), "DoubleLargeArray.setDouble()", "Value");
        if (i < 0L || i >= this.array.length()) {
            throw new aussomException("DoubleLargeArray.setDouble(): Index " + i
                    + " out of range [0," + this.array.length() + ").");
        }
        this.array.setDouble(i, v);
        return env.getClassInstance();
    }

    /**
     * DoubleLargeArray.fill(Double Value) -- sets every element to Value.
     */
    public AussomType fill(Environment env, ArrayList<AussomType> args) throws aussomException {
        requireArray("fill");
        double v = JtUtil.requireDouble(args.get(0), "DoubleLargeArray.fill()", "Value");
        // Fills element by element with a long counter, so lengths past Integer.MAX_VALUE are
        // covered.
        long n = this.array.length();
        for (long i = 0L; i < n; i++) {
            this.array.setDouble(i, v);
        }
        return env.getClassInstance();
    }

    /**
     * DoubleLargeArray.toList() -> list. Returns the full array as a list. Throws
     * if the length exceeds {@link Integer#MAX_VALUE} -- use toListRange for those
     * cases.
     */
    public AussomType toList(Environment env, ArrayList<AussomType> args) throws aussomException {
        requireArray("toList");
        long n = this.array.length();
        // Lists are indexed by int. A 3,000,000,000-element array throws here instead of being
        // partly copied.
        if (n > Integer.MAX_VALUE) {
            throw new aussomException("DoubleLargeArray.toList(): Array length " + n
                    + " exceeds Aussom list capacity. Use toListRange instead.");
        }
        AussomList out = new AussomList();
        for (long i = 0; i < n; i++) {
            out.add(new AussomDouble(this.array.getDouble(i)));
        }
        return out;
    }

    /**
     * DoubleLargeArray.toListRange(Long Start, Long End) -> list. Returns elements
     * in the half-open range [Start, End).
     */
    public AussomType toListRange(Environment env, ArrayList<AussomType> args) throws aussomException {
        requireArray("toListRange");
        long start = JtUtil.requireLong(args.get(0), "DoubleLargeArray.toListRange()", "Start");
        long end = JtUtil.requireLong(args.get(1), "DoubleLargeArray.toListRange()", "End");
        long n = this.array.length();
        // The range is half-open. For length 10, [3,7) yields 4 elements, [10,10) yields an empty
        // list, and [7,3) or [0,11) throw.
        if (start < 0L || end > n || start > end) {
            throw new aussomException("DoubleLargeArray.toListRange(): Invalid range "
                    + "[" + start + "," + end + ") for length " + n + ".");
        }
        // Checked only after the bounds test, so its subtraction operates on a valid, non-negative
        // span.
        if (end - start > Integer.MAX_VALUE) {
            throw new aussomException("DoubleLargeArray.toListRange(): Range length "
                    + (end - start) + " exceeds Aussom list capacity.");
        }
        AussomList out = new AussomList();
        for (long i = start; i < end; i++) {
            out.add(new AussomDouble(this.array.getDouble(i)));
        }
        return out;
    }

    /**
     * DoubleLargeArray.copy() -> DoubleLargeArray. Deep copy.
     */
    public AussomType copy(Environment env, ArrayList<AussomType> args) throws aussomException {
        requireArray("copy");
        // Empty arrays follow the same empty-Java-array rule as init. The element-wise loop gives
        // the copy its own storage, so later writes to either array do not reach the other.
        DoubleLargeArray dup = this.array.length() == 0 ? new DoubleLargeArray(new double[0])
                : new DoubleLargeArray(this.array.length());
        long n = this.array.length();
        for (long i = 0; i < n; i++) {
            dup.setDouble(i, this.array.getDouble(i));
        }
        return AussomDoubleLargeArray.wrap(env, dup);
    }

    /**
     * DoubleLargeArray.equalsTo(DoubleLargeArray Other) -> Bool. Element-wise equality.
     */
    public AussomType equalsTo(Environment env, ArrayList<AussomType> args) throws aussomException {
        requireArray("equalsTo");
        AussomType other = args.get(0);
        // Anything that is not a wrapped DoubleLargeArray compares as false rather than raising an
        // error.
        if (!(other instanceof AussomObject)) return new AussomBool(false);
        Object ext = ((AussomObject) other).getExternObject();
        if (!(ext instanceof AussomDoubleLargeArray)) return new AussomBool(false);
        DoubleLargeArray o = ((AussomDoubleLargeArray) ext).array;
        // An uninitialized other array, or one of different length, is unequal without any element
        // being read.
        if (o == null || o.length() != this.array.length()) return new AussomBool(false);
        long n = this.array.length();
        for (long i = 0; i < n; i++) {
            // Uses Java's double !=. An array holding NaN is therefore never equal even to itself,
            // while 0.0 and -0.0 count as equal.
            if (this.array.getDouble(i) != o.getDouble(i)) return new AussomBool(false);
        }
        return new AussomBool(true);
    }

    private void requireArray(String op) throws aussomException {
        if (this.array == null) {
            throw new aussomException("DoubleLargeArray." + op + "(): Array is not initialized.");
        }
    }

    /**
     * Internal helper for building result objects (e.g. from copy) of the correct Aussom class.
     */
    static AussomObject wrap(Environment env, DoubleLargeArray arr) throws aussomException {
        // Looks up the script-side class by name. If that class is not loaded, no result object
        // can be built, so this throws.
        astClass classDef = JtUtil.findClass(env, "DoubleLargeArray");
        if (classDef == null) {
            throw new aussomException("DoubleLargeArray: class definition is not loaded.");
        }
        AussomObject obj = new AussomObject(classDef);
        obj.setClassDef(classDef);
        // A fresh wrapper is attached as the extern object. Script calls on the returned object
        // then reach this class with the given array already set.
        AussomDoubleLargeArray wrapper = new AussomDoubleLargeArray();
        wrapper.setArray(arr);
        obj.setExternObject(wrapper);
        return obj;
    }
}

/*
 * Keeps a single JLargeArrays float buffer behind an Aussom object and gives scripts indexed,
 * bounds-checked access to it using long indices. One of init, initConstant or fromList must set
 * the buffer first; every other script method calls requireArray and fails until then. Script
 * values arrive as doubles and are narrowed to float on write, while reads widen them back into
 * AussomDouble. The static wrap builds a fresh Aussom object around an existing buffer, which copy
 * uses to return an independent duplicate.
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

import pl.edu.icm.jlargearrays.FloatLargeArray;

/**
 * Aussom wrapper around pl.edu.icm.jlargearrays.FloatLargeArray — a JLargeArrays
 * backed single-precision float array indexed with long values.
 *
 * Aussom usage:
 *   arr := new FloatLargeArray(Length);          // or .initConstant(Length, Constant)
 *   arr.setFloat(Index, Value);
 *   v := arr.getFloat(Index);
 *   arr.fill(Constant);
 *   l := arr.toList();                            // Length <= 2^31-1
 *   sub := arr.toListRange(Start, End);           // Subrange
 *   j := arr.length();
 */
public class AussomFloatLargeArray {
    /**
     * Null until one of the initializers succeeds; requireArray guards every accessor on this.
     */
    private FloatLargeArray array = null;

    /**
     * Package-private access to the wrapped buffer for other classes in this package.
     */
    FloatLargeArray getArray() {
        return this.array;
    }

    /**
     * Used by wrap to attach a buffer without going through a script initializer.
     */
    void setArray(FloatLargeArray arr) {
        this.array = arr;
    }

    //init(Length)
    public AussomType init(Environment env, ArrayList<AussomType> args) throws aussomException {
        long len = JtUtil.requireLong(args.get(0), "FloatLargeArray()", "Length");
        // A negative length is returned as an AussomException value rather than thrown, unlike the
        // index errors below, which throw aussomException.
        if (len < 0) {
            return new AussomException("FloatLargeArray(): Length must be non-negative.");
        }
        try {
            // Length zero is built from an empty float[]; only positive lengths use the
            // long-length constructor.
            this.array = len == 0 ? new FloatLargeArray(new float[0]) : new FloatLargeArray(len);
        } catch (RuntimeException e) {
            // Any RuntimeException from the library comes back as a returned error carrying its
            // message, and this.array keeps its previous value because the assignment never
            // happens.
            return new AussomException("FloatLargeArray(): " + e.getMessage());
        }
        return env.getClassInstance();
    }

    //initConstant(Length, Constant)
    public AussomType initConstant(Environment env, ArrayList<AussomType> args) throws aussomException {
        long len = JtUtil.requireLong(args.get(0), "FloatLargeArray.initConstant()", "Length");
        // Constant is read before the length check and narrowed to float when the array is filled;
        // a zero length ignores it.
        double constant = JtUtil.requireDouble(args.get(1), "FloatLargeArray.initConstant()", "Constant");
        if (len < 0) {
            return new AussomException("FloatLargeArray.initConstant(): Length must be non-negative.");
        }
        try {
            this.array = len == 0 ? new FloatLargeArray(new float[0]) : new FloatLargeArray(len, (float) constant);
        } catch (RuntimeException e) {
            return new AussomException("FloatLargeArray.initConstant(): " + e.getMessage());
        }
        return env.getClassInstance();
    }

    //fromList(Values)
    public AussomType fromList(Environment env, ArrayList<AussomType> args) throws aussomException {
        AussomList list = JtUtil.requireList(args.get(0), "FloatLargeArray.fromList()", "Values");
        ArrayList<AussomType> raw = list.getValue();
        // The buffer is sized from the list up front, so an empty list gives a zero-length array.
        FloatLargeArray la = new FloatLargeArray(new float[raw.size()]);
        for (int i = 0; i < raw.size(); i++) {
            // Each element must be numeric, and the index i is passed so an error names the
            // offending position. Because this.array is assigned only after the loop, a failure
            // leaves the earlier buffer in place.
            double d = JtUtil.numberToDouble(raw.get(i), "FloatLargeArray.fromList()", i);
            la.setFloat(i, (float) d);
        }
        this.array = la;
        return env.getClassInstance();
    }

    //length()
    public AussomType length(Environment env, ArrayList<AussomType> args) throws aussomException {
        requireArray("length");
        return new AussomInt(this.array.length());
    }

    //getFloat(Index) -> Float
    public AussomType getFloat(Environment env, ArrayList<AussomType> args) throws aussomException {
        requireArray("getFloat");
        long idx = JtUtil.requireLong(args.get(0), "FloatLargeArray.getFloat()", "Index");
        // Half-open range check: for length 5, indices 0 to 4 pass and 5 is rejected, as is any
        // index on an empty array.
        if (idx < 0 || idx >= this.array.length()) {
            throw new aussomException("FloatLargeArray.getFloat(): Index " + idx +
                    " out of range [0," + this.array.length() + ").");
        }
        // The stored float is widened to double for the script, so a value like 0.1 set earlier
        // reads back as the nearest float rather than exactly 0.1.
        return new AussomDouble(this.array.getFloat(idx));
    }

    //setFloat(Index, Value)
    public AussomType setFloat(Environment env, ArrayList<AussomType> args) throws aussomException {
        requireArray("setFloat");
        long idx = JtUtil.requireLong(args.get(0), "FloatLargeArray.setFloat()", "Index");
        double value = JtUtil.requireDouble(args.get(1), "FloatLargeArray.setFloat()", "Value");
        if (idx < 0 || idx >= this.array.length()) {
            throw new aussomException("FloatLargeArray.setFloat(): Index " + idx +
                    " out of range [0," + this.array.length() + ").");
        }
        // Narrowing to float happens here; doubles beyond float range become infinity.
        this.array.setFloat(idx, (float) value);
        // Returns the instance, so calls can be chained.
        return env.getClassInstance();
    }

    //fill(Value)
    public AussomType fill(Environment env, ArrayList<AussomType> args) throws aussomException {
        requireArray("fill");
        double value = JtUtil.requireDouble(args.get(0), "FloatLargeArray.fill()", "Value");
        long n = this.array.length();
        float f = (float) value;
        for (long i = 0; i < n; i++) {
            this.array.setFloat(i, f);
        }
        return env.getClassInstance();
    }

    //toList() -- errors if Length > Integer.MAX_VALUE
    public AussomType toList(Environment env, ArrayList<AussomType> args) throws aussomException {
        requireArray("toList");
        long n = this.array.length();
        // Lengths above Integer.MAX_VALUE are refused with a pointer to toListRange, which exports
        // a slice instead.
        if (n > Integer.MAX_VALUE) {
            throw new aussomException("FloatLargeArray.toList(): Array length " + n +
                    " exceeds Aussom list capacity. Use toListRange instead.");
        }
        AussomList out = new AussomList();
        for (long i = 0; i < n; i++) {
            out.add(new AussomDouble(this.array.getFloat(i)));
        }
        return out;
    }

    //toListRange(Start, End) -- subrange with End exclusive
    public AussomType toListRange(Environment env, ArrayList<AussomType> args) throws aussomException {
        requireArray("toListRange");
        long start = JtUtil.requireLong(args.get(0), "FloatLargeArray.toListRange()", "Start");
        long end = JtUtil.requireLong(args.get(1), "FloatLargeArray.toListRange()", "End");
        long n = this.array.length();
        // Start is inclusive and End is exclusive. On length 5, (2, 5) yields 3 values and (2, 2)
        // an empty list, while (3, 2) or an End of 6 throws.
        if (start < 0 || end > n || start > end) {
            throw new aussomException("FloatLargeArray.toListRange(): Invalid range [" +
                    start + "," + end + ") for length " + n + ".");
        }
        // Checked only after the range test, so end - start is already non-negative here.
        if (end - start > Integer.MAX_VALUE) {
            throw new aussomException("FloatLargeArray.toListRange(): Range length " +
                    (end - start) + " exceeds Aussom list capacity.");
        }
        AussomList out = new AussomList();
        for (long i = start; i < end; i++) {
            out.add(new AussomDouble(this.array.getFloat(i)));
        }
        return out;
    }

    //copy() -> @FloatLargeArray
    public AussomType copy(Environment env, ArrayList<AussomType> args) throws aussomException {
        requireArray("copy");
        // Builds a new buffer of the same length, filled element by element, so later writes to
        // either array do not affect the other.
        FloatLargeArray dup = this.array.length() == 0 ? new FloatLargeArray(new float[0])
                : new FloatLargeArray(this.array.length());
        long n = this.array.length();
        for (long i = 0; i < n; i++) {
            dup.setFloat(i, this.array.getFloat(i));
        }
        return wrap(env, dup);
    }

    //equalsTo(Other) -> boolean
    public AussomType equalsTo(Environment env, ArrayList<AussomType> args) throws aussomException {
        requireArray("equalsTo");
        AussomType other = args.get(0);
        // A non-object argument, an object of another extern type, an uninitialized other array or
        // a length mismatch each yield false rather than an error.
        if (!(other instanceof AussomObject)) {
            return new AussomBool(false);
        }
        Object ext = ((AussomObject) other).getExternObject();
        if (!(ext instanceof AussomFloatLargeArray)) {
            return new AussomBool(false);
        }
        FloatLargeArray otherArr = ((AussomFloatLargeArray) ext).array;
        if (otherArr == null || otherArr.length() != this.array.length()) {
            return new AussomBool(false);
        }
        long n = this.array.length();
        for (long i = 0; i < n; i++) {
            // Elements compare with float !=, so NaN never equals NaN and 0.0 equals -0.0; two
            // empty arrays compare equal.
            if (this.array.getFloat(i) != otherArr.getFloat(i)) {
                return new AussomBool(false);
            }
        }
        return new AussomBool(true);
    }

    private void requireArray(String method) throws aussomException {
        if (this.array == null) {
            throw new aussomException("FloatLargeArray." + method + "(): Array is not initialized.");
        }
    }

    static AussomObject wrap(Environment env, FloatLargeArray arr) throws aussomException {
        // Looks up the script-side FloatLargeArray class in the environment; without it no object
        // can be built, so this throws.
        astClass classDef = JtUtil.findClass(env, "FloatLargeArray");
        if (classDef == null) {
            throw new aussomException("FloatLargeArray: class definition is not loaded.");
        }
        AussomObject obj = new AussomObject(classDef);
        obj.setClassDef(classDef);
        // A fresh wrapper holds the given buffer directly, without copying, as the object's extern
        // value.
        AussomFloatLargeArray wrapper = new AussomFloatLargeArray();
        wrapper.setArray(arr);
        obj.setExternObject(wrapper);
        return obj;
    }
}

/*
 * Wraps one JTransforms DoubleDHT_1D plan of fixed length N so Aussom scripts can run discrete
 * Hartley transforms in place. As with the DCT wrappers, init must run first, and every other
 * method reaches the plan through require. Plain arrays come back as new Aussom values, while
 * Large inputs come back as the original argument. Unlike the DCT, the forward calls take no Scale
 * argument; only the inverse calls accept one.
 */
package com.jalsalix.aussom;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomType;

import java.util.ArrayList;

import org.jtransforms.dht.DoubleDHT_1D;

import pl.edu.icm.jlargearrays.DoubleLargeArray;

public class AussomDoubleDHT_1D {

    /**
     * Null until init builds a plan. A repeated init swaps in a plan of the new length.
     */
    private DoubleDHT_1D dht = null;

    /**
     * Rejects N of zero or below before construction, so a bad call leaves any existing plan in
     * place. Returns env.getClassInstance so construction yields the script object.
     */
    public AussomType init(Environment env, ArrayList<AussomType> args) throws aussomException {
        long n = JtUtil.requireLong(args.get(0), "DoubleDHT_1D()", "N");
        if (n <= 0) throw new aussomException("DoubleDHT_1D(): N must be positive.");
        this.dht = new DoubleDHT_1D(n);
        return env.getClassInstance();
    }

    /**
     * Guard used by all eight transform methods; op puts the caller's name into the error text.
     */
    private DoubleDHT_1D require(String op) throws aussomException {
        if (this.dht == null) throw new aussomException("DoubleDHT_1D." + op + "(): instance is not initialized.");
        return this.dht;
    }

    public AussomType forward(Environment env, ArrayList<AussomType> args) throws aussomException {
        DoubleDHT_1D d = require("forward");
        // Forward reads only A. The library's forward Hartley call has no scale flag, so argument
        // 1 is never consulted.
        double[] a = JtUtil.toDoubleArray(args.get(0), "DoubleDHT_1D.forward()", "A");
        d.forward(a);
        return JtUtil.fromDoubleArray(a);
    }

    public AussomType forwardOffset(Environment env, ArrayList<AussomType> args) throws aussomException {
        DoubleDHT_1D d = require("forwardOffset");
        double[] a = JtUtil.toDoubleArray(args.get(0), "DoubleDHT_1D.forwardOffset()", "A");
        // Offa is an int because it indexes a Java array; the Large counterpart reads a long.
        int offa = JtUtil.requireInt(args.get(1), "DoubleDHT_1D.forwardOffset()", "Offa");
        d.forward(a, offa);
        return JtUtil.fromDoubleArray(a);
    }

    public AussomType forwardLarge(Environment env, ArrayList<AussomType> args) throws aussomException {
        DoubleDHT_1D d = require("forwardLarge");
        DoubleLargeArray a = JtUtil.requireDoubleLarge(args.get(0), "DoubleDHT_1D.forwardLarge()", "A");
        d.forward(a);
        // The result is in the DoubleLargeArray taken from argument 0, so that argument is
        // returned rather than a converted copy.
        return args.get(0);
    }

    public AussomType forwardLargeOffset(Environment env, ArrayList<AussomType> args) throws aussomException {
        DoubleDHT_1D d = require("forwardLargeOffset");
        DoubleLargeArray a = JtUtil.requireDoubleLarge(args.get(0), "DoubleDHT_1D.forwardLargeOffset()", "A");
        long offa = JtUtil.requireLong(args.get(1), "DoubleDHT_1D.forwardLargeOffset()", "Offa");
        d.forward(a, offa);
        return args.get(0);
    }

    public AussomType inverse(Environment env, ArrayList<AussomType> args) throws aussomException {
        DoubleDHT_1D d = require("inverse");
        double[] a = JtUtil.toDoubleArray(args.get(0), "DoubleDHT_1D.inverse()", "A");
        // Inverse calls take Scale as their last argument; true asks the library to normalize the
        // result.
        boolean scale = JtUtil.requireBool(args.get(1), "DoubleDHT_1D.inverse()", "Scale");
        d.inverse(a, scale);
        return JtUtil.fromDoubleArray(a);
    }

    public AussomType inverseOffset(Environment env, ArrayList<AussomType> args) throws aussomException {
        DoubleDHT_1D d = require("inverseOffset");
        double[] a = JtUtil.toDoubleArray(args.get(0), "DoubleDHT_1D.inverseOffset()", "A");
        int offa = JtUtil.requireInt(args.get(1), "DoubleDHT_1D.inverseOffset()", "Offa");
        // The order is A, Offa, Scale, so Scale sits at index 2 here but at index 1 in inverse.
        boolean scale = JtUtil.requireBool(args.get(2), "DoubleDHT_1D.inverseOffset()", "Scale");
        d.inverse(a, offa, scale);
        return JtUtil.fromDoubleArray(a);
    }

    public AussomType inverseLarge(Environment env, ArrayList<AussomType> args) throws aussomException {
        DoubleDHT_1D d = require("inverseLarge");
        DoubleLargeArray a = JtUtil.requireDoubleLarge(args.get(0), "DoubleDHT_1D.inverseLarge()", "A");
        boolean scale = JtUtil.requireBool(args.get(1), "DoubleDHT_1D.inverseLarge()", "Scale");
        d.inverse(a, scale);
        return args.get(0);
    }

    public AussomType inverseLargeOffset(Environment env, ArrayList<AussomType> args) throws aussomException {
        DoubleDHT_1D d = require("inverseLargeOffset");
        DoubleLargeArray a = JtUtil.requireDoubleLarge(args.get(0), "DoubleDHT_1D.inverseLargeOffset()", "A");
        long offa = JtUtil.requireLong(args.get(1), "DoubleDHT_1D.inverseLargeOffset()", "Offa");
        boolean scale = JtUtil.requireBool(args.get(2), "DoubleDHT_1D.inverseLargeOffset()", "Scale");
        // Uses the long offset and the scale flag together on the large array, then returns
        // argument 0 as the other Large calls do.
        d.inverse(a, offa, scale);
        return args.get(0);
    }

}

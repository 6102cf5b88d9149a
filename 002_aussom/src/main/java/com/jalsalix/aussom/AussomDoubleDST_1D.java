package com.jalsalix.aussom;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomType;

import java.util.ArrayList;

import org.jtransforms.dst.DoubleDST_1D;

import pl.edu.icm.jlargearrays.DoubleLargeArray;

/**
 * 1D Discrete Sine transform of double-precision data. The Offset variants
 * start the transform at the given offset of the buffer.
 */
public class AussomDoubleDST_1D {
	/**
	 * Stays null until init succeeds. Every transform goes through require, so a call before init
	 * raises an aussomException instead of a NullPointerException.
	 */
	private DoubleDST_1D dst = null;

	/**
	 * Creates a DST instance for n double points.
	 * @param N Size of the data array
	 */
	public AussomType init(Environment env, ArrayList<AussomType> args) throws aussomException {
		// N fixes the transform length for every call. The Offset variants change only where the N
		// entries start, not how many there are.
		long n = JtUtil.requireLong(args.get(0), "DoubleDST_1D()", "N");
		// Checked before the field is assigned, so a rejected call leaves an earlier instance in
		// place.
		if (n <= 0) {
			throw new aussomException("DoubleDST_1D(): N must be positive.");
		}
		this.dst = new DoubleDST_1D(n);
		return env.getClassInstance();
	}

	private DoubleDST_1D require(String method) throws aussomException {
		// The method name is passed in so the error names the call that failed.
		if (this.dst == null) {
			throw new aussomException("DoubleDST_1D." + method + "(): instance is not initialized.");
		}
		return this.dst;
	}

	/**
	 * Computes the DST of the given array with offset 0 and returns the result.
	 * @param A Aussom number array.
	 * @param Scale If true the results are scaled.
	 */
	public AussomType forward(Environment env, ArrayList<AussomType> args) throws aussomException {
		DoubleDST_1D dst = require("forward");
		double[] a = JtUtil.toDoubleArray(args.get(0), "DoubleDST_1D.forward()", "A");
		// Unlike the DHT classes, the DST forward calls also take Scale, here at index 1.
		boolean scale = JtUtil.requireBool(args.get(1), "DoubleDST_1D.forward()", "Scale");
		dst.forward(a, scale);
		return JtUtil.fromDoubleArray(a);
	}

	/**
	 * Computes the DST of the given array starting at the given offset and returns the result.
	 * @param A Aussom number array.
	 * @param Offa Offset of A
	 * @param Scale If true the results are scaled.
	 */
	public AussomType forwardOffset(Environment env, ArrayList<AussomType> args) throws aussomException {
		DoubleDST_1D dst = require("forwardOffset");
		double[] a = JtUtil.toDoubleArray(args.get(0), "DoubleDST_1D.forwardOffset()", "A");
		// Java arrays are int-indexed, so the offset is an int. Entries offa through offa+N-1 are
		// transformed, so with N=8 and offa=4 the array needs at least 12 entries.
		int offa = JtUtil.requireInt(args.get(1), "DoubleDST_1D.forwardOffset()", "Offa");
		// Scale sits at index 2 here because Offa takes index 1.
		boolean scale = JtUtil.requireBool(args.get(2), "DoubleDST_1D.forwardOffset()", "Scale");
		dst.forward(a, offa, scale);
		// The whole array is returned, including the entries before offa.
		return JtUtil.fromDoubleArray(a);
	}

	/**
	 * Computes the DST of the given large array with offset 0, in place.
	 * @param A Double large array.
	 * @param Scale If true the results are scaled.
	 */
	public AussomType forwardLarge(Environment env, ArrayList<AussomType> args) throws aussomException {
		DoubleDST_1D dst = require("forwardLarge");
		DoubleLargeArray a = JtUtil.requireDoubleLarge(args.get(0), "DoubleDST_1D.forwardLarge()", "A");
		boolean scale = JtUtil.requireBool(args.get(1), "DoubleDST_1D.forwardLarge()", "Scale");
		dst.forward(a, scale);
		return args.get(0);
	}

	/**
	 * Computes the DST of the given large array starting at the given offset, in place.
	 * @param A Double large array.
	 * @param Offa Offset of A
	 * @param Scale If true the results are scaled.
	 */
	public AussomType forwardLargeOffset(Environment env, ArrayList<AussomType> args) throws aussomException {
		DoubleDST_1D dst = require("forwardLargeOffset");
		DoubleLargeArray a = JtUtil.requireDoubleLarge(args.get(0), "DoubleDST_1D.forwardLargeOffset()", "A");
		// DoubleLargeArray is long-indexed, so this offset is read as a long and may exceed the
		// int range.
		long offa = JtUtil.requireLong(args.get(1), "DoubleDST_1D.forwardLargeOffset()", "Offa");
		boolean scale = JtUtil.requireBool(args.get(2), "DoubleDST_1D.forwardLargeOffset()", "Scale");
		dst.forward(a, offa, scale);
		// Returns the argument itself, not a new wrapper, since a was transformed in place.
		return args.get(0);
	}

	/**
	 * Computes the inverse DST of the given array with offset 0 and returns the result.
	 * @param A Aussom number array.
	 * @param Scale If true the results are scaled.
	 */
	public AussomType inverse(Environment env, ArrayList<AussomType> args) throws aussomException {
		DoubleDST_1D dst = require("inverse");
		double[] a = JtUtil.toDoubleArray(args.get(0), "DoubleDST_1D.inverse()", "A");
		boolean scale = JtUtil.requireBool(args.get(1), "DoubleDST_1D.inverse()", "Scale");
		dst.inverse(a, scale);
		return JtUtil.fromDoubleArray(a);
	}

	/**
	 * Computes the inverse DST of the given array starting at the given offset and returns the result.
	 * @param A Aussom number array.
	 * @param Offa Offset of A
	 * @param Scale If true the results are scaled.
	 */
	public AussomType inverseOffset(Environment env, ArrayList<AussomType> args) throws aussomException {
		DoubleDST_1D dst = require("inverseOffset");
		double[] a = JtUtil.toDoubleArray(args.get(0), "DoubleDST_1D.inverseOffset()", "A");
		// Same int offset rule as forwardOffset: offa+N must not exceed the array length.
		int offa = JtUtil.requireInt(args.get(1), "DoubleDST_1D.inverseOffset()", "Offa");
		boolean scale = JtUtil.requireBool(args.get(2), "DoubleDST_1D.inverseOffset()", "Scale");
		dst.inverse(a, offa, scale);
		return JtUtil.fromDoubleArray(a);
	}

	/**
	 * Computes the inverse DST of the given large array with offset 0, in place.
	 * @param A Double large array.
	 * @param Scale If true the results are scaled.
	 */
	public AussomType inverseLarge(Environment env, ArrayList<AussomType> args) throws aussomException {
		DoubleDST_1D dst = require("inverseLarge");
		DoubleLargeArray a = JtUtil.requireDoubleLarge(args.get(0), "DoubleDST_1D.inverseLarge()", "A");
		boolean scale = JtUtil.requireBool(args.get(1), "DoubleDST_1D.inverseLarge()", "Scale");
		dst.inverse(a, scale);
		return args.get(0);
	}

	/**
	 * Computes the inverse DST of the given large array starting at the given offset, in place.
	 * @param A Double large array.
	 * @param Offa Offset of A
	 * @param Scale If true the results are scaled.
	 */
	public AussomType inverseLargeOffset(Environment env, ArrayList<AussomType> args) throws aussomException {
		DoubleDST_1D dst = require("inverseLargeOffset");
		DoubleLargeArray a = JtUtil.requireDoubleLarge(args.get(0), "DoubleDST_1D.inverseLargeOffset()", "A");
		// Read as a long to match the long indexing of DoubleLargeArray.
		long offa = JtUtil.requireLong(args.get(1), "DoubleDST_1D.inverseLargeOffset()", "Offa");
		boolean scale = JtUtil.requireBool(args.get(2), "DoubleDST_1D.inverseLargeOffset()", "Scale");
		dst.inverse(a, offa, scale);
		return args.get(0);
	}
}

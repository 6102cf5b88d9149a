/*
 * Exposes one-dimensional double-precision FFTs from JTransforms as script-callable methods, each
 * taking the interpreter environment and a positional argument list. init must run first: it
 * validates the length N and builds the DoubleFFT_1D that every other method fetches through
 * require, which rejects calls on an uninitialized instance. Each transform has four forms: a
 * plain double array that is converted, transformed and converted into a new return value; the
 * same with the data starting at Offa; and two DoubleLargeArray forms, with and without offset,
 * that return the caller's argument object itself. Inverse methods also read a Scale flag that is
 * passed to the library.
 */
package com.jalsalix.aussom;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomType;

import java.util.ArrayList;

import org.jtransforms.fft.DoubleFFT_1D;

import pl.edu.icm.jlargearrays.DoubleLargeArray;

public class AussomDoubleFFT_1D {
	/**
	 * Shared transform plan for every call; null until init succeeds, and its length N decides how
	 * the library reads each array.
	 */
	private DoubleFFT_1D fft = null;

	/**
	 * N is read as a long so that lengths beyond the int range can be planned for the large-array
	 * methods; the result is the current class instance taken from the environment.
	 */
	public AussomType init(Environment env, ArrayList<AussomType> args) throws aussomException {
		long n = JtUtil.requireLong(args.get(0), "DoubleFFT_1D()", "N");

		// Zero or negative lengths are refused before the library sees them, so require never
		// hands out a plan of size below one.
		if (n <= 0)
			throw new aussomException("DoubleFFT_1D(): N must be positive.");

		// Calling init again replaces the plan, and later calls use the new length.
		this.fft = new DoubleFFT_1D(n);

		return env.getClassInstance();
	}

	/**
	 * Guard shared by every transform; the op name only shapes the error text, e.g. complexInverse
	 * before init fails with "DoubleFFT_1D.complexInverse(): instance is not initialized."
	 */
	private DoubleFFT_1D require(String op) throws aussomException {
		if (this.fft == null)
			throw new aussomException("DoubleFFT_1D." + op + "(): instance is not initialized.");

		return this.fft;
	}

	/**
	 * Complex data is interleaved real and imaginary pairs, so for N = 4 the array A holds 8
	 * values: re0, im0, re1, im1 and so on.
	 */
	public AussomType complexForward(Environment env, ArrayList<AussomType> args) throws aussomException {
		DoubleFFT_1D f = this.require("complexForward");
		double[] a = JtUtil.toDoubleArray(args.get(0), "DoubleFFT_1D.complexForward()", "A");
		f.complexForward(a);
		return JtUtil.fromDoubleArray(a);
	}

	/**
	 * Same as complexForward, but the N complex pairs start at index Offa: with N = 4 and Offa = 2
	 * the library works on A[2] through A[9].
	 */
	public AussomType complexForwardOffset(Environment env, ArrayList<AussomType> args) throws aussomException {
		DoubleFFT_1D f = this.require("complexForwardOffset");
		double[] a = JtUtil.toDoubleArray(args.get(0), "DoubleFFT_1D.complexForwardOffset()", "A");
		int offa = JtUtil.requireInt(args.get(1), "DoubleFFT_1D.complexForwardOffset()", "Offa");
		f.complexForward(a, offa);
		return JtUtil.fromDoubleArray(a);
	}

	/**
	 * Large-array form: nothing is converted back, and the method returns the original argument
	 * object instead of building a new value.
	 */
	public AussomType complexForwardLarge(Environment env, ArrayList<AussomType> args) throws aussomException {
		DoubleFFT_1D f = this.require("complexForwardLarge");
		DoubleLargeArray a = JtUtil.requireDoubleLarge(args.get(0), "DoubleFFT_1D.complexForwardLarge()", "A");
		f.complexForward(a);
		return args.get(0);
	}

	/**
	 * Offa is read as a long here, unlike the int in complexForwardOffset, because large arrays
	 * are indexed by long.
	 */
	public AussomType complexForwardLargeOffset(Environment env, ArrayList<AussomType> args) throws aussomException {
		DoubleFFT_1D f = this.require("complexForwardLargeOffset");
		DoubleLargeArray a = JtUtil.requireDoubleLarge(args.get(0), "DoubleFFT_1D.complexForwardLargeOffset()", "A");
		long offa = JtUtil.requireLong(args.get(1), "DoubleFFT_1D.complexForwardLargeOffset()", "Offa");
		f.complexForward(a, offa);
		return args.get(0);
	}

	/**
	 * Scale is passed straight to the library; when true the inverse divides by N, so
	 * complexForward followed by complexInverse with Scale true restores the input within
	 * rounding.
	 */
	public AussomType complexInverse(Environment env, ArrayList<AussomType> args) throws aussomException {
		DoubleFFT_1D f = this.require("complexInverse");
		double[] a = JtUtil.toDoubleArray(args.get(0), "DoubleFFT_1D.complexInverse()", "A");
		boolean scale = JtUtil.requireBool(args.get(1), "DoubleFFT_1D.complexInverse()", "Scale");
		f.complexInverse(a, scale);
		return JtUtil.fromDoubleArray(a);
	}

	/**
	 * Argument order is A, Offa, Scale, so the offset comes from index 1 and the flag from index
	 * 2, as in every offset-plus-scale method here.
	 */
	public AussomType complexInverseOffset(Environment env, ArrayList<AussomType> args) throws aussomException {
		DoubleFFT_1D f = this.require("complexInverseOffset");
		double[] a = JtUtil.toDoubleArray(args.get(0), "DoubleFFT_1D.complexInverseOffset()", "A");
		int offa = JtUtil.requireInt(args.get(1), "DoubleFFT_1D.complexInverseOffset()", "Offa");
		boolean scale = JtUtil.requireBool(args.get(2), "DoubleFFT_1D.complexInverseOffset()", "Scale");
		f.complexInverse(a, offa, scale);
		return JtUtil.fromDoubleArray(a);
	}

	public AussomType complexInverseLarge(Environment env, ArrayList<AussomType> args) throws aussomException {
		DoubleFFT_1D f = this.require("complexInverseLarge");
		DoubleLargeArray a = JtUtil.requireDoubleLarge(args.get(0), "DoubleFFT_1D.complexInverseLarge()", "A");
		boolean scale = JtUtil.requireBool(args.get(1), "DoubleFFT_1D.complexInverseLarge()", "Scale");
		f.complexInverse(a, scale);
		return args.get(0);
	}

	public AussomType complexInverseLargeOffset(Environment env, ArrayList<AussomType> args) throws aussomException {
		DoubleFFT_1D f = this.require("complexInverseLargeOffset");
		DoubleLargeArray a = JtUtil.requireDoubleLarge(args.get(0), "DoubleFFT_1D.complexInverseLargeOffset()", "A");
		long offa = JtUtil.requireLong(args.get(1), "DoubleFFT_1D.complexInverseLargeOffset()", "Offa");
		boolean scale = JtUtil.requireBool(args.get(2), "DoubleFFT_1D.complexInverseLargeOffset()", "Scale");
		f.complexInverse(a, offa, scale);
		return args.get(0);
	}

	/**
	 * N real inputs are turned into a packed spectrum that fits in the same N slots; realInverse
	 * with the same N reads that packed layout back.
	 */
	public AussomType realForward(Environment env, ArrayList<AussomType> args) throws aussomException {
		DoubleFFT_1D f = this.require("realForward");
		double[] a = JtUtil.toDoubleArray(args.get(0), "DoubleFFT_1D.realForward()", "A");
		f.realForward(a);
		return JtUtil.fromDoubleArray(a);
	}

	public AussomType realForwardOffset(Environment env, ArrayList<AussomType> args) throws aussomException {
		DoubleFFT_1D f = this.require("realForwardOffset");
		double[] a = JtUtil.toDoubleArray(args.get(0), "DoubleFFT_1D.realForwardOffset()", "A");
		int offa = JtUtil.requireInt(args.get(1), "DoubleFFT_1D.realForwardOffset()", "Offa");
		f.realForward(a, offa);
		return JtUtil.fromDoubleArray(a);
	}

	public AussomType realForwardLarge(Environment env, ArrayList<AussomType> args) throws aussomException {
		DoubleFFT_1D f = this.require("realForwardLarge");
		DoubleLargeArray a = JtUtil.requireDoubleLarge(args.get(0), "DoubleFFT_1D.realForwardLarge()", "A");
		f.realForward(a);
		return args.get(0);
	}

	public AussomType realForwardLargeOffset(Environment env, ArrayList<AussomType> args) throws aussomException {
		DoubleFFT_1D f = this.require("realForwardLargeOffset");
		DoubleLargeArray a = JtUtil.requireDoubleLarge(args.get(0), "DoubleFFT_1D.realForwardLargeOffset()", "A");
		long offa = JtUtil.requireLong(args.get(1), "DoubleFFT_1D.realForwardLargeOffset()", "Offa");
		f.realForward(a, offa);
		return args.get(0);
	}

	/**
	 * The full form produces the whole complex spectrum, so A needs room for 2N values with the N
	 * real inputs in the first half: for N = 4, A has 8 entries and comes back as 4 interleaved
	 * complex pairs.
	 */
	public AussomType realForwardFull(Environment env, ArrayList<AussomType> args) throws aussomException {
		DoubleFFT_1D f = this.require("realForwardFull");
		double[] a = JtUtil.toDoubleArray(args.get(0), "DoubleFFT_1D.realForwardFull()", "A");
		f.realForwardFull(a);
		return JtUtil.fromDoubleArray(a);
	}

	public AussomType realForwardFullOffset(Environment env, ArrayList<AussomType> args) throws aussomException {
		DoubleFFT_1D f = this.require("realForwardFullOffset");
		double[] a = JtUtil.toDoubleArray(args.get(0), "DoubleFFT_1D.realForwardFullOffset()", "A");
		int offa = JtUtil.requireInt(args.get(1), "DoubleFFT_1D.realForwardFullOffset()", "Offa");
		f.realForwardFull(a, offa);
		return JtUtil.fromDoubleArray(a);
	}

	public AussomType realForwardFullLarge(Environment env, ArrayList<AussomType> args) throws aussomException {
		DoubleFFT_1D f = this.require("realForwardFullLarge");
		DoubleLargeArray a = JtUtil.requireDoubleLarge(args.get(0), "DoubleFFT_1D.realForwardFullLarge()", "A");
		f.realForwardFull(a);
		return args.get(0);
	}

	public AussomType realForwardFullLargeOffset(Environment env, ArrayList<AussomType> args) throws aussomException {
		DoubleFFT_1D f = this.require("realForwardFullLargeOffset");
		DoubleLargeArray a = JtUtil.requireDoubleLarge(args.get(0), "DoubleFFT_1D.realForwardFullLargeOffset()", "A");
		long offa = JtUtil.requireLong(args.get(1), "DoubleFFT_1D.realForwardFullLargeOffset()", "Offa");
		f.realForwardFull(a, offa);
		return args.get(0);
	}

	/**
	 * Inverse of realForward: expects the packed layout realForward produced for this N, and Scale
	 * true divides by N.
	 */
	public AussomType realInverse(Environment env, ArrayList<AussomType> args) throws aussomException {
		DoubleFFT_1D f = this.require("realInverse");
		double[] a = JtUtil.toDoubleArray(args.get(0), "DoubleFFT_1D.realInverse()", "A");
		boolean scale = JtUtil.requireBool(args.get(1), "DoubleFFT_1D.realInverse()", "Scale");
		f.realInverse(a, scale);
		return JtUtil.fromDoubleArray(a);
	}

	public AussomType realInverseOffset(Environment env, ArrayList<AussomType> args) throws aussomException {
		DoubleFFT_1D f = this.require("realInverseOffset");
		double[] a = JtUtil.toDoubleArray(args.get(0), "DoubleFFT_1D.realInverseOffset()", "A");
		int offa = JtUtil.requireInt(args.get(1), "DoubleFFT_1D.realInverseOffset()", "Offa");
		boolean scale = JtUtil.requireBool(args.get(2), "DoubleFFT_1D.realInverseOffset()", "Scale");
		f.realInverse(a, offa, scale);
		return JtUtil.fromDoubleArray(a);
	}

	public AussomType realInverseLarge(Environment env, ArrayList<AussomType> args) throws aussomException {
		DoubleFFT_1D f = this.require("realInverseLarge");
		DoubleLargeArray a = JtUtil.requireDoubleLarge(args.get(0), "DoubleFFT_1D.realInverseLarge()", "A");
		boolean scale = JtUtil.requireBool(args.get(1), "DoubleFFT_1D.realInverseLarge()", "Scale");
		f.realInverse(a, scale);
		return args.get(0);
	}

	public AussomType realInverseLargeOffset(Environment env, ArrayList<AussomType> args) throws aussomException {
		DoubleFFT_1D f = this.require("realInverseLargeOffset");
		DoubleLargeArray a = JtUtil.requireDoubleLarge(args.get(0), "DoubleFFT_1D.realInverseLargeOffset()", "A");
		long offa = JtUtil.requireLong(args.get(1), "DoubleFFT_1D.realInverseLargeOffset()", "Offa");
		boolean scale = JtUtil.requireBool(args.get(2), "DoubleFFT_1D.realInverseLargeOffset()", "Scale");
		f.realInverse(a, offa, scale);
		return args.get(0);
	}

	/**
	 * Takes N real values in a 2N array, as realForwardFull does, and yields 2N values holding
	 * interleaved complex output.
	 */
	public AussomType realInverseFull(Environment env, ArrayList<AussomType> args) throws aussomException {
		DoubleFFT_1D f = this.require("realInverseFull");
		double[] a = JtUtil.toDoubleArray(args.get(0), "DoubleFFT_1D.realInverseFull()", "A");
		boolean scale = JtUtil.requireBool(args.get(1), "DoubleFFT_1D.realInverseFull()", "Scale");
		f.realInverseFull(a, scale);
		return JtUtil.fromDoubleArray(a);
	}

	public AussomType realInverseFullOffset(Environment env, ArrayList<AussomType> args) throws aussomException {
		DoubleFFT_1D f = this.require("realInverseFullOffset");
		double[] a = JtUtil.toDoubleArray(args.get(0), "DoubleFFT_1D.realInverseFullOffset()", "A");
		int offa = JtUtil.requireInt(args.get(1), "DoubleFFT_1D.realInverseFullOffset()", "Offa");
		boolean scale = JtUtil.requireBool(args.get(2), "DoubleFFT_1D.realInverseFullOffset()", "Scale");
		f.realInverseFull(a, offa, scale);
		return JtUtil.fromDoubleArray(a);
	}

	public AussomType realInverseFullLarge(Environment env, ArrayList<AussomType> args) throws aussomException {
		DoubleFFT_1D f = this.require("realInverseFullLarge");
		DoubleLargeArray a = JtUtil.requireDoubleLarge(args.get(0), "DoubleFFT_1D.realInverseFullLarge()", "A");
		boolean scale = JtUtil.requireBool(args.get(1), "DoubleFFT_1D.realInverseFullLarge()", "Scale");
		f.realInverseFull(a, scale);
		return args.get(0);
	}

	/**
	 * Reads A, then Offa as a long, then Scale, and like every Large method hands back the
	 * argument object rather than a converted value.
	 */
	public AussomType realInverseFullLargeOffset(Environment env, ArrayList<AussomType> args) throws aussomException {
		DoubleFFT_1D f = this.require("realInverseFullLargeOffset");
		DoubleLargeArray a = JtUtil.requireDoubleLarge(args.get(0), "DoubleFFT_1D.realInverseFullLargeOffset()", "A");
		long offa = JtUtil.requireLong(args.get(1), "DoubleFFT_1D.realInverseFullLargeOffset()", "Offa");
		boolean scale = JtUtil.requireBool(args.get(2), "DoubleFFT_1D.realInverseFullLargeOffset()", "Scale");
		f.realInverseFull(a, offa, scale);
		return args.get(0);
	}
}

/*
 * Exposes two-dimensional double-precision FFTs from JTransforms to scripts, with no offset forms.
 * init validates Rows and Columns, keeps int copies of them and builds the shared DoubleFFT_2D
 * that require hands to every transform. Flat double-array methods convert A, transform it and
 * return a new value. The 2D methods convert A into a double[][] shaped from the stored
 * dimensions, and the Large methods transform a DoubleLargeArray and return the argument object.
 */
package com.jalsalix.aussom;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomType;

import java.util.ArrayList;

import org.jtransforms.fft.DoubleFFT_2D;

import pl.edu.icm.jlargearrays.DoubleLargeArray;

public class AussomDoubleFFT_2D {
	private DoubleFFT_2D fft = null;
	// Dimensions used to shape 2D array arguments.
	private int rows = 0;
	/**
	 * Set only by init; the 2D conversions use rows as the row count and either columns or columns
	 * * 2 as the row length, depending on the transform.
	 */
	private int columns = 0;

	/**
	 * Both sizes are read and checked before anything is stored, so a failed init leaves the
	 * previous plan and dimensions in place.
	 */
	public AussomType init(Environment env, ArrayList<AussomType> args) throws aussomException {
		long r = JtUtil.requireLong(args.get(0), "DoubleFFT_2D()", "Rows");
		long c = JtUtil.requireLong(args.get(1), "DoubleFFT_2D()", "Columns");

		if (r <= 0 || c <= 0)
			throw new aussomException("DoubleFFT_2D(): Rows and Columns must be positive.");

		this.rows = (int) r;
		this.columns = (int) c;
		// The library plan gets the long sizes, while rows and columns keep the int copies used to
		// shape double[][] arguments.
		this.fft = new DoubleFFT_2D(r, c);

		return env.getClassInstance();
	}

	/**
	 * The error text names the operation, e.g. "DoubleFFT_2D.realForward2D(): instance is not
	 * initialized."
	 */
	private DoubleFFT_2D require(String op) throws aussomException {
		if (this.fft == null)
			throw new aussomException("DoubleFFT_2D." + op + "(): instance is not initialized.");

		return this.fft;
	}

	/**
	 * Flat complex layout: each of the Rows rows holds Columns interleaved real and imaginary
	 * pairs, so A has Rows * 2 * Columns values.
	 */
	public AussomType complexForward(Environment env, ArrayList<AussomType> args) throws aussomException {
		DoubleFFT_2D f = this.require("complexForward");
		double[] a = JtUtil.toDoubleArray(args.get(0), "DoubleFFT_2D.complexForward()", "A");
		f.complexForward(a);
		return JtUtil.fromDoubleArray(a);
	}

	/**
	 * Complex rows need two doubles per column, hence columns * 2: with Rows = 3 and Columns = 4,
	 * A must convert to 3 rows of 8 values.
	 */
	public AussomType complexForward2D(Environment env, ArrayList<AussomType> args) throws aussomException {
		DoubleFFT_2D f = this.require("complexForward2D");
		double[][] a = JtUtil.toDouble2D(args.get(0), this.rows, this.columns * 2, "DoubleFFT_2D.complexForward2D()", "A");
		f.complexForward(a);
		return JtUtil.fromDouble2D(a);
	}

	/**
	 * The large form returns the argument object itself instead of a converted value.
	 */
	public AussomType complexForwardLarge(Environment env, ArrayList<AussomType> args) throws aussomException {
		DoubleFFT_2D f = this.require("complexForwardLarge");
		DoubleLargeArray a = JtUtil.requireDoubleLarge(args.get(0), "DoubleFFT_2D.complexForwardLarge()", "A");
		f.complexForward(a);
		return args.get(0);
	}

	/**
	 * When Scale is true the inverse divides by Rows * Columns, so a forward transform followed by
	 * a scaled inverse restores the input within rounding.
	 */
	public AussomType complexInverse(Environment env, ArrayList<AussomType> args) throws aussomException {
		DoubleFFT_2D f = this.require("complexInverse");
		double[] a = JtUtil.toDoubleArray(args.get(0), "DoubleFFT_2D.complexInverse()", "A");
		boolean scale = JtUtil.requireBool(args.get(1), "DoubleFFT_2D.complexInverse()", "Scale");
		f.complexInverse(a, scale);
		return JtUtil.fromDoubleArray(a);
	}

	/**
	 * Uses the same Rows by 2 * Columns shape as complexForward2D, so the output of one can be fed
	 * to the other.
	 */
	public AussomType complexInverse2D(Environment env, ArrayList<AussomType> args) throws aussomException {
		DoubleFFT_2D f = this.require("complexInverse2D");
		double[][] a = JtUtil.toDouble2D(args.get(0), this.rows, this.columns * 2, "DoubleFFT_2D.complexInverse2D()", "A");
		boolean scale = JtUtil.requireBool(args.get(1), "DoubleFFT_2D.complexInverse2D()", "Scale");
		f.complexInverse(a, scale);
		return JtUtil.fromDouble2D(a);
	}

	public AussomType complexInverseLarge(Environment env, ArrayList<AussomType> args) throws aussomException {
		DoubleFFT_2D f = this.require("complexInverseLarge");
		DoubleLargeArray a = JtUtil.requireDoubleLarge(args.get(0), "DoubleFFT_2D.complexInverseLarge()", "A");
		boolean scale = JtUtil.requireBool(args.get(1), "DoubleFFT_2D.complexInverseLarge()", "Scale");
		f.complexInverse(a, scale);
		return args.get(0);
	}

	/**
	 * Rows * Columns real inputs are turned into a packed spectrum that fits in the same space;
	 * realInverse reads that layout.
	 */
	public AussomType realForward(Environment env, ArrayList<AussomType> args) throws aussomException {
		DoubleFFT_2D f = this.require("realForward");
		double[] a = JtUtil.toDoubleArray(args.get(0), "DoubleFFT_2D.realForward()", "A");
		f.realForward(a);
		return JtUtil.fromDoubleArray(a);
	}

	/**
	 * Real 2D input uses plain Columns per row rather than columns * 2, since each entry is one
	 * real value: 3 by 4 for Rows = 3, Columns = 4.
	 */
	public AussomType realForward2D(Environment env, ArrayList<AussomType> args) throws aussomException {
		DoubleFFT_2D f = this.require("realForward2D");
		double[][] a = JtUtil.toDouble2D(args.get(0), this.rows, this.columns, "DoubleFFT_2D.realForward2D()", "A");
		f.realForward(a);
		return JtUtil.fromDouble2D(a);
	}

	public AussomType realForwardLarge(Environment env, ArrayList<AussomType> args) throws aussomException {
		DoubleFFT_2D f = this.require("realForwardLarge");
		DoubleLargeArray a = JtUtil.requireDoubleLarge(args.get(0), "DoubleFFT_2D.realForwardLarge()", "A");
		f.realForward(a);
		return args.get(0);
	}

	public AussomType realForwardFull(Environment env, ArrayList<AussomType> args) throws aussomException {
		DoubleFFT_2D f = this.require("realForwardFull");
		double[] a = JtUtil.toDoubleArray(args.get(0), "DoubleFFT_2D.realForwardFull()", "A");
		f.realForwardFull(a);
		return JtUtil.fromDoubleArray(a);
	}

	/**
	 * The full form needs room for the complete complex spectrum, so the shape doubles to Rows by
	 * 2 * Columns even though the input is real.
	 */
	public AussomType realForwardFull2D(Environment env, ArrayList<AussomType> args) throws aussomException {
		DoubleFFT_2D f = this.require("realForwardFull2D");
		double[][] a = JtUtil.toDouble2D(args.get(0), this.rows, this.columns * 2, "DoubleFFT_2D.realForwardFull2D()", "A");
		f.realForwardFull(a);
		return JtUtil.fromDouble2D(a);
	}

	public AussomType realForwardFullLarge(Environment env, ArrayList<AussomType> args) throws aussomException {
		DoubleFFT_2D f = this.require("realForwardFullLarge");
		DoubleLargeArray a = JtUtil.requireDoubleLarge(args.get(0), "DoubleFFT_2D.realForwardFullLarge()", "A");
		f.realForwardFull(a);
		return args.get(0);
	}

	/**
	 * Inverse of realForward; Scale behaves as in complexInverse.
	 */
	public AussomType realInverse(Environment env, ArrayList<AussomType> args) throws aussomException {
		DoubleFFT_2D f = this.require("realInverse");
		double[] a = JtUtil.toDoubleArray(args.get(0), "DoubleFFT_2D.realInverse()", "A");
		boolean scale = JtUtil.requireBool(args.get(1), "DoubleFFT_2D.realInverse()", "Scale");
		f.realInverse(a, scale);
		return JtUtil.fromDoubleArray(a);
	}

	/**
	 * Shape is Rows by Columns, matching realForward2D, so its packed output can be passed
	 * straight back.
	 */
	public AussomType realInverse2D(Environment env, ArrayList<AussomType> args) throws aussomException {
		DoubleFFT_2D f = this.require("realInverse2D");
		double[][] a = JtUtil.toDouble2D(args.get(0), this.rows, this.columns, "DoubleFFT_2D.realInverse2D()", "A");
		boolean scale = JtUtil.requireBool(args.get(1), "DoubleFFT_2D.realInverse2D()", "Scale");
		f.realInverse(a, scale);
		return JtUtil.fromDouble2D(a);
	}

	public AussomType realInverseLarge(Environment env, ArrayList<AussomType> args) throws aussomException {
		DoubleFFT_2D f = this.require("realInverseLarge");
		DoubleLargeArray a = JtUtil.requireDoubleLarge(args.get(0), "DoubleFFT_2D.realInverseLarge()", "A");
		boolean scale = JtUtil.requireBool(args.get(1), "DoubleFFT_2D.realInverseLarge()", "Scale");
		f.realInverse(a, scale);
		return args.get(0);
	}

	public AussomType realInverseFull(Environment env, ArrayList<AussomType> args) throws aussomException {
		DoubleFFT_2D f = this.require("realInverseFull");
		double[] a = JtUtil.toDoubleArray(args.get(0), "DoubleFFT_2D.realInverseFull()", "A");
		boolean scale = JtUtil.requireBool(args.get(1), "DoubleFFT_2D.realInverseFull()", "Scale");
		f.realInverseFull(a, scale);
		return JtUtil.fromDoubleArray(a);
	}

	/**
	 * Shape is Rows by 2 * Columns, as in realForwardFull2D, leaving room for the full complex
	 * output.
	 */
	public AussomType realInverseFull2D(Environment env, ArrayList<AussomType> args) throws aussomException {
		DoubleFFT_2D f = this.require("realInverseFull2D");
		double[][] a = JtUtil.toDouble2D(args.get(0), this.rows, this.columns * 2, "DoubleFFT_2D.realInverseFull2D()", "A");
		boolean scale = JtUtil.requireBool(args.get(1), "DoubleFFT_2D.realInverseFull2D()", "Scale");
		f.realInverseFull(a, scale);
		return JtUtil.fromDouble2D(a);
	}

	/**
	 * Scale is read from index 1, and the argument object is returned unchanged as a reference.
	 */
	public AussomType realInverseFullLarge(Environment env, ArrayList<AussomType> args) throws aussomException {
		DoubleFFT_2D f = this.require("realInverseFullLarge");
		DoubleLargeArray a = JtUtil.requireDoubleLarge(args.get(0), "DoubleFFT_2D.realInverseFullLarge()", "A");
		boolean scale = JtUtil.requireBool(args.get(1), "DoubleFFT_2D.realInverseFullLarge()", "Scale");
		f.realInverseFull(a, scale);
		return args.get(0);
	}
}

package com.jalsalix.aussom;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomType;

import java.util.ArrayList;

import org.jtransforms.dst.DoubleDST_2D;

import pl.edu.icm.jlargearrays.DoubleLargeArray;

/**
 * 2D Discrete Sine transform of double-precision data. Buffers hold
 * rows×columns entries (row-major) and are transformed.
 */
public class AussomDoubleDST_2D {
	/**
	 * Stays null until init succeeds. Every transform goes through require, so a call before init
	 * raises an aussomException instead of a NullPointerException.
	 */
	private DoubleDST_2D dst = null;
	/**
	 * These int copies are used only by forward2D and inverse2D. The library is built from the
	 * long values.
	 */
	private int rows = 0;
	private int columns = 0;

	/**
	 * Creates a 2D DST instance for rows×columns double arrays.
	 * @param rows Number of rows
	 * @param columns Number of columns
	 */
	public AussomType init(Environment env, ArrayList<AussomType> args) throws aussomException {
		long r = JtUtil.requireLong(args.get(0), "DoubleDST_2D()", "Rows");
		long c = JtUtil.requireLong(args.get(1), "DoubleDST_2D()", "Columns");
		// Checked before any field is assigned, so a rejected call leaves an earlier configuration
		// in place.
		if (r <= 0 || c <= 0) {
			throw new aussomException("DoubleDST_2D(): Rows and Columns must be positive.");
		}
		this.rows = (int)r;
		this.columns = (int)c;
		this.dst = new DoubleDST_2D(r, c);
		return env.getClassInstance();
	}

	private DoubleDST_2D require(String method) throws aussomException {
		if (this.dst == null) {
			throw new aussomException("DoubleDST_2D." + method + "(): instance is not initialized.");
		}
		return this.dst;
	}

	/**
	 * Computes the 2D forward DST of the given rows×columns array (row-major) and returns the result.
	 * @param A Aussom number array of length rows*columns.
	 * @param Scale If true the results are scaled.
	 */
	public AussomType forward(Environment env, ArrayList<AussomType> args) throws aussomException {
		DoubleDST_2D dst = require("forward");
		// The flat length is not checked here. It must hold rows*columns entries in row-major
		// order: 4×8 gives 32 entries, and element (2,5) sits at 2*8+5 = 21.
		double[] a = JtUtil.toDoubleArray(args.get(0), "DoubleDST_2D.forward()", "A");
		// Unlike the DHT classes, the DST forward calls also take Scale.
		boolean scale = JtUtil.requireBool(args.get(1), "DoubleDST_2D.forward()", "Scale");
		// The library overwrites a in place, and the result is converted from that same buffer.
		dst.forward(a, scale);
		return JtUtil.fromDoubleArray(a);
	}

	/**
	 * Computes the 2D forward DST of the given rows×columns nested array and returns the result.
	 * @param A Aussom array of rows, each with columns numbers.
	 * @param Scale If true the results are scaled.
	 */
	public AussomType forward2D(Environment env, ArrayList<AussomType> args) throws aussomException {
		DoubleDST_2D dst = require("forward2D");
		// The init dimensions are passed so the nested input is converted against the configured
		// shape.
		double[][] a = JtUtil.toDouble2D(args.get(0), this.rows, this.columns, "DoubleDST_2D.forward2D()", "A");
		boolean scale = JtUtil.requireBool(args.get(1), "DoubleDST_2D.forward2D()", "Scale");
		dst.forward(a, scale);
		return JtUtil.fromDouble2D(a);
	}

	/**
	 * Computes the 2D forward DST of the given large array (row-major), in place.
	 * @param A Double large array of length rows*columns.
	 * @param Scale If true the results are scaled.
	 */
	public AussomType forwardLarge(Environment env, ArrayList<AussomType> args) throws aussomException {
		DoubleDST_2D dst = require("forwardLarge");
		DoubleLargeArray a = JtUtil.requireDoubleLarge(args.get(0), "DoubleDST_2D.forwardLarge()", "A");
		boolean scale = JtUtil.requireBool(args.get(1), "DoubleDST_2D.forwardLarge()", "Scale");
		dst.forward(a, scale);
		// Returns the argument itself, not a new wrapper, since a was transformed in place.
		return args.get(0);
	}

	/**
	 * Computes the 2D inverse DST of the given rows×columns array (row-major) and returns the result.
	 * @param A Aussom number array of length rows*columns.
	 * @param Scale If true the results are scaled.
	 */
	public AussomType inverse(Environment env, ArrayList<AussomType> args) throws aussomException {
		DoubleDST_2D dst = require("inverse");
		double[] a = JtUtil.toDoubleArray(args.get(0), "DoubleDST_2D.inverse()", "A");
		boolean scale = JtUtil.requireBool(args.get(1), "DoubleDST_2D.inverse()", "Scale");
		dst.inverse(a, scale);
		return JtUtil.fromDoubleArray(a);
	}

	/**
	 * Computes the 2D inverse DST of the given rows×columns nested array and returns the result.
	 * @param A Aussom array of rows, each with columns numbers.
	 * @param Scale If true the results are scaled.
	 */
	public AussomType inverse2D(Environment env, ArrayList<AussomType> args) throws aussomException {
		DoubleDST_2D dst = require("inverse2D");
		double[][] a = JtUtil.toDouble2D(args.get(0), this.rows, this.columns, "DoubleDST_2D.inverse2D()", "A");
		boolean scale = JtUtil.requireBool(args.get(1), "DoubleDST_2D.inverse2D()", "Scale");
		dst.inverse(a, scale);
		return JtUtil.fromDouble2D(a);
	}

	/**
	 * Computes the 2D inverse DST of the given large array (row-major), in place.
	 * @param A Double large array of length rows*columns.
	 * @param Scale If true the results are scaled.
	 */
	public AussomType inverseLarge(Environment env, ArrayList<AussomType> args) throws aussomException {
		DoubleDST_2D dst = require("inverseLarge");
		DoubleLargeArray a = JtUtil.requireDoubleLarge(args.get(0), "DoubleDST_2D.inverseLarge()", "A");
		boolean scale = JtUtil.requireBool(args.get(1), "DoubleDST_2D.inverseLarge()", "Scale");
		dst.inverse(a, scale);
		return args.get(0);
	}
}

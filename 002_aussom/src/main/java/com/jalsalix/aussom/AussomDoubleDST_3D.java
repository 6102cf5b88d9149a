package com.jalsalix.aussom;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomType;

import java.util.ArrayList;

import org.jtransforms.dst.DoubleDST_3D;

import pl.edu.icm.jlargearrays.DoubleLargeArray;

/**
 * 3D Discrete Sine transform of double-precision data. Buffers hold
 * slices×rows×columns entries (row-major) and are transformed.
 */
public class AussomDoubleDST_3D {
	/**
	 * Stays null until init succeeds. Every transform goes through require, so a call before init
	 * raises an aussomException instead of a NullPointerException.
	 */
	private DoubleDST_3D dst = null;
	/**
	 * These int copies are used only by forward3D and inverse3D. The library is built from the
	 * long values.
	 */
	private int slices = 0;
	private int rows = 0;
	private int columns = 0;

	/**
	 * Creates a 3D DST instance for slices×rows×columns double arrays.
	 * @param slices Number of slices
	 * @param rows Number of rows
	 * @param columns Number of columns
	 */
	public AussomType init(Environment env, ArrayList<AussomType> args) throws aussomException {
		long s = JtUtil.requireLong(args.get(0), "DoubleDST_3D()", "Slices");
		long r = JtUtil.requireLong(args.get(1), "DoubleDST_3D()", "Rows");
		long c = JtUtil.requireLong(args.get(2), "DoubleDST_3D()", "Columns");
		// All three sizes are checked before any field is assigned, so a rejected call leaves an
		// earlier configuration in place.
		if (s <= 0 || r <= 0 || c <= 0) {
			throw new aussomException("DoubleDST_3D(): Slices, Rows, and Columns must be positive.");
		}
		this.slices = (int)s;
		this.rows = (int)r;
		this.columns = (int)c;
		this.dst = new DoubleDST_3D(s, r, c);
		return env.getClassInstance();
	}

	private DoubleDST_3D require(String method) throws aussomException {
		if (this.dst == null) {
			throw new aussomException("DoubleDST_3D." + method + "(): instance is not initialized.");
		}
		return this.dst;
	}

	/**
	 * Computes the 3D forward DST of the given buffer (row-major 3D) and returns the result.
	 * @param A Aussom number array of length slices*rows*columns.
	 * @param Scale If true the results are scaled.
	 */
	public AussomType forward(Environment env, ArrayList<AussomType> args) throws aussomException {
		DoubleDST_3D dst = require("forward");
		// The flat length is not checked here. It must hold slices*rows*columns entries in
		// row-major order: 2×3×4 gives 24 entries, and element (1,2,3) sits at (1*3+2)*4+3 = 23.
		double[] a = JtUtil.toDoubleArray(args.get(0), "DoubleDST_3D.forward()", "A");
		// Unlike the DHT classes, the DST forward calls also take Scale.
		boolean scale = JtUtil.requireBool(args.get(1), "DoubleDST_3D.forward()", "Scale");
		// The library overwrites a in place, and the result is converted from that same buffer.
		dst.forward(a, scale);
		return JtUtil.fromDoubleArray(a);
	}

	/**
	 * Computes the 3D forward DST of the given slices×rows×columns nested array and returns the result.
	 * @param A Aussom nested array of slices, rows and columns.
	 * @param Scale If true the results are scaled.
	 */
	public AussomType forward3D(Environment env, ArrayList<AussomType> args) throws aussomException {
		DoubleDST_3D dst = require("forward3D");
		// All three init dimensions are passed so the nested input is converted against the
		// configured shape.
		double[][][] a = JtUtil.toDouble3D(args.get(0), this.slices, this.rows, this.columns, "DoubleDST_3D.forward3D()", "A");
		boolean scale = JtUtil.requireBool(args.get(1), "DoubleDST_3D.forward3D()", "Scale");
		dst.forward(a, scale);
		return JtUtil.fromDouble3D(a);
	}

	/**
	 * Computes the 3D forward DST of the given large array (row-major 3D), in place.
	 * @param A Double large array of length slices*rows*columns.
	 * @param Scale If true the results are scaled.
	 */
	public AussomType forwardLarge(Environment env, ArrayList<AussomType> args) throws aussomException {
		DoubleDST_3D dst = require("forwardLarge");
		DoubleLargeArray a = JtUtil.requireDoubleLarge(args.get(0), "DoubleDST_3D.forwardLarge()", "A");
		boolean scale = JtUtil.requireBool(args.get(1), "DoubleDST_3D.forwardLarge()", "Scale");
		dst.forward(a, scale);
		// Returns the argument itself, not a new wrapper, since a was transformed in place.
		return args.get(0);
	}

	/**
	 * Computes the 3D inverse DST of the given buffer (row-major 3D) and returns the result.
	 * @param A Aussom number array of length slices*rows*columns.
	 * @param Scale If true the results are scaled.
	 */
	public AussomType inverse(Environment env, ArrayList<AussomType> args) throws aussomException {
		DoubleDST_3D dst = require("inverse");
		double[] a = JtUtil.toDoubleArray(args.get(0), "DoubleDST_3D.inverse()", "A");
		boolean scale = JtUtil.requireBool(args.get(1), "DoubleDST_3D.inverse()", "Scale");
		dst.inverse(a, scale);
		return JtUtil.fromDoubleArray(a);
	}

	/**
	 * Computes the 3D inverse DST of the given slices×rows×columns nested array and returns the result.
	 * @param A Aussom nested array of slices, rows and columns.
	 * @param Scale If true the results are scaled.
	 */
	public AussomType inverse3D(Environment env, ArrayList<AussomType> args) throws aussomException {
		DoubleDST_3D dst = require("inverse3D");
		double[][][] a = JtUtil.toDouble3D(args.get(0), this.slices, this.rows, this.columns, "DoubleDST_3D.inverse3D()", "A");
		boolean scale = JtUtil.requireBool(args.get(1), "DoubleDST_3D.inverse3D()", "Scale");
		dst.inverse(a, scale);
		return JtUtil.fromDouble3D(a);
	}

	/**
	 * Computes the 3D inverse DST of the given large array (row-major 3D), in place.
	 * @param A Double large array of length slices*rows*columns.
	 * @param Scale If true the results are scaled.
	 */
	public AussomType inverseLarge(Environment env, ArrayList<AussomType> args) throws aussomException {
		DoubleDST_3D dst = require("inverseLarge");
		DoubleLargeArray a = JtUtil.requireDoubleLarge(args.get(0), "DoubleDST_3D.inverseLarge()", "A");
		boolean scale = JtUtil.requireBool(args.get(1), "DoubleDST_3D.inverseLarge()", "Scale");
		dst.inverse(a, scale);
		return args.get(0);
	}
}

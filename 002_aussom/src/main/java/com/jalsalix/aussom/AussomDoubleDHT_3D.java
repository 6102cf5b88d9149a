package com.jalsalix.aussom;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomType;

import java.util.ArrayList;

import org.jtransforms.dht.DoubleDHT_3D;

import pl.edu.icm.jlargearrays.DoubleLargeArray;

/**
 * 3D Discrete Hartley transform of double-precision data. Buffers hold
 * slices×rows×columns entries (row-major) and are transformed.
 */
public class AussomDoubleDHT_3D {
	/**
	 * Stays null until init succeeds. Every transform goes through require, so a call before init
	 * raises an aussomException instead of a NullPointerException.
	 */
	private DoubleDHT_3D dht = null;
	/**
	 * These int copies are used only by forward3D and inverse3D. The library is built from the
	 * long values.
	 */
	private int slices = 0;
	private int rows = 0;
	private int columns = 0;

	/**
	 * Creates a 3D DHT instance for slices×rows×columns double arrays.
	 * @param slices Number of slices
	 * @param rows Number of rows
	 * @param columns Number of columns
	 */
	public AussomType init(Environment env, ArrayList<AussomType> args) throws aussomException {
		long s = JtUtil.requireLong(args.get(0), "DoubleDHT_3D()", "Slices");
		long r = JtUtil.requireLong(args.get(1), "DoubleDHT_3D()", "Rows");
		long c = JtUtil.requireLong(args.get(2), "DoubleDHT_3D()", "Columns");
		// All three sizes are checked before any field is assigned, so a rejected call leaves an
		// earlier configuration in place.
		if (s <= 0 || r <= 0 || c <= 0) {
			throw new aussomException("DoubleDHT_3D(): Slices, Rows, and Columns must be positive.");
		}
		this.slices = (int)s;
		this.rows = (int)r;
		this.columns = (int)c;
		this.dht = new DoubleDHT_3D(s, r, c);
		return env.getClassInstance();
	}

	private DoubleDHT_3D require(String method) throws aussomException {
		// The method name is passed in so the error names the call that failed.
		if (this.dht == null) {
			throw new aussomException("DoubleDHT_3D." + method + "(): instance is not initialized.");
		}
		return this.dht;
	}

	/**
	 * Computes the 3D forward DHT of the given buffer (row-major 3D) and returns the result.
	 * @param A Aussom number array of length slices*rows*columns.
	 */
	public AussomType forward(Environment env, ArrayList<AussomType> args) throws aussomException {
		DoubleDHT_3D dht = require("forward");
		// The flat length is not checked here. It must hold slices*rows*columns entries in
		// row-major order: 2×3×4 gives 24 entries, and element (1,2,3) sits at (1*3+2)*4+3 = 23.
		double[] a = JtUtil.toDoubleArray(args.get(0), "DoubleDHT_3D.forward()", "A");
		// The library overwrites a in place, and the result is converted from that same buffer.
		dht.forward(a);
		return JtUtil.fromDoubleArray(a);
	}

	/**
	 * Computes the 3D forward DHT of the given slices×rows×columns nested array and returns the result.
	 * @param A Aussom nested array of slices, rows and columns.
	 */
	public AussomType forward3D(Environment env, ArrayList<AussomType> args) throws aussomException {
		DoubleDHT_3D dht = require("forward3D");
		// All three init dimensions are passed so the nested input is converted against the
		// configured shape.
		double[][][] a = JtUtil.toDouble3D(args.get(0), this.slices, this.rows, this.columns, "DoubleDHT_3D.forward3D()", "A");
		dht.forward(a);
		return JtUtil.fromDouble3D(a);
	}

	/**
	 * Computes the 3D forward DHT of the given large array (row-major 3D), in place.
	 * @param A Double large array of length slices*rows*columns.
	 */
	public AussomType forwardLarge(Environment env, ArrayList<AussomType> args) throws aussomException {
		DoubleDHT_3D dht = require("forwardLarge");
		DoubleLargeArray a = JtUtil.requireDoubleLarge(args.get(0), "DoubleDHT_3D.forwardLarge()", "A");
		dht.forward(a);
		// Returns the argument itself, not a new wrapper, since a was transformed in place.
		return args.get(0);
	}

	/**
	 * Computes the 3D inverse DHT of the given buffer (row-major 3D) and returns the result.
	 * @param A Aussom number array of length slices*rows*columns.
	 * @param Scale If true the results are scaled.
	 */
	public AussomType inverse(Environment env, ArrayList<AussomType> args) throws aussomException {
		DoubleDHT_3D dht = require("inverse");
		double[] a = JtUtil.toDoubleArray(args.get(0), "DoubleDHT_3D.inverse()", "A");
		// Only the inverse calls read Scale; the DHT forward calls take no second argument.
		boolean scale = JtUtil.requireBool(args.get(1), "DoubleDHT_3D.inverse()", "Scale");
		dht.inverse(a, scale);
		return JtUtil.fromDoubleArray(a);
	}

	/**
	 * Computes the 3D inverse DHT of the given slices×rows×columns nested array and returns the result.
	 * @param A Aussom nested array of slices, rows and columns.
	 * @param Scale If true the results are scaled.
	 */
	public AussomType inverse3D(Environment env, ArrayList<AussomType> args) throws aussomException {
		DoubleDHT_3D dht = require("inverse3D");
		double[][][] a = JtUtil.toDouble3D(args.get(0), this.slices, this.rows, this.columns, "DoubleDHT_3D.inverse3D()", "A");
		boolean scale = JtUtil.requireBool(args.get(1), "DoubleDHT_3D.inverse3D()", "Scale");
		dht.inverse(a, scale);
		return JtUtil.fromDouble3D(a);
	}

	/**
	 * Computes the 3D inverse DHT of the given large array (row-major 3D), in place.
	 * @param A Double large array of length slices*rows*columns.
	 * @param Scale If true the results are scaled.
	 */
	public AussomType inverseLarge(Environment env, ArrayList<AussomType> args) throws aussomException {
		DoubleDHT_3D dht = require("inverseLarge");
		DoubleLargeArray a = JtUtil.requireDoubleLarge(args.get(0), "DoubleDHT_3D.inverseLarge()", "A");
		boolean scale = JtUtil.requireBool(args.get(1), "DoubleDHT_3D.inverseLarge()", "Scale");
		dht.inverse(a, scale);
		return args.get(0);
	}
}

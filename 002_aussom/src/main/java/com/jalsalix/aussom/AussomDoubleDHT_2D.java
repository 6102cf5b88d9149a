package com.jalsalix.aussom;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomType;

import java.util.ArrayList;

import org.jtransforms.dht.DoubleDHT_2D;

import pl.edu.icm.jlargearrays.DoubleLargeArray;

/**
 * 2D Discrete Hartley transform of double-precision data. Buffers hold
 * rows×columns entries (row-major) and are transformed.
 */
public class AussomDoubleDHT_2D {
	/**
	 * Stays null until init succeeds. Every transform goes through require, so a call before init
	 * raises an aussomException instead of a NullPointerException.
	 */
	private DoubleDHT_2D dht = null;
	/**
	 * These int copies are used only by forward2D and inverse2D. The library is built from the
	 * long values.
	 */
	private int rows = 0;
	private int columns = 0;

	/**
	 * Creates a 2D DHT instance for rows×columns double arrays.
	 * @param rows Number of rows
	 * @param columns Number of columns
	 */
	public AussomType init(Environment env, ArrayList<AussomType> args) throws aussomException {
		long r = JtUtil.requireLong(args.get(0), "DoubleDHT_2D()", "Rows");
		long c = JtUtil.requireLong(args.get(1), "DoubleDHT_2D()", "Columns");
		// Checked before any field is assigned, so a rejected call leaves an earlier configuration
		// in place.
		if (r <= 0 || c <= 0) {
			throw new aussomException("DoubleDHT_2D(): Rows and Columns must be positive.");
		}
		this.rows = (int)r;
		this.columns = (int)c;
		this.dht = new DoubleDHT_2D(r, c);
		return env.getClassInstance();
	}

	private DoubleDHT_2D require(String method) throws aussomException {
		// The method name is passed in so the error names the call that failed.
		if (this.dht == null) {
			throw new aussomException("DoubleDHT_2D." + method + "(): instance is not initialized.");
		}
		return this.dht;
	}

	/**
	 * Computes the 2D forward DHT of the given rows×columns array (row-major) and returns the result.
	 * @param A Aussom number array of length rows*columns.
	 */
	public AussomType forward(Environment env, ArrayList<AussomType> args) throws aussomException {
		DoubleDHT_2D dht = require("forward");
		// The flat length is not checked here. It must hold rows*columns entries in row-major
		// order: 4×8 gives 32 entries, and element (2,5) sits at 2*8+5 = 21.
		double[] a = JtUtil.toDoubleArray(args.get(0), "DoubleDHT_2D.forward()", "A");
		// The library overwrites a in place, and the result is converted from that same buffer.
		dht.forward(a);
		return JtUtil.fromDoubleArray(a);
	}

	/**
	 * Computes the 2D forward DHT of the given rows×columns nested array and returns the result.
	 * @param A Aussom array of rows, each with columns numbers.
	 */
	public AussomType forward2D(Environment env, ArrayList<AussomType> args) throws aussomException {
		DoubleDHT_2D dht = require("forward2D");
		// The init dimensions are passed so the nested input is converted against the configured
		// shape.
		double[][] a = JtUtil.toDouble2D(args.get(0), this.rows, this.columns, "DoubleDHT_2D.forward2D()", "A");
		dht.forward(a);
		return JtUtil.fromDouble2D(a);
	}

	/**
	 * Computes the 2D forward DHT of the given large array (row-major), in place.
	 * @param A Double large array of length rows*columns.
	 */
	public AussomType forwardLarge(Environment env, ArrayList<AussomType> args) throws aussomException {
		DoubleDHT_2D dht = require("forwardLarge");
		DoubleLargeArray a = JtUtil.requireDoubleLarge(args.get(0), "DoubleDHT_2D.forwardLarge()", "A");
		dht.forward(a);
		// Returns the argument itself, not a new wrapper, since a was transformed in place.
		return args.get(0);
	}

	/**
	 * Computes the 2D inverse DHT of the given rows×columns array (row-major) and returns the result.
	 * @param A Aussom number array of length rows*columns.
	 * @param Scale If true the results are scaled.
	 */
	public AussomType inverse(Environment env, ArrayList<AussomType> args) throws aussomException {
		DoubleDHT_2D dht = require("inverse");
		double[] a = JtUtil.toDoubleArray(args.get(0), "DoubleDHT_2D.inverse()", "A");
		// Only the inverse calls read Scale; the DHT forward calls take no second argument.
		boolean scale = JtUtil.requireBool(args.get(1), "DoubleDHT_2D.inverse()", "Scale");
		dht.inverse(a, scale);
		return JtUtil.fromDoubleArray(a);
	}

	/**
	 * Computes the 2D inverse DHT of the given rows×columns nested array and returns the result.
	 * @param A Aussom array of rows, each with columns numbers.
	 * @param Scale If true the results are scaled.
	 */
	public AussomType inverse2D(Environment env, ArrayList<AussomType> args) throws aussomException {
		DoubleDHT_2D dht = require("inverse2D");
		double[][] a = JtUtil.toDouble2D(args.get(0), this.rows, this.columns, "DoubleDHT_2D.inverse2D()", "A");
		boolean scale = JtUtil.requireBool(args.get(1), "DoubleDHT_2D.inverse2D()", "Scale");
		dht.inverse(a, scale);
		return JtUtil.fromDouble2D(a);
	}

	/**
	 * Computes the 2D inverse DHT of the given large array (row-major), in place.
	 * @param A Double large array of length rows*columns.
	 * @param Scale If true the results are scaled.
	 */
	public AussomType inverseLarge(Environment env, ArrayList<AussomType> args) throws aussomException {
		DoubleDHT_2D dht = require("inverseLarge");
		DoubleLargeArray a = JtUtil.requireDoubleLarge(args.get(0), "DoubleDHT_2D.inverseLarge()", "A");
		boolean scale = JtUtil.requireBool(args.get(1), "DoubleDHT_2D.inverseLarge()", "Scale");
		dht.inverse(a, scale);
		return args.get(0);
	}
}

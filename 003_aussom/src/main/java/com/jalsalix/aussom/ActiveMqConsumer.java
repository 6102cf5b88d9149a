package com.jalsalix.aussom;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomException;
import com.aussom.types.AussomNull;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;

import jakarta.jms.Message;
import jakarta.jms.MessageConsumer;

import java.util.ArrayList;

/**
 * The ActiveMqConsumer class is used to receive messages synchronously
 * (receive/receiveNoWait).
 */
public class ActiveMqConsumer {
	////////////////////////////////////////////////////////////
	// Class members
	////////////////////////////////////////////////////////////

	/** The jms consumer. */
	private MessageConsumer consumer = null;

	////////////////////////////////////////////////////////////
	// Aussom Methods
	////////////////////////////////////////////////////////////

	/**
	 * Waits for and returns the next message on this consumer. When one
	 * argument is provided, it's the timeout (in milliseconds). When no
	 * timeout is given this method blocks indefinitely. An argument of 0
	 * means to block indefinitely.
	 * Args: (optional) int timeoutMs.
	 * @param env The Environment.
	 * @param args List with zero or one argument.
	 * @return AussomObject (ActiveMqMessage) or AussomNull.
	 * @throws aussomException If the timeout argument is invalid.
	 */
	public AussomType receive(Environment env, ArrayList<AussomType> args) throws aussomException {
		try {
			// A missing timeout defaults to 0. Both 0 and a missing timeout go to receive() with
			// no arguments, which blocks until a message arrives.
			long timeout = ActiveMqUtil.optInt(args, 0, 0);
			// requireConsumer() is called inside the try so that its aussomException reaches the
			// rethrow below.
			Message m = timeout == 0 ? requireConsumer("receive").receive()
					: requireConsumer("receive").receive(timeout);

			// JMS returns null on a timeout or when the consumer is closed, and that is mapped to
			// AussomNull.
			return m == null ? new AussomNull() : ActiveMqMessage.wrapMessage(env, m);
		} catch (aussomException ae) {
			throw ae;
		} catch (Exception e) {
			return new AussomException("ActiveMqConsumer.receive(): " + e.getMessage());
		}
	}

	/**
	 * Returns the next message immediately or null if there isn't one
	 * available.
	 * Args: none.
	 * @param env The Environment.
	 * @param args List with none arguments.
	 * @return AussomObject (ActiveMqMessage) or AussomNull.
	 * @throws aussomException If the consumer is not initialized.
	 */
	public AussomType receiveNoWait(Environment env, ArrayList<AussomType> args)
			throws aussomException {
		try {
			// No message available gives null, which is returned as AussomNull rather than as an
			// error.
			Message m = requireConsumer("receiveNoWait").receiveNoWait();
			return m == null ? new AussomNull() : ActiveMqMessage.wrapMessage(env, m);
		} catch (aussomException ae) {
			throw ae;
		} catch (Exception e) {
			return new AussomException("ActiveMqConsumer.receiveNoWait(): " + e.getMessage());
		}
	}

	/**
	 * Returns the message selector associated with this consumer, or
	 * null when one was not supplied.
	 * Args: none.
	 * @param env The Environment.
	 * @param args List with none arguments.
	 * @return AussomString or AussomNull.
	 * @throws aussomException If the consumer is not initialized.
	 */
	public AussomType getSelector(Environment env, ArrayList<AussomType> args)
			throws aussomException {
		try {
			String selector = requireConsumer("getSelector").getMessageSelector();
			// A consumer created without a selector returns AussomNull.
			return selector == null ? new AussomNull() : new AussomString(selector);
		} catch (aussomException ae) {
			throw ae;
		} catch (Exception e) {
			return new AussomException("ActiveMqConsumer.getSelector(): " + e.getMessage());
		}
	}

	/**
	 * Closes this consumer.
	 * Args: none.
	 * @param env The Environment.
	 * @param args List with none arguments.
	 * @return this class.
	 */
	public AussomType close(Environment env, ArrayList<AussomType> args) {
		if (this.consumer == null) {
			return env.getClassInstance();
		}

		try {
			this.consumer.close();
		} catch (Exception e) {
			return new AussomException("ActiveMqConsumer.close(): " + e.getMessage());
		} finally {
			// The consumer is cleared even when close() fails, so a later close() does nothing.
			this.consumer = null;
		}
		return env.getClassInstance();
	}

	////////////////////////////////////////////////////////////
	// Getters/Setters
	////////////////////////////////////////////////////////////

	/**
	 * Package-private setter for the JMS consumer.
	 */
	void setConsumer(MessageConsumer consumer) {
		this.consumer = consumer;
	}

	/**
	 * Package-private getter for the JMS consumer.
	 */
	MessageConsumer getConsumer() {
		return this.consumer;
	}

	///////////////////////////////////////////////////
	// Private Methods
	///////////////////////////////////////////////////

	/**
	 * Returns the consumer, or throws when it's not initialized.
	 * @param method The calling method name used in the error message.
	 */
	private MessageConsumer requireConsumer(String method) throws aussomException {
		// This is thrown, not returned, so callers must rethrow aussomException ahead of their
		// general catch.
		if (this.consumer == null) {
			throw new aussomException("ActiveMqConsumer." + method + "(): Consumer is not initialized.");
		}
		return this.consumer;
	}
}

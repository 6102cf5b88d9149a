package com.jalsalix.aussom;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomBool;
import com.aussom.types.AussomException;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;

import jakarta.jms.Message;
import jakarta.jms.QueueBrowser;

import java.util.ArrayList;
import java.util.Enumeration;

/**
 * Wraps a JMS QueueBrowser. A browser enumerates the messages currently on
 * a queue WITHOUT consuming them; messages stay on the queue.
 *
 * Call hasMore() and next() in a loop to iterate the queue.
 */
public class ActiveMqBrowser {
	////////////////////////////////////////////////////////////
	// Class members
	////////////////////////////////////////////////////////////

	/**
	 * The underlying JMS QueueBrowser.
	 */
	private QueueBrowser browser = null;

	/**
	 * The enumeration backing this browser. Lazy-initialized on first
	 * hasMore()/next() call and reused across calls.
	 */
	private Enumeration<?> enumeration = null;

	////////////////////////////////////////////////////////////
	// Getters/Setters
	////////////////////////////////////////////////////////////

	/**
	 * Package-private setter for the QueueBrowser.
	 * @param browser The QueueBrowser.
	 */
	void setBrowser(QueueBrowser browser) {
		this.browser = browser;
	}

	///////////////////////////////////////////////////
	// Private Methods
	///////////////////////////////////////////////////

	/**
	 * Returns (lazy-initializing) the enumeration backing this browser.
	 * @return The Enumeration.
	 * @throws Exception If the underlying QueueBrowser is not initialized
	 * or the broker call fails.
	 */
	private Enumeration<?> getEnumeration() throws Exception {
		// This is thrown rather than returned, and callers rethrow it so it surfaces as an Aussom
		// error.
		if (this.browser == null) {
			throw new aussomException("ActiveMqBrowser: Browser is not initialized.");
		}
		if (this.enumeration == null) {
			// The enumeration is fetched once and shared by hasMore() and next(), so both walk the
			// same pass. close() clears it along with the browser.
			this.enumeration = this.browser.getEnumeration();
		}
		return this.enumeration;
	}

	////////////////////////////////////////////////////////////
	// Aussom Methods
	////////////////////////////////////////////////////////////

	/**
	 * Returns AussomBool True when there is another message available to
	 * browse. False when the browse is exhausted.
	 * Args: none.
	 * @param env The Environment.
	 * @param args List with none arguments.
	 * @return AussomBool.
	 * @throws aussomException If the browser is not initialized.
	 */
	public AussomType hasMore(Environment env, ArrayList<AussomType> args) throws aussomException {
		try {
			return new AussomBool(getEnumeration().hasMoreElements());
		} catch (aussomException ae) {
			// The not-initialized error is rethrown instead of being turned into an
			// AussomException value.
			throw ae;
		} catch (Exception e) {
			return new AussomException("ActiveMqBrowser.hasMore(): " + e.getMessage());
		}
	}

	/**
	 * Returns the next ActiveMqMessage (without consuming it from the queue).
	 * Returns an exception if there are no more messages; call hasMore()
	 * first.
	 * Args: none.
	 * @param env The Environment.
	 * @param args List with none arguments.
	 * @return AussomObject (ActiveMqMessage).
	 * @throws aussomException If the browser is not initialized or the
	 * message cannot be wrapped.
	 */
	public AussomType next(Environment env, ArrayList<AussomType> args) throws aussomException {
		try {
			// If the enumeration is exhausted, nextElement() throws. That exception is returned
			// below as an AussomException, which is why hasMore() should be checked first.
			Message m = (Message)getEnumeration().nextElement();
			return ActiveMqMessage.wrapMessage(env, m);
		} catch (aussomException ae) {
			throw ae;
		} catch (Exception e) {
			return new AussomException("ActiveMqBrowser.next(): " + e.getMessage());
		}
	}

	/**
	 * Returns the name of the queue this browser is browsing.
	 * Args: none.
	 * @param env The Environment.
	 * @param args List with none arguments.
	 * @return AussomString.
	 */
	public AussomType getQueueName(Environment env, ArrayList<AussomType> args) throws aussomException {
		try {
			// This check sits inside the try, so a missing browser is returned as a value here,
			// not thrown as it is by getEnumeration().
			if (this.browser == null) {
				return new AussomException("ActiveMqBrowser.getQueueName(): Browser is not initialized.");
			}
			return new AussomString(this.browser.getQueue().getQueueName());
		} catch (Exception e) {
			return new AussomException("ActiveMqBrowser.getQueueName(): " + e.getMessage());
		}
	}

	/**
	 * Closes this browser.
	 * Args: none.
	 * @param env The Environment.
	 * @param args List with none arguments.
	 * @return this class.
	 */
	public AussomType close(Environment env, ArrayList<AussomType> args) {
		if (this.browser == null) {
			return env.getClassInstance();
		}

		try {
			this.browser.close();
		} catch (Exception e) {
			return new AussomException("ActiveMqBrowser.close(): " + e.getMessage());
		} finally {
			// References are cleared even when close() fails, so a later close() does nothing.
			this.browser = null;
			this.enumeration = null;
		}
		return env.getClassInstance();
	}
}

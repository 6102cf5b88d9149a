package com.jalsalix.aussom;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomBool;
import com.aussom.types.AussomException;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;

import jakarta.jms.Destination;
import jakarta.jms.Queue;
import jakarta.jms.TemporaryQueue;
import jakarta.jms.TemporaryTopic;
import jakarta.jms.Topic;

import java.util.ArrayList;

/**
 * Wraps a JMS Destination (Queue or Topic), including temporary queues
 * and topics.
 */
public class ActiveMqDestination {
	////////////////////////////////////////////////////////////
	// Class members
	////////////////////////////////////////////////////////////

	/**
	 * The JMS destination this class wraps.
	 */
	private Destination destination = null;

	////////////////////////////////////////////////////////////
	// Aussom Methods
	////////////////////////////////////////////////////////////

	/**
	 * Returns the destination name. Works for both Queues and Topics.
	 * Args: none.
	 * @param env The Environment.
	 * @param args List with none arguments.
	 * @return AussomString.
	 */
	public AussomType getName(Environment env, ArrayList<AussomType> args) {
		try {
			// Temporary queues and topics are also Queue and Topic, so they are named here too. A
			// null destination matches neither check and falls through to the error below.
			if (this.destination instanceof Queue) {
				return new AussomString(((Queue)this.destination).getQueueName());
			}
			if (this.destination instanceof Topic) {
				return new AussomString(((Topic)this.destination).getTopicName());
			}
		} catch (Exception e) {
			return new AussomException("ActiveMqDestination.getName(): " + e.getMessage());
		}
		return new AussomException("ActiveMqDestination.getName(): Destination is not initialized.");
	}

	/**
	 * Returns true if this destination is a Queue.
	 * Args: none.
	 * @param env The Environment.
	 * @param args List with none arguments.
	 * @return AussomBool.
	 */
	public AussomType isQueue(Environment env, ArrayList<AussomType> args) {
		// Returns false when no destination is set.
		return new AussomBool(this.destination instanceof Queue);
	}

	/**
	 * Returns true if this destination is a Topic.
	 * Args: none.
	 * @param env The Environment.
	 * @param args List with none arguments.
	 * @return AussomBool.
	 */
	public AussomType isTopic(Environment env, ArrayList<AussomType> args) {
		return new AussomBool(this.destination instanceof Topic);
	}

	/**
	 * Returns true if this destination is a temporary queue or topic.
	 * Args: none.
	 * @param env The Environment.
	 * @param args List with none arguments.
	 * @return AussomBool.
	 */
	public AussomType isTemporary(Environment env, ArrayList<AussomType> args) {
		// This covers only temporary types. A regular Queue or Topic returns false.
		return new AussomBool(this.destination instanceof TemporaryQueue
				|| this.destination instanceof TemporaryTopic);
	}

	/**
	 * Deletes a temporary queue or topic. Returns an exception for
	 * non-temporary destinations.
	 * Args: none.
	 * @param env The Environment.
	 * @param args List with none arguments.
	 * @return this class.
	 */
	public AussomType delete(Environment env, ArrayList<AussomType> args) {
		try {
			// Only temporary destinations can be deleted. A regular queue or topic, or a null
			// destination, falls through to the error below.
			if (this.destination instanceof TemporaryQueue) {
				((TemporaryQueue)this.destination).delete();
				return env.getClassInstance();
			}
			if (this.destination instanceof TemporaryTopic) {
				((TemporaryTopic)this.destination).delete();
				return env.getClassInstance();
			}
		} catch (Exception e) {
			return new AussomException("ActiveMqDestination.delete(): " + e.getMessage());
		}
		return new AussomException("ActiveMqDestination.delete(): Only temporary destinations can be deleted.");
	}

	///////////////////////////////////////////////////
	// Package-private Methods
	///////////////////////////////////////////////////

	/**
	 * Creates and returns a new ActiveMqDestination aussom object that wraps
	 * the given JMS Destination.
	 * @param env The Environment.
	 * @param dest The JMS destination.
	 * @return AussomObject (ActiveMqDestination).
	 * @throws aussomException If the class cannot be wrapped.
	 */
	static AussomObject wrap(Environment env, Destination dest) throws aussomException {
		// The Aussom object is created first, then the JMS destination is set on its backing
		// instance.
		AussomObject obj = ActiveMqUtil.wrap(env, "ActiveMqDestination");
		((ActiveMqDestination)obj.getExternObject()).setDestination(dest);

		return obj;
	}

	/**
	 * Package-private setter, stores the JMS Destination this class wraps.
	 * @param destination The JMS Destination.
	 */
	void setDestination(Destination destination) {
		this.destination = destination;
	}

	////////////////////////////////////////////////////////////
	// Getters/Setters
	////////////////////////////////////////////////////////////

	/**
	 * Gets the JMS Destination this class wraps.
	 */
	Destination getDestination() {
		return this.destination;
	}
}

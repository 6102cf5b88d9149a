package com.jalsalix.aussom;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomBool;
import com.aussom.types.AussomException;
import com.aussom.types.AussomInt;
import com.aussom.types.AussomList;
import com.aussom.types.AussomNull;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;

import jakarta.jms.Connection;
import jakarta.jms.JMSException;
import jakarta.jms.Session;

import java.util.ArrayList;
import java.util.List;

import org.apache.activemq.ActiveMQConnectionFactory;

/**
 * The ActiveMqConnection class is used to connect to an ActiveMQ Classic
 * broker and create new sessions.
 */
public class ActiveMqConnection {
	////////////////////////////////////////////////////////////
	// Class members
	////////////////////////////////////////////////////////////

	/** The jms connection. */
	private Connection connection = null;

	/** The broker url to connect to. */
	private String brokerUrl = null;

	/** Stored user name that's applied at connect time. */
	private String user = null;

	/** Stored password that's applied at connect time. */
	private String password = null;

	/** The optional client id applied before the connection is started. */
	private String clientId = null;

	/** When >= 0 overrides all prefetch values of the connection factory.
	 * Negative values leave the default. */
	private long prefetch = -1;

	/** Default send behavior. false = sync (each send blocks until the broker
	 * has acknowledged it). */
	private boolean useAsyncSend = false;

	/** A trusted package list applied to the factory before createConnection(). */
	private List<String> trustedPackages = null;

	/** When greater than -2 overrides the maximum redeliveries of the
	 * redelivery policy. -1 is for unlimited retries. -2 keeps the default. */
	private long redeliveryMax = -2;

	/** Redelivery initial delay, backoff multiplier and exponential backoff
	 * flag, applied together with redeliveryMax. */
	private long redeliveryInitialDelayMs = 1000;
	/**
	 * These defaults match the optional argument defaults in setRedeliveryPolicy().
	 */
	private double redeliveryMultiplier = 1.0;
	private boolean redeliveryExponential = false;

	////////////////////////////////////////////////////////////
	// Aussom Methods
	////////////////////////////////////////////////////////////

	/**
	 * Stores the broker url, and credentials without connecting anything.
	 * Use connect() to perform the connection to the broker.
	 * Args: string broker url, string user name (optional), string password
	 * 	(optional).
	 * @param env The Environment.
	 * @param args List with one to three arguments (required string broker url,
	 * 	string user name (optional), string password (optional)).
	 * @return AussomNull.
	 * @throws aussomException If the broker url is missing.
	 */
	public AussomType newConnection(Environment env, ArrayList<AussomType> args)
			throws aussomException {
		// User and password are optional and stay null when not given. connect() only applies them
		// if the user is non-empty.
		this.brokerUrl = ((AussomString)args.get(0)).getValueString();
		this.user = ActiveMqUtil.optString(args, 1, null);
		this.password = ActiveMqUtil.optString(args, 2, null);

		return new AussomNull();
	}

	/**
	 * Sets the client id. Call before connect().
	 * Args: string clientId.
	 * @param env The Environment.
	 * @param args List with one argument (string clientId).
	 * @return this class.
	 */
	public AussomType setClientId(Environment env, ArrayList<AussomType> args) throws aussomException {
		// All settings are only stored and are applied to the factory in connect(). Once
		// connected, a change would have no effect, so it is refused.
		if (this.connection != null) {
			return new AussomException("ActiveMqConnection.setClientId(): Already connected.");
		}

		this.clientId = ((AussomString)args.get(0)).getValueString();
		return env.getClassInstance();
	}

	/**
	 * Sets the prefetch size applied to all consumers created on this
	 * connection's sessions. Must be called before connect().
	 * Args: AussomInt prefetch.
	 * @param env The Environment.
	 * @param args List with one AussomInt argument (prefetch).
	 * @return this class.
	 */
	public AussomType setPrefetch(Environment env, ArrayList<AussomType> args) throws aussomException {
		if (this.connection != null) {
			return new AussomException("ActiveMqConnection.setPrefetch(): Already connected.");
		}

		// This is stored as a long and narrowed to int in connect(). Values outside the int range
		// wrap.
		this.prefetch = ((AussomInt)args.get(0)).getValue();
		return env.getClassInstance();
	}

	/**
	 * Sets the redelivery policy of the connection factory. Must be called
	 * before connect().
	 * Args: int maximumRedeliveries, int initialRedeliveryDelayMs (default 1000),
	 * 	 double redeliveryBackoffMultiplier (default 1.0),
	 * 	 bool useExponentialBackoff (default false).
	 * @param env The Environment.
	 * @param args List with one to four arguments (required maximumRedeliveries).
	 * @return this class.
	 */
	public AussomType setRedeliveryPolicy(Environment env, ArrayList<AussomType> args) throws aussomException {
		if (this.connection != null) {
			return new AussomException("ActiveMqConnection.setRedeliveryPolicy(): Already connected.");
		}

		// -2 is the "not set" marker that connect() checks for. -1 means unlimited retries and is
		// passed through unchanged.
		this.redeliveryMax = ((AussomInt)args.get(0)).getValue();

		this.redeliveryInitialDelayMs = ActiveMqUtil.optInt(args, 1, 1000);
		this.redeliveryMultiplier = ActiveMqUtil.optDouble(args, 2, 1.0);
		this.redeliveryExponential = ActiveMqUtil.optBool(args, 3, false);

		return env.getClassInstance();
	}

	/**
	 * Sets the trusted packages for object messages. Must be called before
	 * connect().
	 *
	 * Args: List of strings.
	 * @param env The Environment.
	 * @param args List with one string list argument.
	 * @return this class.
	 */
	public AussomType setTrustedPackages(Environment env, ArrayList<AussomType> args) throws aussomException {
		if (this.connection != null) {
			return new AussomException("ActiveMqConnection.setTrustedPackages(): Already connected.");
		}

		List<String> pkgs = new ArrayList<>();
		// Each list item is cast to AussomString, so a non-string item throws ClassCastException
		// here.
		for (AussomType item : ((AussomList)args.get(0)).getValue()) {
			pkgs.add(((AussomString)item).getValueString());
		}
		// Each call replaces the previous list; it does not add to it.
		this.trustedPackages = pkgs;

		return env.getClassInstance();
	}

	/**
	 * Set the async send to true or false. false is default (sync). In sync
	 * mode, each send blocks until the broker has acknowledged it. Async
	 * mode doesn't wait for the broker. Must be called before connect().
	 * @param env The Environment.
	 * @param args List with one bool argument.
	 * @return this class
	 */
	public AussomType setUseAsyncSend(Environment env, ArrayList<AussomType> args) throws aussomException {
		if (this.connection != null) {
			return new AussomException("ActiveMqConnection.setUseAsyncSend(): Already connected.");
		}

		this.useAsyncSend = ((AussomBool)args.get(0)).getValue();
		return env.getClassInstance();
	}

	/**
	 * Creates the ActiveMQ connection factory and performs the JMS connect
	 * against the broker url supplied to newConnection. The connection is
	 * started automatically. Calling start()/stop() afterwards is optional.
	 * Args: none.
	 * @param env The Environment.
	 * @param args List with none arguments.
	 * @return this class.
	 */
	public AussomType connect(Environment env, ArrayList<AussomType> args) {
		// Calling connect() when already connected does nothing. Settings changed since then are
		// not applied.
		if (this.connection != null) {
			return env.getClassInstance();
		}

		Connection conn = null;
		try {
			ActiveMQConnectionFactory factory =
					new ActiveMQConnectionFactory(this.brokerUrl);

			// A password without a user is never applied. A null password with a user is sent as
			// an empty string.
			if (this.user != null && !this.user.isEmpty()) {
				factory.setUserName(this.user);
				factory.setPassword(this.password == null ? "" : this.password);
			}

			if (this.clientId != null) {
				factory.setClientID(this.clientId);
			}

			// 0 is a valid value and sets every prefetch limit to zero. Only negative values keep
			// the factory defaults.
			if (this.prefetch >= 0) {
				// Apply the same size to all prefetch settings.
				factory.getPrefetchPolicy()
						.setAll((int)this.prefetch);
			}

			// The delay, multiplier and backoff flag are applied only together with a maximum.
			// Without setRedeliveryPolicy() the whole factory policy stays at its defaults.
			if (this.redeliveryMax > -2) {
				factory.getRedeliveryPolicy()
						.setMaximumRedeliveries((int)this.redeliveryMax);
				factory.getRedeliveryPolicy()
						.setInitialRedeliveryDelay(this.redeliveryInitialDelayMs);
				factory.getRedeliveryPolicy()
						.setBackOffMultiplier(this.redeliveryMultiplier);
				factory.getRedeliveryPolicy()
						.setUseExponentialBackOff(this.redeliveryExponential);
			}

			if (this.trustedPackages != null) {
				factory.setTrustedPackages(this.trustedPackages);
			}

			// This is always set explicitly. With the default false, each send waits for the
			// broker to acknowledge it.
			factory.setUseAsyncSend(this.useAsyncSend);

			conn = factory.createConnection();
			// The connection is started here, so consumers receive without needing a separate
			// start() call.
			conn.start();

			// The connection is stored only after it has started, so isConnected() stays false
			// when connect() fails.
			this.connection = conn;
		} catch (Exception e) {
			this.connection = null;
			// A connection created but not started is closed, so its transport does not linger.
			if (conn != null) {
				try {
					conn.close();
				} catch (JMSException ignored) {
				}
			}
			return new AussomException("ActiveMqConnection.connect(): Failed to connect to '"
					+ this.brokerUrl + "'. " + e.getMessage());
		}

		return env.getClassInstance();
	}

	/**
	 * Starts (or restarts after stop()) the delivery of incoming messages on
	 * this connection.
	 * Args: none.
	 * @param env The Environment.
	 * @param args List with none arguments.
	 * @return this class.
	 */
	public AussomType start(Environment env, ArrayList<AussomType> args) {
		if (this.connection == null) {
			return new AussomException("ActiveMqConnection.start(): Not connected.");
		}
		try {
			this.connection.start();
		} catch (JMSException e) {
			return new AussomException("ActiveMqConnection.start(): " + e.getMessage());
		}
		return env.getClassInstance();
	}

	/**
	 * Temporarily stops the delivery of incoming messages on this connection.
	 * This does not close the connection. Call start() to resume delivery.
	 * Args: none.
	 * @param env The Environment.
	 * @param args List with none arguments.
	 * @return this class.
	 */
	public AussomType stop(Environment env, ArrayList<AussomType> args) {
		if (this.connection == null) {
			return new AussomException("ActiveMqConnection.stop(): Not connected.");
		}
		try {
			this.connection.stop();
		} catch (JMSException e) {
			return new AussomException("ActiveMqConnection.stop(): " + e.getMessage());
		}
		return env.getClassInstance();
	}

	/**
	 * Creates a new session on this connection. The arguments mirror the JMS
	 * Connection#createSession(boolean, int) signature.
	 *
	 * Ack modes:
	 * <ul>
	 *   <li>auto: the session acknowledges messages automatically.</li>
	 *   <li>client: messages are acknowledged when
	 *     Message#acknowledge() is called.</li>
	 *   <li>dups_ok: lazy acknowledgement, duplicates may be delivered.</li>
	 * </ul>
	 *
	 * Passing the transacted flag returns a session that uses local
	 * transactions. You can commit/rollback via the session's methods.
	 *
	 * Args: (optional) boolean transacted, string ack mode.
	 * @param env The Environment.
	 * @param args List with zero, one, or two arguments.
	 * @return AussomObject (ActiveMqSession).
	 * @throws aussomException If the string arguments are invalid.
	 */
	public AussomType createSession(Environment env, ArrayList<AussomType> args)
			throws aussomException {
		if (this.connection == null) {
			return new AussomException("ActiveMqConnection.createSession(): Not connected. Call connect() first.");
		}

		boolean transacted = ActiveMqUtil.optBool(args, 0, false);
		String ackMode = ActiveMqUtil.optString(args, 1, "auto");

		try {
			// A transacted session always uses SESSION_TRANSACTED, and the ack mode string is
			// ignored.
			int mode = transacted
					? Session.SESSION_TRANSACTED
					: ActiveMqUtil.parseAckMode(ackMode);
			Session session = this.connection.createSession(transacted, mode);

			// The Aussom object is created first, then the JMS session is set on its backing
			// ActiveMqSession.
			AussomObject obj = ActiveMqUtil.wrap(env, "ActiveMqSession");
			((ActiveMqSession)obj.getExternObject()).setSession(session);

			return obj;
		}  catch (aussomException ae) {
			// An aussomException thrown by the calls above propagates as an error instead of being
			// returned as an exception value.
			throw ae;
		} catch (Exception e) {
			return new AussomException("ActiveMqConnection.createSession(): " + e.getMessage());
		}
	}

	/**
	 * Closes this connection. Closing a connection closes all elements
	 * created and in doing so will cause all consumers to close as well.
	 * Args: none.
	 * @param env The Environment.
	 * @param args List with none arguments.
	 * @return this class.
	 */
	public AussomType close(Environment env, ArrayList<AussomType> args) {
		if (this.connection == null) {
			return env.getClassInstance();
		}

		try {
			this.connection.close();
		} catch (JMSException e) {
			return new AussomException("ActiveMqConnection.close(): " + e.getMessage());
		} finally {
			// The connection is cleared even when close() fails. A later connect() builds a new
			// factory from the stored settings.
			this.connection = null;
		}
		return env.getClassInstance();
	}

	/**
	 * Returns true when a connection has been made, false when it hasn't.
	 * Args: none.
	 * @param env The Environment.
	 * @param args List with none arguments.
	 * @return AussomBool.
	 */
	public AussomType isConnected(Environment env, ArrayList<AussomType> args) {
		// This only reflects that connect() succeeded and close() has not been called since. It
		// does not check whether the broker is still reachable.
		return new AussomBool(this.connection != null);
	}

	/**
	 * Returns the broker url.
	 * Args: none.
	 * @param env The Environment.
	 * @param args List with none arguments.
	 * @return AussomString.
	 */
	public AussomType getBrokerUrl(Environment env, ArrayList<AussomType> args) {
		// Returns an empty string when no url has been stored.
		return new AussomString(this.brokerUrl == null ? "" : this.brokerUrl);
	}

	////////////////////////////////////////////////////////////
	// Getters/Setters
	////////////////////////////////////////////////////////////

	/**
	 * Gets the underlying Connection instance.
	 */
	Connection getConnection() {
		return this.connection;
	}
}

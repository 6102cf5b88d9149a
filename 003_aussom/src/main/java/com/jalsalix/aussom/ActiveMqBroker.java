package com.jalsalix.aussom;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.stdlib.console;
import com.aussom.types.AussomBool;
import com.aussom.types.AussomException;
import com.aussom.types.AussomInt;
import com.aussom.types.AussomList;
import com.aussom.types.AussomNull;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.activemq.broker.BrokerRegistry;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.TransportConnector;
import org.apache.activemq.broker.scheduler.memory.InMemoryJobSchedulerStore;

/**
 * The ActiveMqBroker class is used to start/stop/configure an embedded Apache
 * ActiveMQ Classic broker from Aussom code. The `getVmUrl` function returns a
 * `vm://BrokerName?create=false` url that in-JVM clients can use to connect
 * to the broker.
 *
 * If a broker with the same name is already registered in the JVM's
 * BrokerRegistry, start() adopts that broker instead of creating a new one.
 */
public class ActiveMqBroker {
	////////////////////////////////////////////////////////////
	// Class members
	////////////////////////////////////////////////////////////

	/////////////////////////////////////////////////
	// Misc.
	/////////////////////////////////////////////////

	/** The BrokerService instance for the running broker. */
	private BrokerService broker = null;

	/** True if this class is wrapping a broker instance registered with the
	 * BrokerRegistry but not started by this class. Otherwise false. */
	private boolean adopted = false;

	/////////////////////////////////////////////////
	// Configuration
	/////////////////////////////////////////////////

	/** The ActiveMQ broker name. */
	private String name = "activemq";

	/** Flag indicating whether the broker is persistent. */
	private boolean persistent = false;

	/** The configured data directory for persistent broker. start() fails
	 * if it's left null while persistence is enabled. */
	private String dataDirectory = null;

	/** Flag indicating if the scheduler support is enabled. */
	private boolean schedulerSupport = false;

	/** Flag indicating if advisory messages are produced. */
	private boolean advisorySupport = true;

	/** The memory limit to apply in megabytes. When set to 0, use the defaults. */
	private long memoryLimitMb = 0;

	/** List of connector urls to add to the broker. */
	private final List<String> pendingConnectors = new ArrayList<>();

	/** Used to track if any configuration has been touched. */
	private boolean configTouched = false;

	////////////////////////////////////////////////////////////
	// Aussom Methods
	////////////////////////////////////////////////////////////

	/**
	 * Sets the name of the broker. This can be used to get a local vm url
	 * to connect clients.
	 * @param env The Environment.
	 * @param args List with one argument (AussomString broker name).
	 * @return AussomNull.
	 * @throws aussomException If name is missing.
	 */
	public AussomType newBroker(Environment env, ArrayList<AussomType> args) throws aussomException {
		this.name = ((AussomString)args.get(0)).getValueString();

		return new AussomNull();
	}

	/**
	 * Sets whether the broker is persistent or not. If true, the data directory
	 * will need to be set.
	 * Args: AussomBool.
	 * @param env The Environment.
	 * @param args List with one AussomBool argument.
	 * @return this class.
	 */
	public AussomType setPersistent(Environment env, ArrayList<AussomType> args) throws aussomException {
		// Configuration is only read by start() when it builds a new BrokerService, so changes
		// after start are refused. The refusal comes back as an AussomException value rather than
		// being thrown.
		if (isStartedInternal()) {
			return new AussomException("ActiveMqBroker.setPersistent(): Broker is already started.");
		}

		this.persistent = ((AussomBool)args.get(0)).getValue();
		// configTouched is only used by start() to log that these settings were ignored when an
		// existing broker is adopted.
		this.configTouched = true;

		return env.getClassInstance();
	}

	/**
	 * INTERNAL NATIVE. STDLIB COMPONENT SHOULD USE setDataDirectory().
	 * Sets the data directory for the broker. start() fails if persistence
	 * is enabled and no data directory has been set.
	 * Args: AussomString raw directory (must start with 'app_data/'),
	 * 	AussomString resolved directory.
	 * @param env The Environment.
	 * @param args List with two AussomString arguments.
	 * @return this class.
	 */
	public AussomType _setDataDirectoryResolved(Environment env, ArrayList<AussomType> args) throws aussomException {
		if (isStartedInternal()) {
			return new AussomException("ActiveMqBroker.setDataDirectory(): Broker is already started.");
		}
		String rawDir = ((AussomString)args.get(0)).getValueString();
		// The prefix rule is checked on the raw string (argument 0) only. The resolved path
		// (argument 1) is what gets stored and used.
		if (!rawDir.startsWith("app_data/")) {
			return new AussomException(
					"ActiveMqBroker.setDataDirectory(): Directory must be inside app_data (for example 'app_data/activemq')."
			);
		}
		// This is later passed to setDataDirectoryFile(), but only when persistence is enabled.
		this.dataDirectory = ((AussomString)args.get(1)).getValueString();
		this.configTouched = true;

		return env.getClassInstance();
	}

	/**
	 * Enables ActiveMQ's job scheduler support. When not persistent
	 * an in-memory job scheduler store is used.
	 * Args: AussomBool.
	 * @param env The Environment.
	 * @param args List with one AussomBool argument (schedulerSupport).
	 * @return this class.
	 */
	public AussomType setSchedulerSupport(Environment env, ArrayList<AussomType> args) throws aussomException {
		if (isStartedInternal()) {
			return new AussomException("ActiveMqBroker.setSchedulerSupport(): Broker is already started.");
		}
		this.schedulerSupport = ((AussomBool)args.get(0)).getValue();
		this.configTouched = true;

		return env.getClassInstance();
	}

	/**
	 * Sets whether ActiveMQ advisory messages are produced. This is true by
	 * default. This must be set before broker start.
	 * @param env The Environment.
	 * @param args List with one AussomBool argument (advisorySupport).
	 * @return this class.
	 */
	public AussomType setAdvisorySupport(Environment env, ArrayList<AussomType> args) throws aussomException {
		if (isStartedInternal()) {
			return new AussomException("ActiveMqBroker.setAdvisorySupport(): Broker is already started.");
		}
		this.advisorySupport = ((AussomBool)args.get(0)).getValue();
		this.configTouched = true;

		return env.getClassInstance();
	}

	/**
	 * Sets the memory limit in megabytes the broker can use. A value of 0
	 * keeps the broker default.
	 * @param env The Environment.
	 * @param args List with one AussomInt argument (memoryLimitMb).
	 * @return this class.
	 */
	public AussomType setMemoryLimitMb(Environment env, ArrayList<AussomType> args) throws aussomException {
		if (isStartedInternal()) {
			return new AussomException("ActiveMqBroker.setMemoryLimitMb(): Broker is already started.");
		}

		this.memoryLimitMb = ((AussomInt)args.get(0)).getValue();
		this.configTouched = true;

		return env.getClassInstance();
	}

	/**
	 * Adds an additional transport connector URL to the broker.
	 * Example: tcp://localhost:51616
	 * @param env The Environment.
	 * @param args List with one AussomString argument (connectorUri).
	 * @return this class.
	 */
	public AussomType addConnector(Environment env, ArrayList<AussomType> args) throws aussomException {

		if (isStartedInternal()) {
			return new AussomException("ActiveMqBroker.addConnector(): Broker is already started.");
		}
		this.pendingConnectors.add(((AussomString)args.get(0)).getValueString());
		this.configTouched = true;

		return env.getClassInstance();
	}

	/**
	 * Starts the embedded broker. If a broker with this name is already
	 * registered in the JVM it will be "adopted" and used instead of starting
	 * a new BrokerService.
	 * Args: none.
	 * @param env The Environment.
	 * @param args List with none arguments.
	 * @return this class.
	 */
	public AussomType start(Environment env, ArrayList<AussomType> args) {
		// Calling start() on a running broker does nothing. A broker that is held but no longer
		// started is not matched here, so it gets replaced by a lookup or a new broker.
		if (isStartedInternal()) {
			return env.getClassInstance();
		}

		try {
			// Looking up by name first avoids creating a second broker under a name that is
			// already registered in this JVM.
			BrokerService existing = BrokerRegistry.getInstance().lookup(this.name);
			if (existing != null) {
				// Broker with this name is already running in the JVM. Adopt it
				// rather than starting a second one with the same name.
				if (configTouched) {
					// An adopted broker keeps its own configuration. The settings stored in this
					// class are never applied to it.
					console.get().log("ActiveMqBroker.start(): Broker '"
						+ this.name + "' is already running; configuration setters were ignored.");
				}
				this.broker = existing;
				this.adopted = true;

				return env.getClassInstance();
			}

			BrokerService bs = new BrokerService();
			bs.setBrokerName(this.name);
			// Don't publish JMX MBeans.
			bs.setUseJmx(false);
			bs.setAdvisorySupport(advisorySupport);
			bs.setPersistent(this.persistent);

			if (this.persistent) {
				// This check runs before bs.start(), so the unstarted BrokerService is simply
				// dropped and this.broker stays unchanged.
				if (this.dataDirectory == null) {
					return new AussomException("ActiveMqBroker.start(): Persistence is enabled but no data directory is set. Call setDataDirectory() first.");
				}
				bs.setDataDirectoryFile(new File(this.dataDirectory));
			}

			if (this.schedulerSupport) {
				bs.setSchedulerSupport(true);
				// Non persistent brokers use an in-memory job scheduler store.
				if (!this.persistent) {
					// Without persistence, scheduled jobs are kept only in memory and are lost
					// when the broker stops.
					bs.setJobSchedulerStore(new InMemoryJobSchedulerStore());
				}
			}

			// A value of 0 or less keeps the broker default. The limit is in bytes: 64 MB gives 64
			// * 1024 * 1024 = 67,108,864. The 1024L keeps the arithmetic in long.
			if (memoryLimitMb > 0) {
				bs.getSystemUsage()
					.getMemoryUsage()
					.setLimit(memoryLimitMb * 1024L * 1024L);
			}
			// Add any configured transport connectors.
			for (String uri : pendingConnectors) {
				// A malformed URI throws here and is reported by the catch below.
				// pendingConnectors is never cleared, so a start() after stop() adds the same
				// connectors to the new broker.
				bs.addConnector(uri);
			}

			bs.start();
			// This blocks until the broker reports started, so isStartedInternal() is true as soon
			// as start() returns.
			bs.waitUntilStarted();

			// The broker is only stored after a successful start. Any failure leaves this.broker
			// null.
			this.broker = bs;
			this.adopted = false;
		} catch (Exception e) {
			this.broker = null;
			return new AussomException("ActiveMqBroker.start(): Failed to start broker '"
					+ this.name + "'. " + e.getMessage());
		}

		return env.getClassInstance();
	}

	/**
	 * Stops the broker held by this class, including an adopted one, and
	 * releases it.
	 * Args: none.
	 * @param env The Environment.
	 * @param args List with none arguments.
	 * @return this class.
	 */
	public AussomType stop(Environment env, ArrayList<AussomType> args) {
		// Stopping when no broker is held does nothing.
		if (this.broker == null) {
			return env.getClassInstance();
		}
		try {
			// An adopted broker is stopped too. This also stops it for every other user of that
			// broker in the JVM.
			this.broker.stop();
			this.broker.waitUntilStopped();
		} catch (Exception e) {
			return new AussomException("ActiveMqBroker.stop(): Failed to stop broker '"
					+ this.name + "'. " + e.getMessage());
		} finally {
			// The handle is dropped even when stop fails, so this wrapper no longer refers to the
			// broker. Stored settings are kept, so a later start() builds a broker from them
			// again.
			this.broker = null;
			this.adopted = false;
		}
		return env.getClassInstance();
	}

	/**
	 * Returns true when this class has a broker and it's running, including
	 * an adopted broker.
	 * Args: none.
	 * @param env The Environment.
	 * @param args List with none arguments.
	 * @return AussomBool.
	 */
	public AussomType isStarted(Environment env, ArrayList<AussomType> args) {
		return new AussomBool(isStartedInternal());
	}

	/**
	 * Returns the broker name.
	 * Args: none.
	 * @param env The Environment.
	 * @param args List with none arguments.
	 * @return AussomString.
	 */
	public AussomType getBrokerName(Environment env, ArrayList<AussomType> args) {
		return new AussomString(this.name);
	}

	/**
	 * Returns a vm url that an in-JVM ActiveMQ client can use to connect
	 * without creating a new broker itself.
	 * Args: none.
	 * @param env The Environment.
	 * @param args List with none arguments.
	 * @return AussomString.
	 */
	public AussomType getVmUrl(Environment env, ArrayList<AussomType> args) {
		// create=false stops the vm transport from creating its own embedded broker when none is
		// registered under this name. The url is returned whether or not the broker is running.
		return new AussomString("vm://" + this.name + "?create=false");
	}

	/**
	 * True if the broker was adopted from a broker already running in the
	 * JVM (registered with the BrokerRegistry). In that case True, otherwise
	 * it's False.
	 */
	public AussomType isAdopted(Environment env, ArrayList<AussomType> args) {
		return new AussomBool(this.adopted);
	}

	/**
	 * Returns a list of published connector urls currently on the broker. If
	 * this broker is adopted this may include connectors beyond any urls added
	 * by this class. If there is no broker an empty list is returned.
	 * Args: none.
	 * @param env The Environment.
	 * @param args List with no arguments.
	 * @return List of connector urls as strings.
	 */
	public AussomType getConnectorUrls(Environment env, ArrayList<AussomType> args) {
		AussomList out = new AussomList();
		if (this.broker == null) {
			return out;
		}
		try {
			for (TransportConnector tc : this.broker.getTransportConnectors()) {
				// The published connect string is taken from each connector currently on the
				// broker. For an adopted broker these may not be connectors that were added
				// through this class.
				out.add(new AussomString(tc.getPublishableConnectString()));
			}
		} catch (Exception e) {
			return new AussomException("ActiveMqBroker.getConnectorUrls(): "
					+ e.getMessage());
		}
		return out;
	}

	//////////////////////////////////////////////////////////
	// Private Methods
	//////////////////////////////////////////////////////////

	/**
	 * Returns true when this wrapper is currently wrapping a started
	 * brokerService instance, false otherwise.
	 */
	private boolean isStartedInternal() {
		// A broker can be held but no longer started. In that state the setters accept changes
		// again, and start() looks it up or creates a new one.
		return (this.broker != null && this.broker.isStarted());
	}

	////////////////////////////////////////////////////////////
	// Getters/Setters
	////////////////////////////////////////////////////////////

	/**
	 * Gets the underlying BrokerService instance.
	 */
	BrokerService getBrokerService() {
		return this.broker;
	}
}

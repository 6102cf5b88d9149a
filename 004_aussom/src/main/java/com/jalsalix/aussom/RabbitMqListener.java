/*
 * Consumes messages from a RabbitMQ queue and passes each delivery to a Java Consumer or an Aussom
 * callback, then acks or nacks it according to the ack and requeue settings. Settings are only
 * stored in fields, either by the Aussom native setters (which return the class instance so calls
 * can be chained) or by the config* Java methods, and they take effect only when start() runs.
 * start() validates the settings, connects, optionally declares the queue and subscribes with a
 * consumer that pushes deliveries into a bounded buffer; it then blocks the calling thread in a
 * poll loop that dispatches each delivery until stop() clears running or a broker problem throws.
 * Client callback threads and the loop thread share state through volatile fields, and
 * pause()/resume() cancel and re-register the consumer on the same open channel.
 */
package com.jalsalix.aussom;

import com.aussom.DefaultLoggingImpl;
import com.aussom.Environment;
import com.aussom.LoggingInt;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomBool;
import com.aussom.types.AussomCallback;
import com.aussom.types.AussomException;
import com.aussom.types.AussomInt;
import com.aussom.types.AussomList;
import com.aussom.types.AussomNull;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;
import com.aussom.types.cType;
import com.jalsalix.aussomserver.listener.ClientListenerInt;
import com.rabbitmq.client.Address;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.Delivery;
import com.rabbitmq.client.Recoverable;
import com.rabbitmq.client.RecoveryListener;
import com.rabbitmq.client.ShutdownSignalException;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public class RabbitMqListener implements ClientListenerInt {

	// Identity
	private String name = "rabbitmq-listener";

	// ---- Stored configuration (applied by config* methods / Aussom natives) ----
	private final RabbitMqFactoryConfig config = new RabbitMqFactoryConfig();
	private String queueName = null;
	private boolean declareQueue = false;
	private boolean declareDurable = true;
	private Map<String, Object> declareArgs = null;
	/**
	 * False selects manual acknowledgement, where afterDispatch acks or nacks each delivery and
	 * the message wrapper receives the channel; true also switches the buffer to a fixed capacity
	 * of 64.
	 */
	private boolean autoAck = false;
	/**
	 * Used as the basicQos count, clamped at 0, and in manual mode also as the buffer capacity,
	 * raised to at least 1; for example, 10 lets the broker have ten unacked deliveries in flight,
	 * and all ten fit in the buffer.
	 */
	private long prefetch = 10;
	/**
	 * afterDispatch treats "always" and "never" specially and handles any other value as "once".
	 */
	private String requeueMode = "once";
	private boolean exclusive = false;
	/**
	 * An empty tag is passed straight to basicConsume, so the broker generates one; the tag
	 * actually in use is kept in activeConsumerTag.
	 */
	private String consumerTag = "";
	private Map<String, Object> consumerArgs = null;
	/**
	 * Bounds each wait for a delivery, so while the queue is idle, stop and broker failures are
	 * still noticed within about this many milliseconds, for example within one second at 1000.
	 */
	private long pollTimeoutMs = 1000;
	private AussomCallback onMessage = null;
	private AussomCallback onError = null;
	/** Java-direct message handler. When set, it takes precedence over the
	 *  Aussom onMessage callback. Receives the raw delivery; in manual ack mode
	 *  the listener acks on success and nacks if the handler throws. */
	public Consumer<Delivery> javaOnMessage = null;

	// ---- Running state ----
	private volatile boolean running = false;
	private volatile Connection connection = null;
	private volatile Channel channel = null;
	private volatile String activeConsumerTag = null;
	/**
	 * Created fresh on each start() and filled from client delivery threads; the poll loop and
	 * pause() drain it.
	 */
	private volatile ArrayBlockingQueue<Delivery> buffer = null;
	private volatile boolean paused = false;
	private volatile Thread loopThread = null;
	/**
	 * Set by the connection shutdown listener only for shutdowns the application did not start,
	 * and cleared again when automatic recovery finishes.
	 */
	private volatile ShutdownSignalException shutdownCause = null;
	/**
	 * Set by the consumer's cancel callback; checkBrokerState turns it into an error that ends the
	 * loop.
	 */
	private volatile boolean cancelledByBroker = false;

	public AussomType newListener(Environment env, ArrayList<AussomType> args) throws aussomException {
		this.name = ((AussomString) args.get(0)).getValueString();
		return new AussomNull();
	}

	// ---- Connection config natives ----

	public AussomType setUri(Environment env, ArrayList<AussomType> args) throws aussomException {
		this.config.uri = ((AussomString) args.get(0)).getValueString();
		return env.getClassInstance();
	}

	public AussomType setHost(Environment env, ArrayList<AussomType> args) throws aussomException {
		this.config.host = ((AussomString) args.get(0)).getValueString();
		return env.getClassInstance();
	}

	public AussomType setPort(Environment env, ArrayList<AussomType> args) throws aussomException {
		this.config.port = ((AussomInt) args.get(0)).getValue();
		return env.getClassInstance();
	}

	public AussomType setVirtualHost(Environment env, ArrayList<AussomType> args) throws aussomException {
		this.config.virtualHost = ((AussomString) args.get(0)).getValueString();
		return env.getClassInstance();
	}

	public AussomType setUser(Environment env, ArrayList<AussomType> args) throws aussomException {
		this.config.user = ((AussomString) args.get(0)).getValueString();
		this.config.password = RabbitMqUtil.optString(args, 1, null);
		return env.getClassInstance();
	}

	public AussomType addAddress(Environment env, ArrayList<AussomType> args) throws aussomException {
		String host = ((AussomString) args.get(0)).getValueString();
		// The -1 default marks an omitted port, which selects the single-argument Address
		// constructor.
		long port = RabbitMqUtil.optInt(args, 1, -1);
		this.config.addresses.add(port >= 0 ? new Address(host, (int) port) : new Address(host));
		return env.getClassInstance();
	}

	public AussomType useTls(Environment env, ArrayList<AussomType> args) {
		this.config.tls = true;
		// Resetting tlsNoVerify means whichever TLS method is called last decides whether the peer
		// is verified.
		this.config.tlsNoVerify = false;
		return env.getClassInstance();
	}

	public AussomType useTlsNoVerify(Environment env, ArrayList<AussomType> args) {
		this.config.tls = true;
		this.config.tlsNoVerify = true;
		return env.getClassInstance();
	}

	public AussomType setHeartbeat(Environment env, ArrayList<AussomType> args) throws aussomException {
		this.config.heartbeatSeconds = ((AussomInt) args.get(0)).getValue();
		return env.getClassInstance();
	}

	// ---- Consumer config natives ----

	public AussomType setQueue(Environment env, ArrayList<AussomType> args) throws aussomException {
		this.queueName = ((AussomString) args.get(0)).getValueString();
		return env.getClassInstance();
	}

	public AussomType setDeclareQueue(Environment env, ArrayList<AussomType> args) throws aussomException {
		this.declareQueue = true;
		// Durable defaults to true when the first argument is missing; the optional second
		// argument supplies the queue arguments table.
		this.declareDurable = RabbitMqUtil.optBool(args, 0, true);
		this.declareArgs = RabbitMqUtil.optTable(args, 1);
		return env.getClassInstance();
	}

	public AussomType setAckMode(Environment env, ArrayList<AussomType> args) throws aussomException {
		this.autoAck = RabbitMqUtil.parseAckMode(((AussomString) args.get(0)).getValueString());
		return env.getClassInstance();
	}

	public AussomType setPrefetch(Environment env, ArrayList<AussomType> args) throws aussomException {
		this.prefetch = ((AussomInt) args.get(0)).getValue();
		return env.getClassInstance();
	}

	public AussomType setRequeueOnError(Environment env, ArrayList<AussomType> args) throws aussomException {
		this.requeueMode = RabbitMqUtil.parseRequeueMode(((AussomString) args.get(0)).getValueString());
		return env.getClassInstance();
	}

	public AussomType setExclusive(Environment env, ArrayList<AussomType> args) throws aussomException {
		this.exclusive = ((AussomBool) args.get(0)).getValue();
		return env.getClassInstance();
	}

	public AussomType setConsumerTag(Environment env, ArrayList<AussomType> args) throws aussomException {
		this.consumerTag = ((AussomString) args.get(0)).getValueString();
		return env.getClassInstance();
	}

	public AussomType setConsumerArgs(Environment env, ArrayList<AussomType> args) throws aussomException {
		this.consumerArgs = RabbitMqUtil.optTable(args, 0);
		return env.getClassInstance();
	}

	public AussomType setPollTimeoutMs(Environment env, ArrayList<AussomType> args) throws aussomException {
		this.pollTimeoutMs = ((AussomInt) args.get(0)).getValue();
		return env.getClassInstance();
	}

	public AussomType setOnMessage(Environment env, ArrayList<AussomType> args) throws aussomException {
		// The argument type is checked before the cast so a wrong argument yields an Aussom error
		// instead of a ClassCastException.
		if (args.isEmpty() || args.get(0).getType() != cType.cCallback)
			throw new aussomException("RabbitMqListener.setOnMessage(): Argument must be a callback.");
		this.onMessage = (AussomCallback) args.get(0);
		return env.getClassInstance();
	}

	public AussomType setOnError(Environment env, ArrayList<AussomType> args) throws aussomException {
		if (args.isEmpty() || args.get(0).getType() != cType.cCallback)
			throw new aussomException("RabbitMqListener.setOnError(): Argument must be a callback.");
		this.onError = (AussomCallback) args.get(0);
		return env.getClassInstance();
	}

	// ---- Lifecycle natives ----

	public AussomType getListenerName(Environment env, ArrayList<AussomType> args) {
		return new AussomString(this.name);
	}

	public AussomType getIsRunning(Environment env, ArrayList<AussomType> args) {
		return new AussomBool(this.running);
	}

	/**
	 * start() blocks until the listener ends, so this native only returns after the run is over;
	 * failures come back as an AussomException value rather than being thrown.
	 */
	public AussomType startListener(Environment env, ArrayList<AussomType> args) {
		try {
			start();
		} catch (Exception e) {
			return new AussomException("RabbitMqListener.startListener(): " + e.getMessage());
		}
		return env.getClassInstance();
	}

	public AussomType stopListener(Environment env, ArrayList<AussomType> args) {
		try {
			stop();
		} catch (Exception e) {
			return new AussomException("RabbitMqListener.stopListener(): " + e.getMessage());
		}
		return env.getClassInstance();
	}

	public AussomType pauseListener(Environment env, ArrayList<AussomType> args) {
		try {
			pause();
		} catch (Exception e) {
			return new AussomException("RabbitMqListener.pauseListener(): " + e.getMessage());
		}
		return env.getClassInstance();
	}

	public AussomType resumeListener(Environment env, ArrayList<AussomType> args) {
		try {
			resume();
		} catch (Exception e) {
			return new AussomException("RabbitMqListener.resumeListener(): " + e.getMessage());
		}
		return env.getClassInstance();
	}

	// ---- Programmatic (Java) configuration API ----

	public void configName(String name) { this.name = name; }
	public void configUri(String uri) { this.config.uri = uri; }
	public void configQueue(String queue) { this.queueName = queue; }
	public void configDeclareQueue(boolean durable, Map<String, Object> args) {
		this.declareQueue = true;
		this.declareDurable = durable;
		this.declareArgs = args;
	}
	/**
	 * Parsing may throw on a mode the utility does not accept, leaving the previous mode
	 * unchanged.
	 */
	public void configAckMode(String mode) throws aussomException {
		this.autoAck = RabbitMqUtil.parseAckMode(mode);
	}
	public void configPrefetch(long prefetch) { this.prefetch = prefetch; }
	public void configRequeueOnError(String mode) throws aussomException {
		this.requeueMode = RabbitMqUtil.parseRequeueMode(mode);
	}
	public void configPollTimeoutMs(long ms) { this.pollTimeoutMs = ms; }
	public void configAutomaticRecovery(boolean on) { this.config.automaticRecovery = on; }

	public String getName() { return this.name; }

	@Override
	public void start() throws Exception {
		// Validation runs before any state changes, so a misconfigured listener never sets running
		// or opens a connection.
		validateConfig();
		this.shutdownCause = null;
		this.cancelledByBroker = false;
		this.paused = false;
		// Set before connecting, so a stop() from another thread during setup ends this run
		// instead of being lost.
		this.running = true;

		// Wire the logger for connection-thread diagnostics before connecting.
		this.config.logger = log();

		// Kept in locals until setup succeeds, so the catch block can close a half-built
		// connection without touching the shared fields.
		Connection conn = null;
		Channel ch = null;
		try {
			conn = this.config.connect();
			// Shutdowns started by close() are ignored, so only broker or network shutdowns become
			// an error in checkBrokerState.
			conn.addShutdownListener(cause -> {
				if (!cause.isInitiatedByApplication())
					this.shutdownCause = cause;
			});
			// Only a recoverable connection reports recovery; a successful recovery clears the
			// stored cause so the loop keeps running.
			if (conn instanceof Recoverable) {
				((Recoverable) conn).addRecoveryListener(new RecoveryListener() {
					@Override public void handleRecoveryStarted(Recoverable r) { }
					@Override public void handleRecovery(Recoverable r) { RabbitMqListener.this.shutdownCause = null; }
				});
			}

			ch = conn.createChannel();
			ch.basicQos((int) Math.max(0, this.prefetch));
			if (this.declareQueue)
				ch.queueDeclare(this.queueName, this.declareDurable, false, false, this.declareArgs);

			// Bounded buffer: the broker pushes up to `prefetch` deliveries; this
			// blocks the client delivery thread when full, applying backpressure.
			this.buffer = new ArrayBlockingQueue<Delivery>((int) Math.max(1, this.autoAck ? 64 : this.prefetch));

			// The delivery callback blocks on put() once the buffer is full, which holds up the
			// client's delivery thread until the loop takes a message.
			this.activeConsumerTag = ch.basicConsume(this.queueName, this.autoAck, this.consumerTag,
					false, this.exclusive, this.consumerArgs,
					(tag, delivery) -> {
						try {
							this.buffer.put(delivery);
						} catch (InterruptedException e) {
							Thread.currentThread().interrupt();
						}
					},
					tag -> this.cancelledByBroker = true);

			// The shared fields are published only after subscribing succeeds, so pause() and
			// resume() never see a partly set up channel.
			this.connection = conn;
			this.channel = ch;
		} catch (Exception e) {
			this.running = false;
			// If connect() threw, conn is still null and the resulting exception is swallowed
			// along with any close failure.
			try { conn.close(); } catch (Exception ignore) { }
			throw e;
		}

		// Recorded so that a stop() from another thread can interrupt a poll that is waiting.
		this.loopThread = Thread.currentThread();
		try {
			while (this.running) {
				// An exception here leaves the loop, runs the finally cleanup and propagates out
				// of start().
				checkBrokerState();

				Delivery d;
				try {
					d = this.buffer.poll(this.pollTimeoutMs, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					// stop() interrupted the poll; loop re-checks running.
					continue;
				}
				// A delivery taken after stop() is not dispatched; it is left unacked on the
				// channel that closeQuietly then closes.
				if (d == null || !this.running)
					continue;
				dispatch(d);
			}
		} finally {
			this.loopThread = null;
			// Clearing the interrupt that stop() may have sent keeps it from disturbing the
			// channel and connection close that follows.
			Thread.interrupted(); // clear interrupt flag so cleanup runs cleanly
			closeQuietly();
			this.running = false;
		}
	}

	@Override
	public void stop() {
		// Clearing running first means the loop exits on its next check even if closing or the
		// interrupt has no effect on it.
		this.running = false;
		closeQuietly();
		Thread t = this.loopThread;
		// The loop thread is never interrupted from itself, which happens when a handler calls
		// stop() during dispatch.
		if (t != null && t != Thread.currentThread())
			t.interrupt();
	}

	@Override
	public boolean isRunning() {
		return this.running;
	}

	@Override
	public void pause() throws Exception {
		Channel ch = this.channel;
		if (ch == null || this.paused)
			return;
		this.paused = true;
		// Unlike stop(), this keeps the channel and running flag up, so resume() can subscribe
		// again without reconnecting.
		ch.basicCancel(this.activeConsumerTag); // stop deliveries; channel + running stay up
		// Unack'd messages won't be redelivered until channel close, so requeue any
		// still buffered immediately to keep them available for the next resume().
		if (!this.autoAck) {
			Delivery d;
			// Each buffered delivery is nacked with requeue, so nothing is held in memory while
			// paused.
			while ((d = this.buffer.poll()) != null)
				ch.basicNack(d.getEnvelope().getDeliveryTag(), false, true);
		}
	}

	@Override
	public void resume() throws Exception {
		Channel ch = this.channel;
		if (ch == null || !this.paused)
			return;
		// The new subscription gets a new tag, which replaces the one that pause() cancelled.
		this.activeConsumerTag = ch.basicConsume(this.queueName, this.autoAck, this.consumerTag,
				false, this.exclusive, this.consumerArgs,
				(tag, delivery) -> {
					try {
						this.buffer.put(delivery);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				},
				tag -> this.cancelledByBroker = true);
		// Set only after basicConsume succeeds, so a failed resume leaves paused true and can be
		// retried.
		this.paused = false;
	}

	// ---- Internals ----

	private void validateConfig() throws aussomException {
		// Any one of uri, host or an added address is enough for validation to accept the
		// endpoint.
		boolean hasEndpoint = this.config.uri != null || this.config.host != null || !this.config.addresses.isEmpty();
		if (!hasEndpoint)
			throw new aussomException("RabbitMqListener[" + this.name + "]: No broker endpoint set. "
					+ "Call setUri(), setHost(), or addAddress() first.");
		if (this.queueName == null || this.queueName.isEmpty())
			throw new aussomException("RabbitMqListener[" + this.name + "]: No queue set. Call setQueue().");
		if (this.onMessage == null && this.javaOnMessage == null)
			throw new aussomException("RabbitMqListener[" + this.name + "]: No message handler set. Call setOnMessage().");
	}

	private void checkBrokerState() throws Exception {
		if (!this.running)
			return;
		// A broker cancel is acted on only while the listener is not paused.
		if (this.cancelledByBroker && !this.paused)
			throw new aussomException("RabbitMqListener[" + this.name + "]: Consumer was cancelled by the broker "
					+ "(queue '" + this.queueName + "' deleted or unavailable).");
		ShutdownSignalException cause = this.shutdownCause;
		// With automatic recovery on, a recorded shutdown is tolerated and the loop keeps waiting
		// for the recovery listener to clear it.
		if (cause != null && !this.config.automaticRecovery)
			throw new aussomException("RabbitMqListener[" + this.name + "]: Connection shut down: " + cause.getMessage());
	}

	private void dispatch(Delivery d) {
		boolean ok = true;
		String errText = null;
		RabbitMqMessage wrapped = null;

		try {
			if (this.javaOnMessage != null) {
				// Java-direct path: raw delivery, no message wrapper; acking is
				// handled in afterDispatch().
				this.javaOnMessage.accept(d);
			} else {
				AussomCallback cb = this.onMessage;
				// Each message runs in its own clone of the callback's environment, bound to the
				// same current object.
				Environment env = cb.getEnv().clone(cb.getEnv().getCurObj());
				AussomObject mobj = RabbitMqMessage.wrapDelivery(env, this.activeConsumerTag,
						d.getEnvelope(), d.getProperties(), d.getBody(),
						this.autoAck ? null : this.channel);
				wrapped = (RabbitMqMessage) mobj.getExternObject();

				AussomList cargs = new AussomList();
				cargs.add(mobj);
				AussomType ret = cb.call(env, cargs);
				// An Aussom handler reports failure by returning an exception value rather than
				// throwing, so both forms count as a failure.
				if (ret != null && ret.isEx()) {
					ok = false;
					errText = ((AussomException) ret).getText();
					log().log("RabbitMqListener[" + this.name + "]: handler error: " + ((AussomException) ret).stackTraceToString());
				}
			}
		} catch (Exception e) {
			ok = false;
			errText = e.getMessage();
			log().log("RabbitMqListener[" + this.name + "]: handler error: " + errText);
		}

		afterDispatch(d, wrapped, ok, errText);
	}

	private void afterDispatch(Delivery d, RabbitMqMessage wrapped, boolean ok, String errText) {
		if (!this.autoAck) {
			try {
				// If the Aussom handler already acknowledged through the wrapper, nothing more is
				// sent; on the Java path wrapped stays null, so the ack or nack always happens
				// here.
				boolean handled = wrapped != null && wrapped.isAcknowledged();
				if (!handled) {
					long tag = d.getEnvelope().getDeliveryTag();
					if (ok)
						this.channel.basicAck(tag, false);
					else {
						boolean requeue;
						switch (this.requeueMode) {
							case "always":
								requeue = true;
								break;
							case "never":
								requeue = false;
								break;
							default: // "once": only requeue a first delivery
								// Example: a message that fails on first delivery has isRedeliver
								// false and is requeued; when it fails again it arrives with
								// isRedeliver true and is nacked without requeue.
								requeue = !d.getEnvelope().isRedeliver();
						}
						this.channel.basicNack(tag, false, requeue);
					}
				}
			} catch (Exception e) {
				// Acknowledge failures are only logged, so the onError callback below still runs.
				log().log("RabbitMqListener[" + this.name + "]: acknowledge error: " + e.getMessage());
			}
		}

		// onError is called in auto-ack mode too, with the error text or an empty string when none
		// was captured.
		if (!ok && this.onError != null) {
			try {
				AussomCallback cb = this.onError;
				Environment env = cb.getEnv().clone(cb.getEnv().getCurObj());
				AussomList cargs = new AussomList();
				cargs.add(new AussomString(errText == null ? "" : errText));
				cb.call(env, cargs);
			} catch (Exception e) {
				log().log("RabbitMqListener[" + this.name + "]: onError handler error: " + e.getMessage());
			}
		}
	}

	/**
	 * Runs from both stop() and start()'s finally block; the fields are cleared before closing, so
	 * the second call finds nulls and does nothing.
	 */
	private void closeQuietly() {
		Channel ch = this.channel;
		Connection conn = this.connection;
		this.channel = null;
		this.connection = null;
		this.activeConsumerTag = null;
		if (ch != null) {
			try { ch.close(); } catch (Exception ignore) { }
		}
		if (conn != null) {
			try { conn.close(); } catch (Exception ignore) { }
		}
	}

	/**
	 * Resolves a logger: prefer the onMessage callback's engine, then onError's
	 * engine, and finally a single shared fallback instance.
	 */
	private LoggingInt log() {
		// The engine and its environment are null-checked at each step before the logger is taken.
		if (this.onMessage != null && this.onMessage.getEnv() != null && this.onMessage.getEnv().getEngine() != null)
			return this.onMessage.getEnv().getEngine().getLogger();
		if (this.onError != null && this.onError.getEnv() != null && this.onError.getEnv().getEngine() != null)
			return this.onError.getEnv().getEngine().getLogger();
		return FALLBACK_LOG;
	}

	private static final LoggingInt FALLBACK_LOG = new DefaultLoggingImpl();

}

/*
 * Exposes a RabbitMQ connection to Aussom scripts. Each setter writes into one shared
 * RabbitMqFactoryConfig, connect() asks that config to open a Connection, and the lifecycle
 * methods act on the stored connection. The connection field also serves as the lock on settings:
 * each setter (newConnection aside) first calls requireNotConnected, so settings change only while
 * it is null. Listeners registered in connect() run on client-library threads and update the
 * volatile fields: blocked follows broker flow-control notices, and a shutdown listener clears
 * connection when automatic recovery is off. Failures are returned to the script as
 * AussomException values rather than thrown.
 */
package com.jalsalix.aussom;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomBool;
import com.aussom.types.AussomException;
import com.aussom.types.AussomInt;
import com.aussom.types.AussomNull;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;
import com.rabbitmq.client.Address;
import com.rabbitmq.client.BlockedListener;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;

import java.util.ArrayList;

/**
 * A RabbitMQ connection. Settings are applied with the setters before connect() is called; once
 * connected the settings can no longer be changed.
 */
public class RabbitMqConnection {

    /**
     * Mutated in place by the setters and kept across connections, so a later connect() after a
     * drop or close reuses every value set earlier.
     */
    private final RabbitMqFactoryConfig config = new RabbitMqFactoryConfig();
    /**
     * Volatile because the shutdown listener clears it from a library thread; null means not
     * connected and settings still editable.
     */
    private volatile Connection connection = null;
    /**
     * Written by the BlockedListener on a library thread and reset to false on each successful
     * connect().
     */
    private volatile boolean blocked = false;

    /**
     * Script-side constructor: the optional first argument becomes the URI, with null passed as
     * the fallback. It skips the connected check the other setters make.
     */
    public AussomType newConnection(Environment env, ArrayList<AussomType> params) throws aussomException {
        this.config.uri = RabbitMqUtil.optString(params, 0, null);
        return new AussomNull();
    }

    /**
     * Returns null when settings may change, otherwise an error value naming the caller; callers
     * hand that value straight back to the script instead of throwing.
     */
    private AussomType requireNotConnected(String method) {
        if (this.connection != null)
            return new AussomException("RabbitMqConnection." + method + "(): Already connected.");
        return null;
    }

    // --- Settings ---

    public AussomType setUri(Environment env, ArrayList<AussomType> params) throws aussomException {
        AussomType err = requireNotConnected("setUri");
        if (err != null) return err;
        // The cast means a non-string argument fails with a ClassCastException, not an Aussom
        // error value; the setters below follow the same pattern.
        this.config.uri = ((AussomString)params.get(0)).getValueString();
        // Returning the script instance lets setter calls chain.
        return env.getClassInstance();
    }

    public AussomType setHost(Environment env, ArrayList<AussomType> params) throws aussomException {
        AussomType err = requireNotConnected("setHost");
        if (err != null) return err;
        this.config.host = ((AussomString)params.get(0)).getValueString();
        return env.getClassInstance();
    }

    public AussomType setPort(Environment env, ArrayList<AussomType> params) throws aussomException {
        AussomType err = requireNotConnected("setPort");
        if (err != null) return err;
        // Kept as a long; buildFactory narrows it to int and treats any negative value as "use the
        // library default".
        this.config.port = ((AussomInt)params.get(0)).getValue();
        return env.getClassInstance();
    }

    public AussomType setVirtualHost(Environment env, ArrayList<AussomType> params) throws aussomException {
        AussomType err = requireNotConnected("setVirtualHost");
        if (err != null) return err;
        this.config.virtualHost = ((AussomString)params.get(0)).getValueString();
        return env.getClassInstance();
    }

    public AussomType setUser(Environment env, ArrayList<AussomType> params) throws aussomException {
        AussomType err = requireNotConnected("setUser");
        if (err != null) return err;
        this.config.user = ((AussomString)params.get(0)).getValueString();
        // The password is optional; buildFactory sends an empty string when a user is set without
        // one.
        this.config.password = RabbitMqUtil.optString(params, 1, null);
        return env.getClassInstance();
    }

    public AussomType setConnectionName(Environment env, ArrayList<AussomType> params) throws aussomException {
        AussomType err = requireNotConnected("setConnectionName");
        if (err != null) return err;
        this.config.connectionName = ((AussomString)params.get(0)).getValueString();
        return env.getClassInstance();
    }

    public AussomType addAddress(Environment env, ArrayList<AussomType> params) throws aussomException {
        AussomType err = requireNotConnected("addAddress");
        if (err != null) return err;
        String host = ((AussomString)params.get(0)).getValueString();
        // The -1 fallback marks "no port": addAddress("mq1") yields Address("mq1") on the
        // library's default port, while addAddress("mq1", 5671) yields Address("mq1", 5671); 0
        // takes the first branch because the test is >= 0.
        long port = RabbitMqUtil.optInt(params, 1, -1);
        if (port >= 0)
            this.config.addresses.add(new Address(host, (int)port));
        else
            this.config.addresses.add(new Address(host));
        return env.getClassInstance();
    }

    public AussomType setHeartbeat(Environment env, ArrayList<AussomType> params) throws aussomException {
        AussomType err = requireNotConnected("setHeartbeat");
        if (err != null) return err;
        // A negative value leaves the library's heartbeat default in place, since buildFactory
        // skips it.
        this.config.heartbeatSeconds = ((AussomInt)params.get(0)).getValue();
        return env.getClassInstance();
    }

    public AussomType setConnectionTimeoutMs(Environment env, ArrayList<AussomType> params) throws aussomException {
        AussomType err = requireNotConnected("setConnectionTimeoutMs");
        if (err != null) return err;
        this.config.connectionTimeoutMs = ((AussomInt)params.get(0)).getValue();
        return env.getClassInstance();
    }

    public AussomType setAutomaticRecovery(Environment env, ArrayList<AussomType> params) throws aussomException {
        AussomType err = requireNotConnected("setAutomaticRecovery");
        if (err != null) return err;
        // Also read by the shutdown listener in connect() to decide whether a closed connection is
        // dropped.
        this.config.automaticRecovery = ((AussomBool)params.get(0)).getValue();
        return env.getClassInstance();
    }

    public AussomType setTopologyRecovery(Environment env, ArrayList<AussomType> params) throws aussomException {
        AussomType err = requireNotConnected("setTopologyRecovery");
        if (err != null) return err;
        this.config.topologyRecovery = ((AussomBool)params.get(0)).getValue();
        return env.getClassInstance();
    }

    public AussomType setNetworkRecoveryIntervalMs(Environment env, ArrayList<AussomType> params) throws aussomException {
        AussomType err = requireNotConnected("setNetworkRecoveryIntervalMs");
        if (err != null) return err;
        this.config.networkRecoveryIntervalMs = ((AussomInt)params.get(0)).getValue();
        return env.getClassInstance();
    }

    public AussomType setChannelMax(Environment env, ArrayList<AussomType> params) throws aussomException {
        AussomType err = requireNotConnected("setChannelMax");
        if (err != null) return err;
        this.config.channelMax = ((AussomInt)params.get(0)).getValue();
        return env.getClassInstance();
    }

    public AussomType setFrameMax(Environment env, ArrayList<AussomType> params) throws aussomException {
        AussomType err = requireNotConnected("setFrameMax");
        if (err != null) return err;
        this.config.frameMax = ((AussomInt)params.get(0)).getValue();
        return env.getClassInstance();
    }

    public AussomType setClientProperty(Environment env, ArrayList<AussomType> params) throws aussomException {
        AussomType err = requireNotConnected("setClientProperty");
        if (err != null) return err;
        String name = ((AussomString)params.get(0)).getValueString();
        // The value is converted by RabbitMqUtil.aussomToJava; setting the same name again
        // replaces the earlier value.
        this.config.clientProperties.put(name, RabbitMqUtil.aussomToJava(params.get(1)));
        return env.getClassInstance();
    }

    public AussomType useTls(Environment env, ArrayList<AussomType> params) {
        AussomType err = requireNotConnected("useTls");
        if (err != null) return err;
        this.config.tls = true;
        // Clearing tlsNoVerify makes the later of useTls() and useTlsNoVerify() win.
        this.config.tlsNoVerify = false;
        return env.getClassInstance();
    }

    public AussomType useTlsNoVerify(Environment env, ArrayList<AussomType> params) {
        AussomType err = requireNotConnected("useTlsNoVerify");
        if (err != null) return err;
        this.config.tls = true;
        this.config.tlsNoVerify = true;
        return env.getClassInstance();
    }

    // --- Lifecycle ---

    /**
     * Establishes the connection using the current settings. Returns $this for chaining
     * (openChannel(), close(), isConnected(), ...). If $this is already connected, calling
     * connect() again is treated as a no-op and returns $this.
     */
    public AussomType connect(Environment env, ArrayList<AussomType> params) {
        // Reconnecting is skipped, so settings changed since then cannot apply until close() or
        // abort().
        if (this.connection != null)
            return env.getClassInstance();
        try {
            // Set before connecting so the no-verify warning logged in buildFactory reaches the
            // engine's logger.
            this.config.logger = env.getEngine().getLogger();
            Connection conn = this.config.connect();
            conn.addBlockedListener(new BlockedListener() {
                @Override
                public void handleBlocked(String reason) {
                    RabbitMqConnection.this.blocked = true;
                }

                @Override
                public void handleUnblocked() {
                    RabbitMqConnection.this.blocked = false;
                }
            });
            // A connection that closes with no automatic recovery to bring it back is dropped,
            // so connect() and the setters work again.
            conn.addShutdownListener(cause -> {
                // The identity check keeps a listener from an earlier connection from clearing a
                // newer one. With recovery on, the field stays set during an outage and
                // isConnected() reports false through isOpen().
                if (!this.config.automaticRecovery && this.connection == conn)
                    this.connection = null;
            });
            // Stored only after both listeners are registered, so a failure while registering
            // leaves the instance unconnected.
            this.connection = conn;
            // Clears any blocked state left over from a previous connection.
            this.blocked = false;
        } catch (Exception ex) {
            // Leaves the instance unconnected so settings can be adjusted and connect() retried;
            // describe() names the target in the message.
            this.connection = null;
            return new AussomException("RabbitMqConnection.connect(): Failed to connect to '" + this.config.describe() + "'. " + ex.getMessage());
        }
        return env.getClassInstance();
    }

    public AussomType openChannel(Environment env, ArrayList<AussomType> params) throws aussomException {
        if (this.connection == null)
            return new AussomException("RabbitMqConnection.openChannel(): Not connected. Call connect() first.");
        try {
            Channel chan = this.connection.createChannel();
            // Creates an Aussom RabbitMqChannel object and hands its extern Java object the new
            // channel.
            AussomObject obj = RabbitMqUtil.wrap(env, "RabbitMqChannel");
            ((RabbitMqChannel)obj.getExternObject()).setChannel(chan);
            return obj;
        } catch (aussomException ex) {
            // Interpreter errors from wrapping propagate as thrown exceptions instead of being
            // turned into a returned error value by the catch below.
            throw ex;
        } catch (Exception ex) {
            return new AussomException("RabbitMqConnection.openChannel(): " + ex.getMessage());
        }
    }

    public AussomType isConnected(Environment env, ArrayList<AussomType> params) {
        // Reads the volatile field once, so the shutdown listener nulling it between the null test
        // and isOpen() cannot cause a NullPointerException.
        Connection conn = this.connection;
        return new AussomBool(conn != null && conn.isOpen());
    }

    public AussomType isOpen(Environment env, ArrayList<AussomType> params) {
        return isConnected(env, params);
    }

    public AussomType isBlocked(Environment env, ArrayList<AussomType> params) {
        return new AussomBool(this.blocked);
    }

    public AussomType getServerProperties(Environment env, ArrayList<AussomType> params) throws aussomException {
        if (this.connection == null)
            return new AussomException("RabbitMqConnection.getServerProperties(): Not connected.");
        // Converts the broker's server-properties table into an Aussom value.
        return RabbitMqUtil.tableToAussom(env, this.connection.getServerProperties());
    }

    public AussomType close(Environment env, ArrayList<AussomType> params) {
        Connection conn = this.connection;
        if (conn == null)
            return env.getClassInstance();
        try {
            // Optional timeout in milliseconds; absent or negative uses the library's plain
            // close().
            long timeoutMs = RabbitMqUtil.optInt(params, 0, -1);
            if (timeoutMs >= 0)
                conn.close((int)timeoutMs);
            else
                conn.close();
        } catch (Exception ex) {
            return new AussomException("RabbitMqConnection.close(): " + ex.getMessage());
        } finally {
            // Runs even when close throws, so a failed close still leaves the instance
            // disconnected and editable, while the error value is still returned.
            this.connection = null;
        }
        return env.getClassInstance();
    }

    public AussomType abort(Environment env, ArrayList<AussomType> params) {
        Connection conn = this.connection;
        if (conn != null) {
            // abort() discards errors raised while closing, so there is no catch here.
            conn.abort();
            this.connection = null;
        }
        return env.getClassInstance();
    }

    /**
     * Package-private access to the raw connection for other classes in this package; null when
     * not connected.
     */
    Connection getConnection() {
        return this.connection;
    }

}

/*
 * Collects connection settings as plain fields, where null or -1 means "keep the client library's
 * default", and turns them into a ConnectionFactory when connect() is called. buildFactory applies
 * the URI first and the individual fields after it, so an explicit host, port, virtual host or
 * user overrides what the URI gave. connect() uses the address list when it is non-empty,
 * otherwise the factory's host and port. describe() builds the target text for error messages,
 * preferring the URI, then the address list, then host and port.
 */
package com.jalsalix.aussom;

import com.aussom.DefaultLoggingImpl;
import com.aussom.LoggingInt;
import com.rabbitmq.client.Address;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

/**
 * Holds the settings used to build a RabbitMQ ConnectionFactory, and the logic to materialize and connect
 * one. Used by RabbitMqConnection.
 */
class RabbitMqFactoryConfig {

    /**
     * Null strings and negative numbers are left off the factory by buildFactory.
     */
    String uri = null;
    String host = null;
    long port = -1;
    String virtualHost = null;
    String user = null;
    String password = null;
    String connectionName = null;
    long heartbeatSeconds = -1;
    long connectionTimeoutMs = -1;
    /**
     * Both recovery flags are always applied, unlike the optional fields, and default to true.
     */
    boolean automaticRecovery = true;
    boolean topologyRecovery = true;
    long networkRecoveryIntervalMs = -1;
    long channelMax = -1;
    long frameMax = -1;
    boolean tls = false;
    boolean tlsNoVerify = false;
    // Replaced with the engine's logger before connecting; the default keeps it usable without one.
    LoggingInt logger = new DefaultLoggingImpl();
    /**
     * Copied key by key into the factory's own client-properties map, so same-named entries are
     * overwritten.
     */
    final Map<String, Object> clientProperties = new HashMap<String, Object>();
    final List<Address> addresses = new ArrayList<Address>();

    ConnectionFactory buildFactory() throws Exception {
        ConnectionFactory factory = new ConnectionFactory();

        if (this.uri != null)
            factory.setUri(this.uri);
        if (this.host != null)
            factory.setHost(this.host);
        if (this.port >= 0)
            factory.setPort((int)this.port);
        if (this.virtualHost != null)
            factory.setVirtualHost(this.virtualHost);
        if (this.user != null) {
            factory.setUsername(this.user);
            // A user set without a password sends an empty password.
            factory.setPassword(this.password == null ? "" : this.password);
        }
        if (this.connectionTimeoutMs >= 0)
            factory.setConnectionTimeout((int)this.connectionTimeoutMs);
        if (this.heartbeatSeconds >= 0)
            factory.setRequestedHeartbeat((int)this.heartbeatSeconds);
        if (this.channelMax >= 0)
            factory.setRequestedChannelMax((int)this.channelMax);
        if (this.frameMax >= 0)
            factory.setRequestedFrameMax((int)this.frameMax);

        factory.setAutomaticRecoveryEnabled(this.automaticRecovery);
        factory.setTopologyRecoveryEnabled(this.topologyRecovery);
        if (this.networkRecoveryIntervalMs >= 0)
            factory.setNetworkRecoveryInterval(this.networkRecoveryIntervalMs);

        for (Map.Entry<String, Object> ent : this.clientProperties.entrySet())
            factory.getClientProperties().put(ent.getKey(), ent.getValue());

        // Checked before tls, so no-verify wins whenever both flags are set.
        if (this.tlsNoVerify) {
            // useSslProtocol() without a context accepts any server certificate.
            this.logger.log("RabbitMQ: WARNING: TLS certificate verification is disabled (useTlsNoVerify). Do not use this in production.");
            factory.useSslProtocol();
        } else if (this.tls) {
            // The default SSLContext verifies the certificate chain, and hostname verification is
            // added on top.
            factory.useSslProtocol(SSLContext.getDefault());
            factory.enableHostnameVerification();
        }

        return factory;
    }

    /**
     * Builds the factory and opens a connection.
     */
    Connection connect() throws Exception {
        ConnectionFactory factory = buildFactory();
        if (!this.addresses.isEmpty())
            return factory.newConnection(this.addresses, this.connectionName);
        return factory.newConnection(this.connectionName);
    }

    String describe() {
        if (this.uri != null)
            return this.uri;
        if (!this.addresses.isEmpty())
            return this.addresses.toString();
        String h = (this.host == null) ? "localhost" : this.host;
        // Host null and port 5673 gives "localhost:5673"; host "mq" and port -1 gives "mq".
        return h + ((this.port >= 0) ? (":" + this.port) : "");
    }

}

package com.jalsalix.aussom;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomBool;
import com.aussom.types.AussomException;
import com.aussom.types.AussomInt;
import com.aussom.types.AussomMap;
import com.aussom.types.AussomNull;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.GetResponse;
import com.rabbitmq.client.ReturnListener;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class RabbitMqChannel {
    /**
     * Set by setChannel() and cleared by close(). Every script method except isOpen() and close()
     * reads it through require().
     */
    private Channel channel = null;
    /**
     * Last basicQos(int prefetch) value, -1 when unset. Sizes the internal
     * queue of the {@link RabbitMqConsumer} created by {@link #consume}.
     */
    private long lastPrefetch = -1L;

    /**
     * A message that came back on this channel as unroutable (a delivery-return,
     * produced by an AMQP.Basic.Return when you publish with {@code mandatory=true}
     * and no queue is bound).
     */
    private static class ReturnedMessage {
        /**
         * These fields hold exactly what handleReturn received. props carries the original publish
         * properties and headers.
         */
        final String exchange;
        final String routingKey;
        final AMQP.BasicProperties props;
        final byte[] body;
        ReturnedMessage(String exchange, String routingKey, AMQP.BasicProperties props, byte[] body) {
            this.exchange = exchange;
            this.routingKey = routingKey;
            this.props = props;
            this.body = body;
        }
    }

    /**
     * Queue of delivery-return (Basic.Return) events. These arrive asynchronously on
     * the connection's reader thread (not the channel's consumer dispatcher), so they
     * are queued here and surfaced to Aussom via pollReturned() rather than running a
     * callback. Unbounded; drained by pollReturned().
     */
    private final LinkedBlockingQueue<ReturnedMessage> returned = new LinkedBlockingQueue<>();

    void setChannel(Channel channel) {
        this.channel = channel;
        
        // The listener does nothing but enqueue — pollReturned() surfaces the event
        // to Aussom — so no script callback runs on the connection reader thread.
        channel.addReturnListener(new ReturnListener() {
            @Override
            public void handleReturn(int replyCode, String replyText, String exchange,
                                     String routingKey, AMQP.BasicProperties props,
                                     byte[] body) {
                // offer() always succeeds on this unbounded queue, so no return is dropped here.
                // replyCode and replyText are not kept, so scripts cannot see why the message came
                // back.
                returned.offer(new ReturnedMessage(exchange, routingKey, props, body));
            }
        });
    }

    Channel getChannel() {
        return channel;
    }

    /**
     * Guard: returns the underlying channel, or throws a clean
     * {@link aussomException} if it is not initialized or was closed via close().
     */
    private Channel require(String method) throws aussomException {
        // channel is null both before setChannel() and after close(). A channel the broker closed
        // still passes this check and fails in the client call instead.
        if (channel == null) {
            throw new aussomException("RabbitMqChannel." + method + "(): Channel is not initialized or closed.");
        }
        return channel;
    }

    /**
     * exchangeDeclare(string name, string type="direct", bool durable=false,
     * bool autoDelete=false, bool internal=false, org.Map arguments=null)
     * Declare/redeclare an exchange (idempotent if arguments match).
     * Returns the channel for chaining.
     *
     * @param env
     * @param args
     * @return AussomType
     * @throws aussomException
     */
    public AussomType exchangeDeclare(Environment env, ArrayList<AussomType> args) throws aussomException {
        try {
            String name = ((AussomString)args.get(0)).getValueString();
            String type = RabbitMqUtil.optString(args, 1, "direct");
            boolean durable = RabbitMqUtil.optBool(args, 2, false);
            boolean autoDelete = RabbitMqUtil.optBool(args, 3, false);
            boolean internal = RabbitMqUtil.optBool(args, 4, false);
            Map<String, Object> table = RabbitMqUtil.optTable(args, 5);
            require("exchangeDeclare").exchangeDeclare(name, type, durable, autoDelete, internal, table);
            return env.getClassInstance();
        } catch (aussomException err) {
            throw err;
        } catch (Exception err) {
            return new AussomException("RabbitMqChannel.exchangeDeclare(): " + err.getMessage());
        }
    }

    /**
     * exchangeDeclarePassive(string name)
     * Verify an exchange exists without declaring it. Returns an exception if it doesn't.
     * Returns the channel for chaining.
     *
     * @param env
     * @param args
     * @return AussomType
     * @throws aussomException
     */
    public AussomType exchangeDeclarePassive(Environment env, ArrayList<AussomType> args) throws aussomException {
        try {
            // As with queues, a missing exchange makes the broker close this channel, so later
            // calls on this wrapper fail.
            require("exchangeDeclarePassive").exchangeDeclarePassive(((AussomString)args.get(0)).getValueString());
            return env.getClassInstance();
        } catch (aussomException err) {
            throw err;
        } catch (Exception err) {
            return new AussomException("RabbitMqChannel.exchangeDeclarePassive(): " + err.getMessage());
        }
    }

    /**
     * exchangeDelete(string name, bool ifUnused=false)
     * Delete an exchange. Returns the channel for chaining.
     *
     * @param env
     * @param args
     * @return AussomType
     * @throws aussomException
     */
    public AussomType exchangeDelete(Environment env, ArrayList<AussomType> args) throws aussomException {
        try {
            String name = ((AussomString)args.get(0)).getValueString();
            boolean ifUnused = RabbitMqUtil.optBool(args, 1, false);
            require("exchangeDelete").exchangeDelete(name, ifUnused);
            return env.getClassInstance();
        } catch (aussomException err) {
            throw err;
        } catch (Exception err) {
            return new AussomException("RabbitMqChannel.exchangeDelete(): " + err.getMessage());
        }
    }

    /**
     * exchangeBind(string destination, string source, string routingKey, org.Map arguments=null)
     * Bind one exchange to another (exchange-to-exchange). Returns the channel for chaining.
     *
     * @param env
     * @param args
     * @return AussomType
     * @throws aussomException
     */
    public AussomType exchangeBind(Environment env, ArrayList<AussomType> args) throws aussomException {
        try {
            String destination = ((AussomString)args.get(0)).getValueString();
            String source = ((AussomString)args.get(1)).getValueString();
            String routingKey = ((AussomString)args.get(2)).getValueString();
            Map<String, Object> table = RabbitMqUtil.optTable(args, 3);
            require("exchangeBind").exchangeBind(destination, source, routingKey, table);
            return env.getClassInstance();
        } catch (aussomException err) {
            throw err;
        } catch (Exception err) {
            return new AussomException("RabbitMqChannel.exchangeBind(): " + err.getMessage());
        }
    }

    /**
     * exchangeUnbind(string destination, string source, string routingKey, org.Map arguments=null)
     * Unbind two exchanges. Returns the channel for chaining.
     *
     * @param env
     * @param args
     * @return AussomType
     * @throws aussomException
     */
    public AussomType exchangeUnbind(Environment env, ArrayList<AussomType> args) throws aussomException {
        try {
            String destination = ((AussomString)args.get(0)).getValueString();
            String source = ((AussomString)args.get(1)).getValueString();
            String routingKey = ((AussomString)args.get(2)).getValueString();
            Map<String, Object> table = RabbitMqUtil.optTable(args, 3);
            require("exchangeUnbind").exchangeUnbind(destination, source, routingKey, table);
            return env.getClassInstance();
        } catch (aussomException err) {
            throw err;
        } catch (Exception err) {
            return new AussomException("RabbitMqChannel.exchangeUnbind(): " + err.getMessage());
        }
    }

    /**
     * queueDeclare(string name="", bool durable=false, bool exclusive=false,
     * bool autoDelete=false, org.Map arguments=null)
     * Declare a queue. Pass no name (or "") to get a server-named, exclusive,
     * auto-delete queue. Returns the actual (possibly server-generated) queue name.
     *
     * @param env
     * @param args
     * @return AussomType - the queue name as a string
     * @throws aussomException
     */
    public AussomType queueDeclare(Environment env, ArrayList<AussomType> args) throws aussomException {
        try {
            String name = RabbitMqUtil.optString(args, 0, "");
            // An empty or omitted name ignores arguments 1 to 4. The server-named queue is always
            // exclusive, auto-delete and non-durable.
            if (name.isEmpty()) {
                return new AussomString(require("queueDeclare").queueDeclare().getQueue());
            }
            boolean durable = RabbitMqUtil.optBool(args, 1, false);
            boolean exclusive = RabbitMqUtil.optBool(args, 2, false);
            boolean autoDelete = RabbitMqUtil.optBool(args, 3, false);
            Map<String, Object> table = RabbitMqUtil.optTable(args, 4);
            return new AussomString(require("queueDeclare").queueDeclare(name, durable, exclusive, autoDelete, table).getQueue());
        } catch (aussomException err) {
            throw err;
        } catch (Exception err) {
            return new AussomException("RabbitMqChannel.queueDeclare(): " + err.getMessage());
        }
    }

    /**
     * queueDeclarePassive(string name)
     * Check whether a queue exists without creating it, and if so inspect it.
     * Returns an org.Map: {"queue", "messageCount", "consumerCount"} — actual
     * queue name, pending messages, and active consumers.
     *
     * If the queue does NOT exist: an exception is returned and no queue is
     * created. To create a missing queue deliberately, use {@link #queueDeclare}
     * with your intended config, or set setDeclareQueue(true) on the listener.
     *
     * @param env
     * @param args
     * @return AussomType - an org.Map describing the queue
     * @throws aussomException
     */
    public AussomType queueDeclarePassive(Environment env, ArrayList<AussomType> args) throws aussomException {
        try {
            AMQP.Queue.DeclareOk ok = require("queueDeclarePassive").queueDeclarePassive(((AussomString)args.get(0)).getValueString());
            AussomMap out = new AussomMap();
            out.put("queue", new AussomString(ok.getQueue()));
            // Both counts are taken at the moment of the declare and are not updated afterwards.
            out.put("messageCount", new AussomInt(ok.getMessageCount()));
            out.put("consumerCount", new AussomInt(ok.getConsumerCount()));
            return out;
        } catch (aussomException err) {
            throw err;
        } catch (Exception err) {
            // A passive declare of a missing queue makes the broker close this channel. After this
            // error isOpen() is false, and further calls on this wrapper fail.
            return new AussomException("RabbitMqChannel.queueDeclarePassive(): " + err.getMessage()
                    + " (use queueDeclare() or the listener's setDeclareQueue() to create it)");
        }
    }

    /**
     * queueDelete(string name, bool ifUnused=false, bool ifEmpty=false)
     * Delete a queue. Returns the number of messages purged.
     *
     * @param env
     * @param args
     * @return AussomType
     * @throws aussomException
     */
    public AussomType queueDelete(Environment env, ArrayList<AussomType> args) throws aussomException {
        try {
            String name = ((AussomString)args.get(0)).getValueString();
            boolean ifUnused = RabbitMqUtil.optBool(args, 1, false);
            boolean ifEmpty = RabbitMqUtil.optBool(args, 2, false);
            // The count is of the messages that were in the queue when it was deleted.
            return new AussomInt(require("queueDelete").queueDelete(name, ifUnused, ifEmpty).getMessageCount());
        } catch (aussomException err) {
            throw err;
        } catch (Exception err) {
            return new AussomException("RabbitMqChannel.queueDelete(): " + err.getMessage());
        }
    }

    /**
     * queuePurge(string name)
     * Purge all messages from a queue. Returns the number of messages purged.
     *
     * @param env
     * @param args
     * @return AussomType
     * @throws aussomException
     */
    public AussomType queuePurge(Environment env, ArrayList<AussomType> args) throws aussomException {
        try {
            return new AussomInt(require("queuePurge").queuePurge(((AussomString)args.get(0)).getValueString()).getMessageCount());
        } catch (aussomException err) {
            throw err;
        } catch (Exception err) {
            return new AussomException("RabbitMqChannel.queuePurge(): " + err.getMessage());
        }
    }

    /**
     * queueBind(string queue, string exchange, string routingKey, org.Map arguments=null)
     * Bind a queue to an exchange. Returns the channel for chaining.
     *
     * @param env
     * @param args
     * @return AussomType
     * @throws aussomException
     */
    public AussomType queueBind(Environment env, ArrayList<AussomType> args) throws aussomException {
        try {
            String queue = ((AussomString)args.get(0)).getValueString();
            String exchange = ((AussomString)args.get(1)).getValueString();
            String routingKey = ((AussomString)args.get(2)).getValueString();
            Map<String, Object> table = RabbitMqUtil.optTable(args, 3);
            require("queueBind").queueBind(queue, exchange, routingKey, table);
            return env.getClassInstance();
        } catch (aussomException err) {
            throw err;
        } catch (Exception err) {
            return new AussomException("RabbitMqChannel.queueBind(): " + err.getMessage());
        }
    }

    /**
     * queueUnbind(string queue, string exchange, string routingKey, org.Map arguments=null)
     * Unbind a queue from an exchange. Returns the channel for chaining.
     *
     * @param env
     * @param args
     * @return AussomType
     * @throws aussomException
     */
    public AussomType queueUnbind(Environment env, ArrayList<AussomType> args) throws aussomException {
        try {
            String queue = ((AussomString)args.get(0)).getValueString();
            String exchange = ((AussomString)args.get(1)).getValueString();
            String routingKey = ((AussomString)args.get(2)).getValueString();
            Map<String, Object> table = RabbitMqUtil.optTable(args, 3);
            require("queueUnbind").queueUnbind(queue, exchange, routingKey, table);
            return env.getClassInstance();
        } catch (aussomException err) {
            throw err;
        } catch (Exception err) {
            return new AussomException("RabbitMqChannel.queueUnbind(): " + err.getMessage());
        }
    }

    /**
     * messageCount(string queue)
     * The number of ready messages in a queue. Returns an int.
     *
     * @param env
     * @param args
     * @return AussomType
     * @throws aussomException
     */
    public AussomType messageCount(Environment env, ArrayList<AussomType> args) throws aussomException {
        try {
            return new AussomInt(require("messageCount").messageCount(((AussomString)args.get(0)).getValueString()));
        } catch (aussomException err) {
            throw err;
        } catch (Exception err) {
            return new AussomException("RabbitMqChannel.messageCount(): " + err.getMessage());
        }
    }

    /**
     * consumerCount(string queue)
     * The number of consumers attached to a queue. Returns an int.
     *
     * @param env
     * @param args
     * @return AussomType
     * @throws aussomException
     */
    public AussomType consumerCount(Environment env, ArrayList<AussomType> args) throws aussomException {
        try {
            return new AussomInt(require("consumerCount").consumerCount(((AussomString)args.get(0)).getValueString()));
        } catch (aussomException err) {
            throw err;
        } catch (Exception err) {
            return new AussomException("RabbitMqChannel.consumerCount(): " + err.getMessage());
        }
    }

    /**
     * publish(string exchange, string routingKey, RabbitMqMessage message,
     * bool mandatory=false)
     * Publish a message. routingKey is "" for fanout/headers exchanges.
     * With mandatory=true, an unroutable message is returned as a
     * delivery-return (surfaced by the ReturnListener wired in setChannel()).
     * Returns the channel for chaining.
     *
     * @param env
     * @param args
     * @return AussomType
     * @throws aussomException
     */
    public AussomType publish(Environment env, ArrayList<AussomType> args) throws aussomException {
        try {
            String exchange = ((AussomString)args.get(0)).getValueString();
            String routingKey = ((AussomString)args.get(1)).getValueString();
            RabbitMqMessage msg = RabbitMqMessage.buildFromArg(args.get(2));
            boolean mandatory = RabbitMqUtil.optBool(args, 3, false);
            // With mandatory false the broker drops an unroutable message without notice. Only
            // mandatory true sends it back to be picked up by pollReturned().
            require("publish").basicPublish(exchange, routingKey, mandatory, msg.effectiveProps(), msg.bodyBytes());
            return env.getClassInstance();
        } catch (aussomException err) {
            throw err;
        } catch (Exception err) {
            return new AussomException("RabbitMqChannel.publish(): " + err.getMessage());
        }
    }

    /**
     * pollReturned(int timeoutMs=0)
     * Drain the next delivery-return (a publish made with mandatory=true that
     * could not be routed to any queue). The broker hands it back as a message;
     * it is wrapped like get()/consume() deliveries, with deliveryTag 0,
     * redelivered false, consumerTag null, and the ORIGINAL publish properties
     * (incl. any returned headers). Returns null when none is available.
     * timeoutMs:
     * 0 (default): return a queued return immediately, or null.
     * n > 0: block up to n ms for one, returning null on timeout.
     * Each return is returned at most once.
     * 
     * @param env
     * @param args
     * @return AussomType
     * @throws aussomException
     */
    public AussomType pollReturned(Environment env, ArrayList<AussomType> args) throws aussomException {
        try {
            long timeout = RabbitMqUtil.optInt(args, 0, 0L);
            // Zero or a negative timeout takes the non-blocking poll(). An interrupt while waiting
            // is caught below and comes back as an AussomException, not null.
            ReturnedMessage r = (timeout > 0) ? returned.poll(timeout, TimeUnit.MILLISECONDS) : returned.poll();
            if (r == null) {
                return new AussomNull();
            }
            // A return was never delivered from a queue, so it gets delivery tag 0 and redelivered
            // false. The exchange and routing key are those of the original publish.
            return RabbitMqMessage.wrapDelivery(env, null,
                    new Envelope(0L, false, r.exchange, r.routingKey), r.props, r.body, null);
        } catch (aussomException err) {
            throw err;
        } catch (Exception err) {
            return new AussomException("RabbitMqChannel.pollReturned(): " + err.getMessage());
        }
    }

    /**
     * get(string queue, bool autoAck=true)
     * Poll a queue for a single message (pull). Returns the wrapped response,
     * or null if the queue is empty.
     *
     * @param env
     * @param args
     * @return AussomType
     * @throws aussomException
     */
    public AussomType get(Environment env, ArrayList<AussomType> args) throws aussomException {
        try {
            String queue = ((AussomString)args.get(0)).getValueString();
            boolean autoAck = RabbitMqUtil.optBool(args, 1, true);
            GetResponse resp = require("get").basicGet(queue, autoAck);
            // A null GetResponse means the queue had no ready message. It maps to Aussom null
            // rather than to an error.
            return (resp == null) ? new AussomNull() : RabbitMqMessage.wrapGetResponse(env, resp, channel);
        } catch (aussomException err) {
            throw err;
        } catch (Exception err) {
            return new AussomException("RabbitMqChannel.get(): " + err.getMessage());
        }
    }

    /**
     * ack(int deliveryTag, bool multiple=false)
     * Acknowledge a delivered message (manual-ack mode). multiple acks this tag and all earlier.
     * Returns the channel for chaining.
     *
     * @param env
     * @param args
     * @return AussomType
     * @throws aussomException
     */
    public AussomType ack(Environment env, ArrayList<AussomType> args) throws aussomException {
        try {
            // Delivery tags are scoped to a channel, so only tags from deliveries on this channel
            // are valid here.
            long tag = ((AussomInt)args.get(0)).getValue();
            boolean multiple = RabbitMqUtil.optBool(args, 1, false);
            require("ack").basicAck(tag, multiple);
            return env.getClassInstance();
        } catch (aussomException err) {
            throw err;
        } catch (Exception err) {
            return new AussomException("RabbitMqChannel.ack(): " + err.getMessage());
        }
    }

    /**
     * nack(int deliveryTag, bool requeue=true, bool multiple=false)
     * Reject one or more messages. requeue=true sends them back to the queue; false dead-letters/drops them.
     * Returns the channel for chaining.
     *
     * @param env
     * @param args
     * @return AussomType
     * @throws aussomException
     */
    public AussomType nack(Environment env, ArrayList<AussomType> args) throws aussomException {
        try {
            long tag = ((AussomInt)args.get(0)).getValue();
            // requeue defaults to true, so an omitted flag puts the message back on the queue.
            boolean requeue = RabbitMqUtil.optBool(args, 1, true);
            boolean multiple = RabbitMqUtil.optBool(args, 2, false);
            // The client takes multiple before requeue, the reverse of the script argument order.
            require("nack").basicNack(tag, multiple, requeue);
            return env.getClassInstance();
        } catch (aussomException err) {
            throw err;
        } catch (Exception err) {
            return new AussomException("RabbitMqChannel.nack(): " + err.getMessage());
        }
    }

    /**
     * reject(int deliveryTag, bool requeue=true)
     * Reject a single message. Returns the channel for chaining.
     *
     * @param env
     * @param args
     * @return AussomType
     * @throws aussomException
     */
    public AussomType reject(Environment env, ArrayList<AussomType> args) throws aussomException {
        try {
            long tag = ((AussomInt)args.get(0)).getValue();
            boolean requeue = RabbitMqUtil.optBool(args, 1, true);
            require("reject").basicReject(tag, requeue);
            return env.getClassInstance();
        } catch (aussomException err) {
            throw err;
        } catch (Exception err) {
            return new AussomException("RabbitMqChannel.reject(): " + err.getMessage());
        }
    }

    /**
     * recover(bool requeue=true)
     * Redeliver unacked messages: requeue=true may deliver them to a different
     * consumer, false redelivers them to the original one.
     * Returns the channel for chaining.
     *
     * @param env
     * @param args
     * @return AussomType
     * @throws aussomException
     */
    public AussomType recover(Environment env, ArrayList<AussomType> args) throws aussomException {
        try {
            boolean requeue = RabbitMqUtil.optBool(args, 0, true);
            require("recover").basicRecover(requeue);
            return env.getClassInstance();
        } catch (aussomException err) {
            throw err;
        } catch (Exception err) {
            return new AussomException("RabbitMqChannel.recover(): " + err.getMessage());
        }
    }

    /**
     * qos(int prefetchCount, bool global=false)
     * Set the per-consumer (global=false) or channel-wide (global=true)
     * unacknowledged-message prefetch limit. Returns the channel for chaining.
     * A later consume() sizes its consumer's internal queue to this prefetch
     * count, with a minimum of 16.
     *
     * @param env
     * @param args
     * @return AussomType
     * @throws aussomException
     */
    public AussomType qos(Environment env, ArrayList<AussomType> args) throws aussomException {
        try {
            long prefetchCount = ((AussomInt)args.get(0)).getValue();
            boolean global = RabbitMqUtil.optBool(args, 1, false);
            require("qos").basicQos((int) prefetchCount, global);
            // Recorded only after basicQos succeeds, so a failed qos() call leaves the earlier
            // value for later consume() calls.
            lastPrefetch = prefetchCount;
            return env.getClassInstance();
        } catch (aussomException err) {
            throw err;
        } catch (Exception err) {
            return new AussomException("RabbitMqChannel.qos(): " + err.getMessage());
        }
    }

    /**
     * confirmSelect()
     * Put the channel in publisher-confirm mode. Returns the channel for chaining.
     * Note: This should be called first before waitForConfirms or waitForConfirmsOrDie
     * will be valid so they can detect publish acks from the broker for each message.
     *
     * @param env
     * @param args
     * @return AussomType
     * @throws aussomException
     */
    public AussomType confirmSelect(Environment env, ArrayList<AussomType> args) throws aussomException {
        try {
            require("confirmSelect").confirmSelect();
            return env.getClassInstance();
        } catch (aussomException err) {
            throw err;
        } catch (Exception err) {
            return new AussomException("RabbitMqChannel.confirmSelect(): " + err.getMessage());
        }
    }

    /**
     * getNextPublishSeqNo()
     * The sequence number the next publish will use (begins at 1). Returns an int.
     *
     * @param env
     * @param args
     * @return AussomType
     * @throws aussomException
     */
    public AussomType getNextPublishSeqNo(Environment env, ArrayList<AussomType> args) throws aussomException {
        try {
            // Outside confirm mode the client reports 0. confirmSelect() starts the count at 1.
            return new AussomInt(require("getNextPublishSeqNo").getNextPublishSeqNo());
        } catch (aussomException err) {
            throw err;
        } catch (Exception err) {
            return new AussomException("RabbitMqChannel.getNextPublishSeqNo(): " + err.getMessage());
        }
    }

    /**
     * waitForConfirms([int timeoutMs])
     * Block until all pending publishes are confirmed (true) or any is nacked/times out
     * (false). timeoutMs bounded; omit it to wait indefinitely.
     *
     * @param env
     * @param args
     * @return AussomType
     * @throws aussomException
     */
    public AussomType waitForConfirms(Environment env, ArrayList<AussomType> args) throws aussomException {
        try {
            long timeout = RabbitMqUtil.optInt(args, 0, 0L);
            // A timeout of 0 or less waits without limit. With a positive timeout, expiry makes
            // the client throw TimeoutException, which comes back as an AussomException rather
            // than false. Calling this before confirmSelect() also throws in the client.
            boolean ok = (timeout > 0)
                ? require("waitForConfirms").waitForConfirms(timeout)
                : require("waitForConfirms").waitForConfirms();
            return new AussomBool(ok);
        } catch (aussomException err) {
            throw err;
        } catch (Exception err) {
            return new AussomException("RabbitMqChannel.waitForConfirms(): " + err.getMessage());
        }
    }

    /**
     * waitForConfirmsOrDie([int timeoutMs])
     * Block until all pending publishes are confirmed, or fail if any is nacked/times out.
     * Returns the channel on success, an exception on nack/timeout.
     *
     * @param env
     * @param args
     * @return AussomType
     * @throws aussomException
     */
    public AussomType waitForConfirmsOrDie(Environment env, ArrayList<AussomType> args) throws aussomException {
        try {
            long timeout = RabbitMqUtil.optInt(args, 0, 0L);
            // On a nack or timeout the client closes the channel before throwing, so after a
            // failure this wrapper's channel is no longer open.
            if (timeout > 0) {
                require("waitForConfirmsOrDie").waitForConfirmsOrDie(timeout);
            } else {
                require("waitForConfirmsOrDie").waitForConfirmsOrDie();
            }
            return env.getClassInstance();
        } catch (aussomException err) {
            throw err;
        } catch (Exception err) {
            return new AussomException("RabbitMqChannel.waitForConfirmsOrDie(): " + err.getMessage());
        }
    }

    /**
     * txSelect()
     * Switch the channel to transactional mode. Returns the channel for chaining.
     *
     * @param env
     * @param args
     * @return AussomType
     * @throws aussomException
     */
    public AussomType txSelect(Environment env, ArrayList<AussomType> args) throws aussomException {
        try {
            require("txSelect").txSelect();
            return env.getClassInstance();
        } catch (aussomException err) {
            throw err;
        } catch (Exception err) {
            return new AussomException("RabbitMqChannel.txSelect(): " + err.getMessage());
        }
    }

    /**
     * txCommit()
     * Commit the current transaction; in-transaction publishes/acks take effect.
     * Returns the channel for chaining.
     *
     * @param env
     * @param args
     * @return AussomType
     * @throws aussomException
     */
    public AussomType txCommit(Environment env, ArrayList<AussomType> args) throws aussomException {
        try {
            require("txCommit").txCommit();
            return env.getClassInstance();
        } catch (aussomException err) {
            throw err;
        } catch (Exception err) {
            return new AussomException("RabbitMqChannel.txCommit(): " + err.getMessage());
        }
    }

    /**
     * txRollback()
     * Roll back the current transaction. Returns the channel for chaining.
     *
     * @param env
     * @param args
     * @return AussomType
     * @throws aussomException
     */
    public AussomType txRollback(Environment env, ArrayList<AussomType> args) throws aussomException {
        try {
            require("txRollback").txRollback();
            return env.getClassInstance();
        } catch (aussomException err) {
            throw err;
        } catch (Exception err) {
            return new AussomException("RabbitMqChannel.txRollback(): " + err.getMessage());
        }
    }

    /**
     * consume(string queue, bool autoAck=false, string consumerTag="",
     * bool exclusive=false, org.Map arguments=null)
     * Get a RabbitMqConsumer bound to this channel, already subscribed to
     * {@code queue} with the given parameters. Its internal queue is sized to
     * the prefetch count set via qos(), with a minimum of 16.
     *
     * @param env
     * @param args
     * @return AussomType - RabbitMqConsumer
     * @throws aussomException
     */
    public AussomType consume(Environment env, ArrayList<AussomType> args) throws aussomException {
        try {
            String queue = ((AussomString)args.get(0)).getValueString();
            boolean autoAck = RabbitMqUtil.optBool(args, 1, false);
            // An empty tag lets the broker generate the consumer tag.
            String consumerTag = RabbitMqUtil.optString(args, 2, "");
            boolean exclusive = RabbitMqUtil.optBool(args, 3, false);
            Map<String, Object> table = RabbitMqUtil.optTable(args, 4);

            // Queue at least as large as the channel's prefetch, never below 16.
            int capacity = (int) Math.max(16L, lastPrefetch);

            AussomObject obj = RabbitMqUtil.wrap(env, "RabbitMqConsumer");
            ((RabbitMqConsumer) obj.getExternObject()).subscribe(require("consume"), queue, autoAck, consumerTag, exclusive, table, capacity);
            return obj;
        } catch (aussomException err) {
            throw err;
        } catch (Exception err) {
            return new AussomException("RabbitMqChannel.consume(): " + err.getMessage());
        }
    }

    /**
     * isOpen()
     * True if the channel is open (false once the broker or connection closed it). Returns a bool.
     *
     * @param env
     * @param args
     * @return AussomType
     */
    public AussomType isOpen(Environment env, ArrayList<AussomType> args) {
        // The field is read once, so the null check and isOpen() use the same reference even if
        // close() clears the field in between.
        Channel ch = channel;
        return new AussomBool(ch != null && ch.isOpen());
    }

    /**
     * getChannelNumber()
     * The underlying AMQP channel number. Returns an int.
     *
     * @param env
     * @param args
     * @return AussomType
     * @throws aussomException
     */
    public AussomType getChannelNumber(Environment env, ArrayList<AussomType> args) throws aussomException {
        // There is no try block because getChannelNumber() declares no checked exceptions. The
        // only failure here is the closed-wrapper guard.
        return new AussomInt(require("getChannelNumber").getChannelNumber());
    }

    /**
     * close()
     * Close the channel. No-op if already closed. Returns the channel for chaining.
     *
     * @param env
     * @param args
     * @return AussomType
     */
    public AussomType close(Environment env, ArrayList<AussomType> args) {
        // The field is read once, and the finally block below clears it whatever the outcome.
        Channel ch = channel;
        if (ch == null) {
            return env.getClassInstance();
        }
        try {
            // A channel the broker or connection has already closed is skipped, so close() on it
            // does not raise a client error.
            if (ch.isOpen()) {
                ch.close();
            }
        } catch (Exception err) {
            return new AussomException("RabbitMqChannel.close(): " + err.getMessage());
        } finally {
            // The field is cleared in finally, so even a failed close leaves the wrapper closed.
            // Later calls then fail in require(), and a second close() returns at once.
            channel = null;
        }
        return env.getClassInstance();
    }
}

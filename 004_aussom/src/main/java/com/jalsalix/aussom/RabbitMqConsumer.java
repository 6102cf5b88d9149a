package com.jalsalix.aussom;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomBool;
import com.aussom.types.AussomException;
import com.aussom.types.AussomNull;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;
import com.rabbitmq.client.CancelCallback;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DeliverCallback;
import com.rabbitmq.client.Delivery;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A subscription to a queue on a {@link RabbitMqChannel}. Messages that arrive are
 * buffered from the broker's delivery thread and pulled from by the application thread via
 * receive(). Acknowledgement happens on the pulling thread via the {@link RabbitMqMessage} handle,
 * rather than from the broker delivery thread.
 *
 * When autoAck is true, messages are acknowledged by the broker on delivery and the message handles
 * returned by receive() are inert. Cancelling a non-auto-ack consumer with unreceived messages buffered
 * basicNacks them, so they are requeued rather than silently held until the channel closes.
 */
public class RabbitMqConsumer {

    private Channel channel = null;
    private String consumerTag = null;
    private boolean autoAck = false;

    // Deliveries pushed by the broker's delivery thread, pulled by receive(). A broker delivery thread
    // blocking on put() when the buffer is full applies backpressure.
    private ArrayBlockingQueue<Delivery> buffer = null;

    // Set by the broker's cancel callback when the broker cancels the consumer under us. Lets us skip
    // the basicCancel RPC for a consumer that no longer exists.
    private volatile boolean cancelledByBroker = false;

    // Set by cancel() before it drains the buffer. A delivery the broker's delivery thread still
    // hands over after that is nacked there, so it is requeued as well.
    private volatile boolean cancelling = false;

    /**
     * Performs the actual basic.consume on the channel.
     */
    void subscribe(Channel channel, String queue, boolean autoAck, String consumerTag,
                   boolean exclusive, Map<String, Object> arguments, int bufferCapacity) throws Exception {
        this.channel = channel;
        this.autoAck = autoAck;
        this.buffer = new ArrayBlockingQueue<Delivery>(bufferCapacity);
        ArrayBlockingQueue<Delivery> buf = this.buffer;

        DeliverCallback onDeliver = (String tag, Delivery delivery) -> {
            try {
                buf.put(delivery);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
            if (this.cancelling && !autoAck) {
                Delivery d;
                while ((d = buf.poll()) != null)
                    channel.basicNack(d.getEnvelope().getDeliveryTag(), false, true);
            }
        };
        CancelCallback onCancel = (String tag) -> {
            cancelledByBroker = true;
        };

        this.consumerTag = channel.basicConsume(queue, autoAck, consumerTag, false, exclusive, arguments, onDeliver, onCancel);
    }

    private void requireSubscribed(String method) throws aussomException {
        if (this.channel == null || this.buffer == null)
            throw new aussomException("RabbitMqConsumer." + method + "(): Consumer is not subscribed or was cancelled.");
    }

    private AussomType wrap(Environment env, Delivery d) throws aussomException {
        // Pass the channel so the Message handle can ack/nack itself on the application thread.
        // With autoAck the broker already acknowledged the delivery, so the handle is inert.
        return RabbitMqMessage.wrapDelivery(env, this.consumerTag, d.getEnvelope(), d.getProperties(), d.getBody(), this.autoAck ? null : this.channel);
    }

    /**
     * Blocks until a message is delivered to this consumer. Optional Int(timeoutMs): 0 (default)
     * blocks indefinitely; a positive value returns null (Null) if no message arrives within that time.
     */
    public AussomType receive(Environment env, ArrayList<AussomType> params) throws aussomException {
        requireSubscribed("receive");
        try {
            long timeoutMs = RabbitMqUtil.optInt(params, 0, 0);
            Delivery d = (timeoutMs > 0) ? this.buffer.poll(timeoutMs, TimeUnit.MILLISECONDS) : this.buffer.take();
            return (d == null) ? new AussomNull() : wrap(env, d);
        } catch (aussomException ex) {
            throw ex;
        } catch (Exception ex) {
            if (ex instanceof InterruptedException)
                Thread.currentThread().interrupt();
            return new AussomException("RabbitMqConsumer.receive(): " + ex.getMessage());
        }
    }

    /**
     * Non-blocking. Returns the next buffered message if one is waiting, otherwise null (Null).
     */
    public AussomType receiveNoWait(Environment env, ArrayList<AussomType> params) throws aussomException {
        requireSubscribed("receiveNoWait");
        try {
            Delivery d = this.buffer.poll();
            return (d == null) ? new AussomNull() : wrap(env, d);
        } catch (aussomException ex) {
            throw ex;
        } catch (Exception ex) {
            return new AussomException("RabbitMqConsumer.receiveNoWait(): " + ex.getMessage());
        }
    }

    public AussomType getConsumerTag(Environment env, ArrayList<AussomType> params) {
        return (this.consumerTag == null) ? new AussomNull() : new AussomString(this.consumerTag);
    }

    public AussomType isCancelled(Environment env, ArrayList<AussomType> params) {
        return new AussomBool(this.cancelledByBroker);
    }

    /**
     * Cancels the consumer (basic.cancel) and stops it from receiving further messages. For a non-auto-ack
     * consumer, any messages already buffered but not yet received are returned to the queue via basicNack.
     * Safe to call after cancellation, it is a no-op.
     */
    public AussomType cancel(Environment env, ArrayList<AussomType> params) {
        Channel ch = this.channel;
        if (ch == null)
            return env.getClassInstance();
        this.cancelling = true;
        try {
            // The broker may cancel the consumer between this check and basicCancel; that race is accepted.
            if (!this.cancelledByBroker && ch.isOpen())
                ch.basicCancel(this.consumerTag);

            if (!this.autoAck && ch.isOpen()) {
                Delivery d;
                while ((d = this.buffer.poll()) != null)
                    ch.basicNack(d.getEnvelope().getDeliveryTag(), false, true);
            }
        } catch (Exception ex) {
            return new AussomException("RabbitMqConsumer.cancel(): " + ex.getMessage());
        } finally {
            this.channel = null;
            this.buffer = null;
        }
        return env.getClassInstance();
    }

}

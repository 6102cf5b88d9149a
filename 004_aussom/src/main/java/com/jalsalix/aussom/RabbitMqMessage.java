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
import com.aussom.types.cType;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.GetResponse;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Container for a message. Used both for building messages that get published
 * and for reading messages that are consumed or basic.get() from a queue.
 */
public class RabbitMqMessage {

    // The wrapped properties and body.
    private byte[] body = new byte[0];
    /**
     * Never null: every getter and every props.builder() call depends on this default of empty
     * properties.
     */
    private AMQP.BasicProperties props = new AMQP.BasicProperties.Builder().build();
    /**
     * Headers live here rather than in props, so they can be edited in place. They are merged back
     * into the properties only by effectiveProps(). The field is final, so replacing headers
     * always means clear() then putAll().
     */
    private final Map<String, Object> headers = new HashMap<>();

    // Delivery information. Present only on messages that came off a queue.
    private Envelope envelope = null;
    private String consumerTag = null;
    private Channel channel = null;
    /**
     * Set to true only after a basicAck, basicNack or basicReject call returns without an
     * exception.
     */
    private boolean acknowledged = false;

    /**
     * Default Constructor.
     */
    public RabbitMqMessage() {
    }

    /**
     * Sets the data for this instance from a delivery or a basic.get response.
     * @param consumerTag The consumer tag. Null for a basic.get response.
     * @param envelope The envelope.
     * @param props The properties.
     * @param body The body bytes.
     * @param channel The channel.
     */
    void setIncoming(String consumerTag, Envelope envelope, AMQP.BasicProperties props,
                     byte[] body, Channel channel) {
        this.consumerTag = consumerTag;
        this.envelope = envelope;
        // A null props is replaced with empty properties, so every getter and builder() call below
        // can rely on props being non-null.
        this.props = (props != null) ? props : new AMQP.BasicProperties.Builder().build();
        this.body = (body != null) ? body : new byte[0];
        this.channel = channel;
        // Cleared first so headers from an earlier state never mix with the new delivery's
        // headers. The entries are copied into this class's own map, and header edits are made
        // there.
        headers.clear();
        if (this.props.getHeaders() != null) {
            headers.putAll(this.props.getHeaders());
        }
    }

    /**
     * Returns the properties to publish with, including the current headers.
     * @return The properties.
     */
    AMQP.BasicProperties effectiveProps() {
        // Starts from the current props so every other property carries over, then swaps in a
        // snapshot of the headers map. Later setHeader() calls therefore never change properties
        // already built. An empty map is sent as null, so no empty header table is published.
        return props.builder()
                .headers(headers.isEmpty() ? null : new HashMap<>(headers))
                .build();
    }

    /**
     * Returns the raw body bytes of this message.
     * @return The body bytes.
     */
    byte[] bodyBytes() {
        // Returns the internal array itself, so a caller that writes into it changes this
        // message's body.
        return body;
    }

    /**
     * Wraps a delivery off a queue in a RabbitMqMessage object.
     * @param env The Environment.
     * @param consumerTag The consumer tag.
     * @param envelope The envelope.
     * @param props The properties.
     * @param body The body bytes.
     * @param channel The channel.
     * @return An AussomObject wrapping a RabbitMqMessage instance.
     * @throws aussomException On error.
     */
    static AussomObject wrapDelivery(Environment env, String consumerTag, Envelope envelope,
                                     AMQP.BasicProperties props, byte[] body, Channel channel) throws aussomException {
        // The cast on the next line relies on the wrapped object's extern object being a
        // RabbitMqMessage.
        AussomObject obj = RabbitMqUtil.wrap(env, "RabbitMqMessage");
        ((RabbitMqMessage) obj.getExternObject()).setIncoming(consumerTag, envelope, props, body, channel);
        return obj;
    }

    /**
     * Wraps a basic.get response in a RabbitMqMessage object.
     * @param env The Environment.
     * @param resp The get response.
     * @param channel The channel.
     * @return An AussomObject wrapping a RabbitMqMessage instance.
     * @throws aussomException On error.
     */
    static AussomObject wrapGetResponse(Environment env, GetResponse resp, Channel channel) throws aussomException {
        // A null consumer tag marks a basic.get result; getConsumerTag() then returns AussomNull.
        return wrapDelivery(env, null, resp.getEnvelope(), resp.getProps(), resp.getBody(), channel);
    }

    /**
     * Builds a RabbitMqMessage from an Aussom argument. Accepts a RabbitMqMessage
     * instance, a body string, or a message map.
     * @param arg The argument.
     * @return A RabbitMqMessage instance.
     * @throws aussomException On bad input.
     */
    static RabbitMqMessage buildFromArg(AussomType arg) throws aussomException {
        // An existing message is returned as is, not copied. Changes made by the caller affect the
        // script's object.
        if (arg instanceof AussomObject && ((AussomObject) arg).getExternObject() instanceof RabbitMqMessage) {
            return (RabbitMqMessage) ((AussomObject) arg).getExternObject();
        } else if (arg instanceof AussomString) {
            RabbitMqMessage m = new RabbitMqMessage();
            // A string argument becomes the body, encoded as UTF-8, with default properties and no
            // headers.
            m.body = ((AussomString) arg).getValueString().getBytes(StandardCharsets.UTF_8);
            return m;
        } else if (arg instanceof AussomMap) {
            RabbitMqMessage m = new RabbitMqMessage();
            m.applyMap((AussomMap) arg, true);
            return m;
        }

        // Any other type is rejected, including AussomNull.
        throw new aussomException("Expected a RabbitMqMessage, string, or map message argument.");
    }

    /**
     * Applies a map of message properties to this instance. The body key is only
     * allowed when allowBody is true.
     * @param map The message property map.
     * @param allowBody Whether the body key is allowed.
     * @throws aussomException On error.
     */
    private void applyMap(AussomMap map, boolean allowBody) throws aussomException {
        // Entries are applied one at a time and nothing is rolled back. If a later key throws,
        // earlier keys stay applied. When both persistent and deliveryMode appear, whichever is
        // applied later wins.
        for (Map.Entry<String, AussomType> ent : map.getValue().entrySet()) {
            String key = ent.getKey();
            AussomType val = ent.getValue();
            // Null values are skipped before the key is checked. So a null never clears a
            // property, an unknown key with a null value raises no error, and a null body is
            // accepted even when allowBody is false.
            if (val == null || val.getType() == cType.cNull) {
                continue;
            }

            // A fresh builder is taken for each entry because props is replaced after every
            // property key. Each builder copies the fields set so far.
            AMQP.BasicProperties.Builder b = props.builder();
            switch (key) {
                case "body":
                    if (!allowBody) {
                        throw new aussomException(
                                "Unknown property key 'body'. setProperties() takes properties only; " +
                                        "use fromMap() or setBody()."
                        );
                    }
                    // A string body sets the text; anything else is treated as bytes.
                    if (val instanceof AussomString) {
                        this.body = ((AussomString) val).getValueString().getBytes(StandardCharsets.UTF_8);
                    } else {
                        this.body = RabbitMqUtil.getBufferBytes(val);
                    }
                    break;
                case "contentType":
                    // Each property value is cast to its expected Aussom type. A value of another
                    // type, such as an int for contentType, throws ClassCastException rather than
                    // aussomException.
                    props = b.contentType(((AussomString) val).getValueString()).build();
                    break;
                case "contentEncoding":
                    props = b.contentEncoding(((AussomString) val).getValueString()).build();
                    break;
                case "persistent":
                    // true maps to 2 (persistent), false maps to 1 (transient).
                    props = b.deliveryMode(((AussomBool) val).getValue() ? RabbitMqUtil.DELIVERY_PERSISTENT : RabbitMqUtil.DELIVERY_TRANSIENT).build();
                    break;
                case "deliveryMode":
                    // Unlike persistent, a raw mode is validated: anything other than 1 or 2
                    // throws.
                    props = b.deliveryMode(checkDeliveryMode(((AussomInt) val).getValue())).build();
                    break;
                case "priority":
                    props = b.priority((int) ((AussomInt) val).getValue()).build();
                    break;
                case "correlationId":
                    props = b.correlationId(((AussomString) val).getValueString()).build();
                    break;
                case "replyTo":
                    props = b.replyTo(((AussomString) val).getValueString()).build();
                    break;
                case "expiration":
                    props = b.expiration(((AussomString) val).getValueString()).build();
                    break;
                case "messageId":
                    props = b.messageId(((AussomString) val).getValueString()).build();
                    break;
                case "timestamp":
                    // The integer is taken as epoch milliseconds by Date, for example 1000 gives
                    // one second after the epoch.
                    props = b.timestamp(new Date(((AussomInt) val).getValue())).build();
                    break;
                case "type":
                    props = b.type(((AussomString) val).getValueString()).build();
                    break;
                case "userId":
                    props = b.userId(((AussomString) val).getValueString()).build();
                    break;
                case "appId":
                    props = b.appId(((AussomString) val).getValueString()).build();
                    break;
                case "headers":
                    // The whole header table is replaced, not merged with existing headers.
                    headers.clear();
                    headers.putAll(RabbitMqUtil.toTable(val));
                    break;
                default:
                    // Only non-null entries reach here, so unknown keys with real values are
                    // rejected. The delivery keys that toMap() emits (exchange, routingKey,
                    // deliveryTag, redeliver) are not accepted here. A toMap() result from a
                    // delivered message therefore fails when passed back to fromMap() or the
                    // constructor.
                    throw new aussomException("Unknown message map key '" + key + "'.");
            }
        }
    }

    /**
     * Checks a delivery mode value and returns it as an int.
     * @param mode The delivery mode.
     * @return The delivery mode as an int.
     * @throws aussomException When not 1 or 2.
     */
    private static int checkDeliveryMode(long mode) throws aussomException {
        // For example, 0 or 3 throws; only 1 and 2 pass.
        if (mode != RabbitMqUtil.DELIVERY_TRANSIENT && mode != RabbitMqUtil.DELIVERY_PERSISTENT) {
            throw new aussomException("Delivery mode must be 1 (transient) or 2 (persistent).");
        }

        return (int) mode;
    }

    /**
     * Constructor. Optionally takes a map of message properties.
     * @param env The Environment.
     * @param args Function arguments.
     * @return AussomNull.
     * @throws aussomException On error.
     */
    public AussomType newMessage(Environment env, ArrayList<AussomType> args) throws aussomException {
        // The map is optional. Without it the message keeps an empty body, default properties and
        // no headers. Any argument that is present must be an AussomMap; body is allowed here.
        if (!RabbitMqUtil.isNull(args, 0)) {
            applyMap((AussomMap) args.get(0), true);
        }

        return new AussomNull();
    }

    /**
     * Sets the body of this message from the string passed in.
     * @param env The Environment.
     * @param args Function arguments.
     * @return This RabbitMqMessage instance (for call chaining).
     * @throws aussomException On error.
     */
    public AussomType setBody(Environment env, ArrayList<AussomType> args) throws aussomException {
        this.body = ((AussomString) args.get(0)).getValueString().getBytes(StandardCharsets.UTF_8);
        // Returns the script-side instance so setter calls can be chained.
        return env.getClassInstance();
    }

    /**
     * Returns the body of this message as a string.
     * @param env The Environment.
     * @param args Function arguments.
     * @return This body as a string.
     */
    public AussomType getBody(Environment env, ArrayList<AussomType> args) {
        // Decoded as UTF-8. Bytes that are not valid UTF-8 come back as replacement characters, so
        // binary bodies should be read with getBodyBuffer().
        return new AussomString(new String(body, StandardCharsets.UTF_8));
    }

    /**
     * Sets the body of this message from a buffer object.
     * @param env The Environment.
     * @param args Function arguments.
     * @return This RabbitMqMessage instance (for call chaining).
     * @throws aussomException On error.
     */
    public AussomType setBodyBuffer(Environment env, ArrayList<AussomType> args) throws aussomException {
        this.body = RabbitMqUtil.getBufferBytes(args.get(0));
        return env.getClassInstance();
    }

    /**
     * Returns the body of this message as a buffer object.
     * @param env The Environment.
     * @param args Function arguments.
     * @return This body as a buffer object.
     * @throws aussomException On error.
     */
    public AussomType getBodyBuffer(Environment env, ArrayList<AussomType> args) throws aussomException {
        // The body array is handed over directly rather than copied here.
        AussomObject buff = RabbitMqUtil.newBuffer(env, body);
        // A null buffer means the Buffer class is unavailable. The error is returned as a value,
        // not thrown.
        if (buff == null) {
            return new AussomException("RabbitMqMessage.getBodyBuffer(): Buffer class is not loaded.");
        }

        return buff;
    }

    /**
     * Converts a nullable string to an Aussom type.
     * @param val The value.
     * @return An AussomString or AussomNull.
     */
    private static AussomType strOrNull(String val) {
        // Lets every string getter report an unset property as AussomNull instead of a null
        // string.
        return val == null ? new AussomNull() : new AussomString(val);
    }

    /**
     * Sets the content type property of this message.
     * @param env The Environment.
     * @param args Function arguments.
     * @return This RabbitMqMessage instance (for call chaining).
     * @throws aussomException On error.
     */
    public AussomType setContentType(Environment env, ArrayList<AussomType> args) throws aussomException {
        props = props.builder().contentType(((AussomString) args.get(0)).getValueString()).build();
        return env.getClassInstance();
    }

    /**
     * Returns the content type property of this message.
     * @param env The Environment.
     * @param args Function arguments.
     * @return The content type or AussomNull.
     */
    public AussomType getContentType(Environment env, ArrayList<AussomType> args) {
        return strOrNull(props.getContentType());
    }

    /**
     * Sets the content encoding property of this message.
     * @param env The Environment.
     * @param args Function arguments.
     * @return This RabbitMqMessage instance (for call chaining).
     * @throws aussomException On error.
     */
    public AussomType setContentEncoding(Environment env, ArrayList<AussomType> args) throws aussomException {
        props = props.builder().contentEncoding(((AussomString) args.get(0)).getValueString()).build();
        return env.getClassInstance();
    }

    /**
     * Returns the content encoding property of this message.
     * @param env The Environment.
     * @param args Function arguments.
     * @return The content encoding or AussomNull.
     */
    public AussomType getContentEncoding(Environment env, ArrayList<AussomType> args) {
        return strOrNull(props.getContentEncoding());
    }

    /**
     * Sets the delivery mode (1 = transient, 2 = persistent).
     * @param env The Environment.
     * @param args Function arguments.
     * @return This RabbitMqMessage instance (for call chaining).
     * @throws aussomException On error.
     */
    public AussomType setDeliveryMode(Environment env, ArrayList<AussomType> args) throws aussomException {
        // Same validation as the deliveryMode map key: only 1 or 2 are accepted.
        props = props.builder().deliveryMode(checkDeliveryMode(((AussomInt) args.get(0)).getValue())).build();
        return env.getClassInstance();
    }

    /**
     * Returns the delivery mode.
     * @param env The Environment.
     * @param args Function arguments.
     * @return The delivery mode (1|2) or AussomNull.
     */
    public AussomType getDeliveryMode(Environment env, ArrayList<AussomType> args) {
        // Null when the mode was never set; a newly built message has no delivery mode.
        Integer mode = props.getDeliveryMode();
        return mode == null ? new AussomNull() : new AussomInt(mode);
    }

    /**
     * Sets persistence (2 = persistent, 1 = transient).
     * @param env The Environment.
     * @param args Function arguments.
     * @return This RabbitMqMessage instance (for call chaining).
     * @throws aussomException On error.
     */
    public AussomType setPersistent(Environment env, ArrayList<AussomType> args) throws aussomException {
        props = props.builder().deliveryMode(((AussomBool) args.get(0)).getValue() ? RabbitMqUtil.DELIVERY_PERSISTENT : RabbitMqUtil.DELIVERY_TRANSIENT).build();
        return env.getClassInstance();
    }

    /**
     * Returns whether this message is set to persistent.
     * @param env The Environment.
     * @param args Function arguments.
     * @return AussomBool.
     */
    public AussomType isPersistent(Environment env, ArrayList<AussomType> args) {
        Integer mode = props.getDeliveryMode();
        // An unset mode counts as not persistent. The null check comes first, so mode == 2 never
        // unboxes null.
        return new AussomBool(mode != null && mode == RabbitMqUtil.DELIVERY_PERSISTENT);
    }

    /**
     * Sets the priority property of this message.
     * @param env The Environment.
     * @param args Function arguments.
     * @return This RabbitMqMessage instance (for call chaining).
     * @throws aussomException On error.
     */
    public AussomType setPriority(Environment env, ArrayList<AussomType> args) throws aussomException {
        props = props.builder().priority((int) ((AussomInt) args.get(0)).getValue()).build();
        return env.getClassInstance();
    }

    /**
     * Returns the priority property of this message.
     * @param env The Environment.
     * @param args Function arguments.
     * @return The priority or AussomNull.
     */
    public AussomType getPriority(Environment env, ArrayList<AussomType> args) {
        Integer p = props.getPriority();
        return p == null ? new AussomNull() : new AussomInt(p);
    }

    /**
     * Sets the correlation id.
     * @param env The Environment.
     * @param args Function arguments.
     * @return This RabbitMqMessage instance (for call chaining).
     * @throws aussomException On error.
     */
    public AussomType setCorrelationId(Environment env, ArrayList<AussomType> args) throws aussomException {
        props = props.builder().correlationId(((AussomString) args.get(0)).getValueString()).build();
        return env.getClassInstance();
    }

    /**
     * Returns the correlation id.
     * @param env The Environment.
     * @param args Function arguments.
     * @return The correlation id or AussomNull.
     */
    public AussomType getCorrelationId(Environment env, ArrayList<AussomType> args) {
        return strOrNull(props.getCorrelationId());
    }

    /**
     * Sets the reply to property.
     * @param env The Environment.
     * @param args Function arguments.
     * @return This RabbitMqMessage instance (for call chaining).
     * @throws aussomException On error.
     */
    public AussomType setReplyTo(Environment env, ArrayList<AussomType> args) throws aussomException {
        props = props.builder().replyTo(((AussomString) args.get(0)).getValueString()).build();
        return env.getClassInstance();
    }

    /**
     * Returns the reply to property.
     * @param env The Environment.
     * @param args Function arguments.
     * @return The reply to or AussomNull.
     */
    public AussomType getReplyTo(Environment env, ArrayList<AussomType> args) {
        return strOrNull(props.getReplyTo());
    }

    /**
     * Sets the expiration property.
     * @param env The Environment.
     * @param args Function arguments.
     * @return This RabbitMqMessage instance (for call chaining).
     * @throws aussomException On error.
     */
    public AussomType setExpiration(Environment env, ArrayList<AussomType> args) throws aussomException {
        props = props.builder().expiration(((AussomString) args.get(0)).getValueString()).build();
        return env.getClassInstance();
    }

    /**
     * Returns the expiration property.
     * @param env The Environment.
     * @param args Function arguments.
     * @return The expiration or AussomNull.
     */
    public AussomType getExpiration(Environment env, ArrayList<AussomType> args) {
        return strOrNull(props.getExpiration());
    }

    /**
     * Sets the message id.
     * @param env The Environment.
     * @param args Function arguments.
     * @return This RabbitMqMessage instance (for call chaining).
     * @throws aussomException On error.
     */
    public AussomType setMessageId(Environment env, ArrayList<AussomType> args) throws aussomException {
        props = props.builder().messageId(((AussomString) args.get(0)).getValueString()).build();
        return env.getClassInstance();
    }

    /**
     * Returns the message id.
     * @param env The Environment.
     * @param args Function arguments.
     * @return The message id or AussomNull.
     */
    public AussomType getMessageId(Environment env, ArrayList<AussomType> args) {
        return strOrNull(props.getMessageId());
    }

    /**
     * Sets the timestamp (epoch milliseconds).
     * @param env The Environment.
     * @param args Function arguments.
     * @return This RabbitMqMessage instance (for call chaining).
     * @throws aussomException On error.
     */
    public AussomType setTimestamp(Environment env, ArrayList<AussomType> args) throws aussomException {
        props = props.builder().timestamp(new Date(((AussomInt) args.get(0)).getValue())).build();
        return env.getClassInstance();
    }

    /**
     * Returns the timestamp (epoch milliseconds).
     * @param env The Environment.
     * @param args Function arguments.
     * @return The timestamp or AussomNull.
     */
    public AussomType getTimestamp(Environment env, ArrayList<AussomType> args) {
        Date ts = props.getTimestamp();
        return ts == null ? new AussomNull() : new AussomInt(ts.getTime());
    }

    /**
     * Sets the message type property.
     * @param env The Environment.
     * @param args Function arguments.
     * @return This RabbitMqMessage instance (for call chaining).
     * @throws aussomException On error.
     */
    public AussomType setType(Environment env, ArrayList<AussomType> args) throws aussomException {
        props = props.builder().type(((AussomString) args.get(0)).getValueString()).build();
        return env.getClassInstance();
    }

    /**
     * Returns the message type property.
     * @param env The Environment.
     * @param args Function arguments.
     * @return The message type or AussomNull.
     */
    public AussomType getType(Environment env, ArrayList<AussomType> args) {
        return strOrNull(props.getType());
    }

    /**
     * Sets the user id property.
     * @param env The Environment.
     * @param args Function arguments.
     * @return This RabbitMqMessage instance (for call chaining).
     * @throws aussomException On error.
     */
    public AussomType setUserId(Environment env, ArrayList<AussomType> args) throws aussomException {
        props = props.builder().userId(((AussomString) args.get(0)).getValueString()).build();
        return env.getClassInstance();
    }

    /**
     * Returns the user id property.
     * @param env The Environment.
     * @param args Function arguments.
     * @return The user id or AussomNull.
     */
    public AussomType getUserId(Environment env, ArrayList<AussomType> args) {
        return strOrNull(props.getUserId());
    }

    /**
     * Sets the app id property.
     * @param env The Environment.
     * @param args Function arguments.
     * @return This RabbitMqMessage instance (for call chaining).
     * @throws aussomException On error.
     */
    public AussomType setAppId(Environment env, ArrayList<AussomType> args) throws aussomException {
        props = props.builder().appId(((AussomString) args.get(0)).getValueString()).build();
        return env.getClassInstance();
    }

    /**
     * Returns the app id property.
     * @param env The Environment.
     * @param args Function arguments.
     * @return The app id or AussomNull.
     */
    public AussomType getAppId(Environment env, ArrayList<AussomType> args) {
        return strOrNull(props.getAppId());
    }

    /**
     * Sets a message header.
     * @param env The Environment.
     * @param args Function arguments.
     * @return This RabbitMqMessage instance (for call chaining).
     * @throws aussomException On error.
     */
    public AussomType setHeader(Environment env, ArrayList<AussomType> args) throws aussomException {
        String name = ((AussomString) args.get(0)).getValueString();
        // The value is converted to its Java form when stored; getHeader() converts it back.
        // Setting an existing name overwrites that header.
        headers.put(name, RabbitMqUtil.aussomToJava(args.get(1)));
        return env.getClassInstance();
    }

    /**
     * Returns a message header.
     * @param env The Environment.
     * @param args Function arguments.
     * @return The header value or AussomNull.
     * @throws aussomException On error.
     */
    public AussomType getHeader(Environment env, ArrayList<AussomType> args) throws aussomException {
        String name = ((AussomString) args.get(0)).getValueString();
        return RabbitMqUtil.javaToAussom(env, headers.get(name));
    }

    /**
     * Replaces all message headers with a map of values.
     * @param env The Environment.
     * @param args Function arguments.
     * @return This RabbitMqMessage instance (for call chaining).
     * @throws aussomException On error.
     */
    public AussomType setHeaders(Environment env, ArrayList<AussomType> args) throws aussomException {
        // Converts before clearing, so a table that fails to convert leaves the existing headers
        // untouched.
        Map<String, Object> table = RabbitMqUtil.toTable(args.get(0));
        headers.clear();
        headers.putAll(table);
        return env.getClassInstance();
    }

    /**
     * Returns all message headers as a map.
     * @param env The Environment.
     * @param args Function arguments.
     * @return The headers as an AussomMap.
     * @throws aussomException On error.
     */
    public AussomType getHeaders(Environment env, ArrayList<AussomType> args) throws aussomException {
        return RabbitMqUtil.tableToAussom(env, headers);
    }

    /**
     * Returns whether a message header exists.
     * @param env The Environment.
     * @param args Function arguments.
     * @return AussomBool.
     * @throws aussomException On error.
     */
    public AussomType hasHeader(Environment env, ArrayList<AussomType> args) throws aussomException {
        String name = ((AussomString) args.get(0)).getValueString();
        return new AussomBool(headers.containsKey(name));
    }

    /**
     * Sets the properties and body from a map.
     * @param env The Environment.
     * @param args Function arguments.
     * @return This RabbitMqMessage instance (for call chaining).
     * @throws aussomException On error.
     */
    public AussomType fromMap(Environment env, ArrayList<AussomType> args) throws aussomException {
        // Same keys as the constructor map, body included; keys not in the map keep their current
        // values.
        applyMap((AussomMap) args.get(0), true);
        return env.getClassInstance();
    }

    /**
     * Sets message properties (and headers) from a map. Does not touch the body.
     * @param env The Environment.
     * @param args Function arguments.
     * @return This RabbitMqMessage instance (for call chaining).
     * @throws aussomException On error.
     */
    public AussomType setProperties(Environment env, ArrayList<AussomType> args) throws aussomException {
        // Passing false makes a body key throw, so this call can only change properties and
        // headers.
        applyMap((AussomMap) args.get(0), false);
        return env.getClassInstance();
    }

    /**
     * Returns the message properties and headers as a map. Does not include the body.
     * @param env The Environment.
     * @param args Function arguments.
     * @return The properties and headers as an AussomMap.
     * @throws aussomException On error.
     */
    public AussomType getProperties(Environment env, ArrayList<AussomType> args) throws aussomException {
        AussomMap out = new AussomMap();
        putProperties(env, out);
        return out;
    }

    /**
     * Puts the non-null properties and headers of this instance into a map.
     * @param env The Environment.
     * @param out The map to populate.
     * @throws aussomException On error.
     */
    private void putProperties(Environment env, AussomMap out) throws aussomException {
        // Only properties that are set are added. Key names match applyMap(), so this output can
        // be passed back to setProperties(). Persistence is reported as deliveryMode, never as
        // persistent.
        if (props.getContentType() != null) {
            out.put("contentType", new AussomString(props.getContentType()));
        }

        if (props.getContentEncoding() != null) {
            out.put("contentEncoding", new AussomString(props.getContentEncoding()));
        }

        if (props.getDeliveryMode() != null) {
            out.put("deliveryMode", new AussomInt(props.getDeliveryMode()));
        }

        if (props.getPriority() != null) {
            out.put("priority", new AussomInt(props.getPriority()));
        }

        if (props.getCorrelationId() != null) {
            out.put("correlationId", new AussomString(props.getCorrelationId()));
        }

        if (props.getReplyTo() != null) {
            out.put("replyTo", new AussomString(props.getReplyTo()));
        }

        if (props.getExpiration() != null) {
            out.put("expiration", new AussomString(props.getExpiration()));
        }

        if (props.getMessageId() != null) {
            out.put("messageId", new AussomString(props.getMessageId()));
        }

        if (props.getTimestamp() != null) {
            out.put("timestamp", new AussomInt(props.getTimestamp().getTime()));
        }

        if (props.getType() != null) {
            out.put("type", new AussomString(props.getType()));
        }

        if (props.getUserId() != null) {
            out.put("userId", new AussomString(props.getUserId()));
        }

        if (props.getAppId() != null) {
            out.put("appId", new AussomString(props.getAppId()));
        }

        // Empty headers are left out rather than emitted as an empty map.
        if (!headers.isEmpty()) {
            out.put("headers", RabbitMqUtil.tableToAussom(env, headers));
        }
    }

    /**
     * Returns this message as a map (properties, headers, and body). Delivery
     * information is also populated for messages that came off a queue.
     * @param env The Environment.
     * @param args Function arguments.
     * @return The message as an AussomMap.
     * @throws aussomException On error.
     */
    public AussomType toMap(Environment env, ArrayList<AussomType> args) throws aussomException {
        AussomMap out = new AussomMap();
        // The body is always included, decoded as UTF-8, even when it is empty.
        out.put("body", new AussomString(new String(body, StandardCharsets.UTF_8)));
        putProperties(env, out);
        // Delivery fields appear only for messages that came off a queue; published messages have
        // no envelope.
        if (envelope != null) {
            out.put("exchange", new AussomString(envelope.getExchange()));
            out.put("routingKey", new AussomString(envelope.getRoutingKey()));
            out.put("deliveryTag", new AussomInt(envelope.getDeliveryTag()));
            out.put("redeliver", new AussomBool(envelope.isRedeliver()));
        }

        return out;
    }

    /**
     * Returns the delivery tag. AussomNull for messages that did not come off a queue.
     * @param env The Environment.
     * @param args Function arguments.
     * @return The delivery tag.
     */
    public AussomType getDeliveryTag(Environment env, ArrayList<AussomType> args) {
        // Published messages have no envelope, so this is AussomNull for them.
        return envelope == null ? new AussomNull() : new AussomInt(envelope.getDeliveryTag());
    }

    /**
     * Returns the exchange a message was published to. AussomNull for messages
     * that did not come off a queue.
     * @param env The Environment.
     * @param args Function arguments.
     * @return The exchange name.
     */
    public AussomType getExchange(Environment env, ArrayList<AussomType> args) {
        return envelope == null ? new AussomNull() : new AussomString(envelope.getExchange());
    }

    /**
     * Returns the routing key a message was published with. AussomNull for
     * messages that did not come off a queue.
     * @param env The Environment.
     * @param args Function arguments.
     * @return The routing key.
     */
    public AussomType getRoutingKey(Environment env, ArrayList<AussomType> args) {
        return envelope == null ? new AussomNull() : new AussomString(envelope.getRoutingKey());
    }

    /**
     * Returns whether this message has been redelivered. False for messages
     * that did not come off a queue.
     * @param env The Environment.
     * @param args Function arguments.
     * @return AussomBool.
     */
    public AussomType isRedeliver(Environment env, ArrayList<AussomType> args) {
        // Without an envelope this is false rather than null.
        return new AussomBool(envelope != null && envelope.isRedeliver());
    }

    /**
     * Returns the consumer tag for messages that came off a queue as the result
     * of a consume(). AussomNull for basic.get messages and published messages.
     * @param env The Environment.
     * @param args Function arguments.
     * @return The consumer tag or AussomNull.
     */
    public AussomType getConsumerTag(Environment env, ArrayList<AussomType> args) {
        return strOrNull(consumerTag);
    }

    /**
     * Verifies this message can be acknowledged.
     * @param method The calling method name, used in error messages.
     * @return An AussomException if it can not be acknowledged, null otherwise.
     */
    private AussomType requireIncoming(String method) {
        // Both the envelope and the channel are required. A message built for publishing has
        // neither, so ack, nack and reject return this error instead of calling the channel.
        if (envelope == null || channel == null) {
            // The error is returned as a value rather than thrown, so the script sees an exception
            // object.
            return new AussomException(
                    "RabbitMqMessage." + method + "(): Not an incoming message - nothing to acknowledge."
            );
        }

        return null;
    }

    /**
     * Acknowledges this message.
     * @param env The Environment.
     * @param args Function arguments.
     * @return This RabbitMqMessage instance (for call chaining).
     */
    public AussomType ack(Environment env, ArrayList<AussomType> args) {
        AussomType err = requireIncoming("ack");
        if (err != null) {
            return err;
        }

        try {
            // multiple is false, so only this one delivery tag is acknowledged, not every earlier
            // tag on the channel.
            channel.basicAck(envelope.getDeliveryTag(), false);
            // Marked only after the broker call succeeds. If basicAck throws, the flag stays
            // false.
            acknowledged = true;
        } catch (Exception e) {
            return new AussomException("RabbitMqMessage.ack(): " + e.getMessage());
        }

        return env.getClassInstance();
    }

    /**
     * Negatively acknowledges this message.
     * @param env The Environment.
     * @param args Function arguments.
     * @return This RabbitMqMessage instance (for call chaining).
     */
    public AussomType nack(Environment env, ArrayList<AussomType> args) {
        AussomType err = requireIncoming("nack");
        if (err != null) {
            return err;
        }

        try {
            // When no argument is given, requeue defaults to true and the message goes back to the
            // queue.
            boolean requeue = RabbitMqUtil.optBool(args, 0, true);
            // multiple is false, so only this delivery is negatively acknowledged.
            channel.basicNack(envelope.getDeliveryTag(), false, requeue);
            acknowledged = true;
        } catch (Exception e) {
            return new AussomException("RabbitMqMessage.nack(): " + e.getMessage());
        }

        return env.getClassInstance();
    }

    /**
     * Rejects this message.
     * @param env The Environment.
     * @param args Function arguments.
     * @return This RabbitMqMessage instance (for call chaining).
     */
    public AussomType reject(Environment env, ArrayList<AussomType> args) {
        AussomType err = requireIncoming("reject");
        if (err != null) {
            return err;
        }

        try {
            boolean requeue = RabbitMqUtil.optBool(args, 0, true);
            // basicReject always covers a single delivery tag; requeue follows the same default of
            // true as nack.
            channel.basicReject(envelope.getDeliveryTag(), requeue);
            acknowledged = true;
        } catch (Exception e) {
            return new AussomException("RabbitMqMessage.reject(): " + e.getMessage());
        }

        return env.getClassInstance();
    }

    /**
     * Returns whether this message has been acknowledged, nack/reject, or not.
     * @return Acknowledgement status.
     */
    boolean isAcknowledged() {
        // True after any successful ack, nack or reject.
        return acknowledged;
    }

}

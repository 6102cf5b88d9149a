/*
 * Exposes a JMS Message to Aussom scripts. Each public method gets the held message through
 * require, calls the matching JMS method and turns the result into an Aussom value. wrapMessage
 * creates the script-side object and injects the message with setMessage, and that must happen
 * before any other call, because require throws an aussomException while the field is null.
 * Failures go one of two ways: an uninitialized message and aussomExceptions from ActiveMqUtil are
 * thrown, while JMS errors and bad argument casts come back as returned AussomException values.
 * Setters return the environment's class instance, and getters return null JMS strings and
 * destinations as AussomNull.
 */
package com.jalsalix.aussom;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomBool;
import com.aussom.types.AussomDouble;
import com.aussom.types.AussomException;
import com.aussom.types.AussomInt;
import com.aussom.types.AussomList;
import com.aussom.types.AussomNull;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;

import jakarta.jms.BytesMessage;
import jakarta.jms.Destination;
import jakarta.jms.MapMessage;
import jakarta.jms.Message;
import jakarta.jms.MessageNotReadableException;
import jakarta.jms.ObjectMessage;
import jakarta.jms.StreamMessage;
import jakarta.jms.TextMessage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;

/**
 * A JMS Message as an Aussom external object. Holds the underlying JMS
 * Message and exposes the common JMS header accessors shared by all message
 * types, plus per-concrete-type methods (the setText/getText methods for
 * TextMessage, the read/write methods for BytesMessage, and so on). The
 * type-specific methods return an AussomException for the wrong concrete type.
 */
public class ActiveMqMessage {

    /**
     * Null until setMessage runs. Every public method reaches it only through require, so an unset
     * message is reported the same way everywhere.
     */
    private Message message = null;

    /**
     * Package-private injection point used by wrapMessage right after the script object is built.
     * Calling it again replaces the held message.
     */
    void setMessage(Message message) {
        this.message = message;
    }

    /**
     * Gives ActiveMqProducer the raw JMS message for send and sendTo. It returns null if
     * setMessage was never called.
     */
    Message getMessage() {
        return message;
    }

    /**
     * Guard shared by all public methods: it throws an aussomException rather than returning an
     * AussomException, and names the caller, e.g. "ActiveMqMessage.getText(): Message is not
     * initialized."; otherwise it returns the held message.
     */
    private Message require(String method) throws aussomException {
        if (this.message == null) {
            throw new aussomException("ActiveMqMessage." + method + "(): Message is not initialized.");
        }
        return this.message;
    }

    // ------------------------------------------------------------------------
    // Any message type

    public AussomType getMessageType(Environment env, ArrayList<AussomType> p) throws aussomException {
        // Checks the five JMS body subtypes in a fixed order and returns the first match. A plain
        // Message that implements none of them falls through to "message".
        Message m = require("getMessageType");
        if (m instanceof TextMessage) { return new AussomString("text"); }
        if (m instanceof BytesMessage) { return new AussomString("bytes"); }
        if (m instanceof MapMessage) { return new AussomString("map"); }
        if (m instanceof StreamMessage) { return new AussomString("stream"); }
        if (m instanceof ObjectMessage) { return new AussomString("object"); }
        return new AussomString("message");
    }

    // ------------------------------------------------------------------------
    // TextMessage

    public AussomType getText(Environment env, ArrayList<AussomType> p) throws aussomException {
        // require sits outside the try, so its aussomException reaches the caller directly instead
        // of being turned into a returned error.
        Message m = require("getText");
        if (!(m instanceof TextMessage)) {
            return new AussomException("ActiveMqMessage.getText(): Not a text message.");
        }
        try {
            String text = ((TextMessage) m).getText();
            // A text message whose body was never set yields a null string, which is returned as
            // AussomNull rather than as an empty string.
            return text == null ? new AussomNull() : new AussomString(text);
        } catch (Exception e) {
            return new AussomException("ActiveMqMessage.getText(): " + e.getMessage());
        }
    }

    public AussomType setText(Environment env, ArrayList<AussomType> p) throws aussomException {
        Message m = require("setText");
        if (!(m instanceof TextMessage)) {
            return new AussomException("ActiveMqMessage.setText(): Not a text message.");
        }
        // A non-string first argument fails the AussomString cast; the ClassCastException is
        // caught below and returned as an AussomException, like any JMS error.
        try {
            ((TextMessage) m).setText(((AussomString) p.get(0)).getValueString());
            // Setters return the environment's class instance instead of a result value.
            return env.getClassInstance();
        } catch (Exception e) {
            return new AussomException("ActiveMqMessage.setText(): " + e.getMessage());
        }
    }

    // ------------------------------------------------------------------------
    // BytesMessage

    public AussomType writeBytes(Environment env, ArrayList<AussomType> p) throws aussomException {
        Message m = require("writeBytes");
        if (!(m instanceof BytesMessage)) {
            return new AussomException("ActiveMqMessage.writeBytes(): Not a bytes message.");
        }
        // ActiveMqUtil.getBufferBytes turns the first argument into a byte array. Under JMS each
        // writeBytes call appends to the body.
        try {
            ((BytesMessage) m).writeBytes(ActiveMqUtil.getBufferBytes(p.get(0)));
            return env.getClassInstance();
        } catch (aussomException e) {
            // Rethrown before the general catch, which would otherwise turn it into a returned
            // AussomException. The same pattern repeats in the methods below.
            throw e;
        } catch (Exception e) {
            return new AussomException("ActiveMqMessage.writeBytes(): " + e.getMessage());
        }
    }

    public AussomType readBytes(Environment env, ArrayList<AussomType> p) throws aussomException {
        Message m = require("readBytes");
        if (!(m instanceof BytesMessage)) {
            return new AussomException("ActiveMqMessage.readBytes(): Not a bytes message.");
        }
        try {
            BytesMessage bm = (BytesMessage) m;
            // reset puts the body into read-only mode and rewinds it to the start, so the whole
            // body is returned even after earlier reads or while the message is still being
            // written. getBodyLength fails on a write-only body without this step.
            bm.reset();
            long len = bm.getBodyLength();
            // The array is sized to the full body, e.g. a 5-byte body gives a 5-element array that
            // the single readBytes call fills.
            byte[] data = new byte[(int) len];
            bm.readBytes(data);
            // newBuffer wraps the bytes in an Aussom buffer object. A null result is reported as
            // an unloaded Buffer class instead of being returned.
            AussomObject buff = ActiveMqUtil.newBuffer(env, data);
            return (buff != null) ? buff
                    : new AussomException("ActiveMqMessage.readBytes(): Buffer class is not loaded.");
        } catch (Exception e) {
            return new AussomException("ActiveMqMessage.readBytes(): " + e.getMessage());
        }
    }

    // ------------------------------------------------------------------------
    // MapMessage

    public AussomType setMapValue(Environment env, ArrayList<AussomType> p) throws aussomException {
        Message m = require("setMapValue");
        if (!(m instanceof MapMessage)) {
            return new AussomException("ActiveMqMessage.setMapValue(): Not a map message.");
        }
        try {
            // The name must be an AussomString. The value is converted by
            // ActiveMqUtil.aussomToJava and stored with setObject, so its converted Java type
            // decides how the entry is stored.
            String name = ((AussomString) p.get(0)).getValueString();
            ((MapMessage) m).setObject(name, ActiveMqUtil.aussomToJava(p.get(1)));
            return env.getClassInstance();
        } catch (aussomException e) {
            throw e;
        } catch (Exception e) {
            return new AussomException("ActiveMqMessage.setMapValue(): " + e.getMessage());
        }
    }

    public AussomType getMapValue(Environment env, ArrayList<AussomType> p) throws aussomException {
        Message m = require("getMapValue");
        if (!(m instanceof MapMessage)) {
            return new AussomException("ActiveMqMessage.getMapValue(): Not a map message.");
        }
        try {
            String name = ((AussomString) p.get(0)).getValueString();
            // For a name that was never set, getObject gives null, and that null is passed on to
            // javaToAussom as it is.
            return ActiveMqUtil.javaToAussom(env, ((MapMessage) m).getObject(name));
        } catch (aussomException e) {
            throw e;
        } catch (Exception e) {
            return new AussomException("ActiveMqMessage.getMapValue(): " + e.getMessage());
        }
    }

    public AussomType getMapNames(Environment env, ArrayList<AussomType> p) throws aussomException {
        Message m = require("getMapNames");
        if (!(m instanceof MapMessage)) {
            return new AussomException("ActiveMqMessage.getMapNames(): Not a map message.");
        }
        try {
            // An empty map gives an empty list. String.valueOf turns each name into a string,
            // whatever element type the enumeration yields.
            AussomList out = new AussomList();
            Enumeration<?> names = ((MapMessage) m).getMapNames();
            while (names.hasMoreElements()) {
                out.add(new AussomString(String.valueOf(names.nextElement())));
            }
            return out;
        } catch (Exception e) {
            return new AussomException("ActiveMqMessage.getMapNames(): " + e.getMessage());
        }
    }

    // ------------------------------------------------------------------------
    // StreamMessage - readValue() walks the stream in write order, so the
    // values come back in the order they were written.

    public AussomType writeValue(Environment env, ArrayList<AussomType> p) throws aussomException {
        Message m = require("writeValue");
        if (!(m instanceof StreamMessage)) {
            return new AussomException("ActiveMqMessage.writeValue(): Not a stream message.");
        }
        // Each call appends one value converted by aussomToJava, and the stream keeps the values
        // in call order.
        try {
            ((StreamMessage) m).writeObject(ActiveMqUtil.aussomToJava(p.get(0)));
            return env.getClassInstance();
        } catch (aussomException e) {
            throw e;
        } catch (Exception e) {
            return new AussomException("ActiveMqMessage.writeValue(): " + e.getMessage());
        }
    }

    public AussomType readValue(Environment env, ArrayList<AussomType> p) throws aussomException {
        Message m = require("readValue");
        // The pattern binding sm names the cast message for both the first read and the retry
        // below.
        if (!(m instanceof StreamMessage sm)) {
            return new AussomException("ActiveMqMessage.readValue(): Not a stream message.");
        }
        try {
            // Each call consumes the next value. Once the stream is used up, JMS readObject
            // throws, and that comes back as a returned AussomException.
            return ActiveMqUtil.javaToAussom(env, sm.readObject());
        } catch (MessageNotReadableException e) {
            // Still in write-only mode: switch to read mode and retry.
            try {
                // reset switches the stream to read mode at its first value. For example, after
                // writeValue(1) and writeValue("a"), the first readValue fails, resets and returns
                // 1, and the next call returns "a".
                sm.reset();
                return ActiveMqUtil.javaToAussom(env, sm.readObject());
            } catch (Exception e2) {
                // Any failure during the retry, of any exception type, is returned as an
                // AussomException.
                return new AussomException("ActiveMqMessage.readValue(): " + e2.getMessage());
            }
        } catch (aussomException e) {
            throw e;
        } catch (Exception e) {
            return new AussomException("ActiveMqMessage.readValue(): " + e.getMessage());
        }
    }

    // ------------------------------------------------------------------------
    // ObjectMessage

    public AussomType setObject(Environment env, ArrayList<AussomType> p) throws aussomException {
        Message m = require("setObject");
        if (!(m instanceof ObjectMessage)) {
            return new AussomException("ActiveMqMessage.setObject(): Not an object message.");
        }
        // The converted value is cast to Serializable. A value whose Java form is not Serializable
        // fails that cast and is returned as an AussomException.
        try {
            ((ObjectMessage) m).setObject((Serializable) ActiveMqUtil.aussomToJava(p.get(0)));
            return env.getClassInstance();
        } catch (aussomException e) {
            throw e;
        } catch (Exception e) {
            return new AussomException("ActiveMqMessage.setObject(): " + e.getMessage());
        }
    }

    public AussomType getObject(Environment env, ArrayList<AussomType> p) throws aussomException {
        Message m = require("getObject");
        if (!(m instanceof ObjectMessage)) {
            return new AussomException("ActiveMqMessage.getObject(): Not an object message.");
        }
        try {
            // javaToAussom converts the deserialized body. When no object was set, the null from
            // getObject is passed on as it is.
            return ActiveMqUtil.javaToAussom(env, ((ObjectMessage) m).getObject());
        } catch (aussomException e) {
            throw e;
        } catch (Exception e) {
            return new AussomException("ActiveMqMessage.getObject(): " + e.getMessage());
        }
    }

    // ------------------------------------------------------------------------
    // JMS header accessors

    public AussomType getCorrelationId(Environment env, ArrayList<AussomType> p) throws aussomException {
        try {
            // Header accessors call require inside the try, which is why each of them rethrows
            // aussomException before the general catch.
            String id = this.require("getCorrelationId").getJMSCorrelationID();
            return id == null ? new AussomNull() : new AussomString(id);
        } catch (aussomException e) {
            throw e;
        } catch (Exception e) {
            return new AussomException("ActiveMqMessage.getCorrelationId(): " + e.getMessage());
        }
    }

    public AussomType setCorrelationId(Environment env, ArrayList<AussomType> p) throws aussomException {
        try {
            // The id is taken only from a string argument; any other type fails the cast and comes
            // back as a returned error.
            this.require("setCorrelationId").setJMSCorrelationID(((AussomString) p.get(0)).getValueString());
            return env.getClassInstance();
        } catch (aussomException e) {
            throw e;
        } catch (Exception e) {
            return new AussomException("ActiveMqMessage.setCorrelationId(): " + e.getMessage());
        }
    }

    public AussomType getReplyTo(Environment env, ArrayList<AussomType> p) throws aussomException {
        try {
            // A missing reply-to header gives AussomNull. Otherwise the destination is wrapped in
            // a new ActiveMqDestination object.
            Destination dest = this.require("getReplyTo").getJMSReplyTo();
            return dest == null ? new AussomNull() : ActiveMqDestination.wrap(env, dest);
        } catch (aussomException e) {
            throw e;
        } catch (Exception e) {
            return new AussomException("ActiveMqMessage.getReplyTo(): " + e.getMessage());
        }
    }

    public AussomType setReplyTo(Environment env, ArrayList<AussomType> p) throws aussomException {
        try {
            // The argument is unwrapped before require runs, so a wrong argument type is reported
            // even when the message is not initialized.
            ActiveMqDestination dest = ActiveMqUtil.getExtern(p.get(0), ActiveMqDestination.class, "an ActiveMqDestination");
            this.require("setReplyTo").setJMSReplyTo(dest.getDestination());
            return env.getClassInstance();
        } catch (aussomException e) {
            throw e;
        } catch (Exception e) {
            return new AussomException("ActiveMqMessage.setReplyTo(): " + e.getMessage());
        }
    }

    public AussomType getType(Environment env, ArrayList<AussomType> p) throws aussomException {
        try {
            String type = this.require("getType").getJMSType();
            return type == null ? new AussomNull() : new AussomString(type);
        } catch (aussomException e) {
            throw e;
        } catch (Exception e) {
            return new AussomException("ActiveMqMessage.getType(): " + e.getMessage());
        }
    }

    public AussomType setType(Environment env, ArrayList<AussomType> p) throws aussomException {
        try {
            this.require("setType").setJMSType(((AussomString) p.get(0)).getValueString());
            return env.getClassInstance();
        } catch (aussomException e) {
            throw e;
        } catch (Exception e) {
            return new AussomException("ActiveMqMessage.setType(): " + e.getMessage());
        }
    }

    public AussomType getMessageId(Environment env, ArrayList<AussomType> p) throws aussomException {
        try {
            // JMS assigns the message id on send, so a message not yet sent can return AussomNull
            // here.
            String id = this.require("getMessageId").getJMSMessageID();
            return id == null ? new AussomNull() : new AussomString(id);
        } catch (aussomException e) {
            throw e;
        } catch (Exception e) {
            return new AussomException("ActiveMqMessage.getMessageId(): " + e.getMessage());
        }
    }

    public AussomType getTimestamp(Environment env, ArrayList<AussomType> p) throws aussomException {
        try {
            // The long millisecond JMS timestamp goes straight into an AussomInt.
            return new AussomInt(this.require("getTimestamp").getJMSTimestamp());
        } catch (aussomException e) {
            throw e;
        } catch (Exception e) {
            return new AussomException("ActiveMqMessage.getTimestamp(): " + e.getMessage());
        }
    }

    public AussomType getDestination(Environment env, ArrayList<AussomType> p) throws aussomException {
        try {
            Destination dest = this.require("getDestination").getJMSDestination();
            return dest == null ? new AussomNull() : ActiveMqDestination.wrap(env, dest);
        } catch (aussomException e) {
            throw e;
        } catch (Exception e) {
            return new AussomException("ActiveMqMessage.getDestination(): " + e.getMessage());
        }
    }

    public AussomType getDeliveryMode(Environment env, ArrayList<AussomType> p) throws aussomException {
        try {
            // deliveryModeName maps the JMS int delivery mode to a name. It is the counterpart of
            // the parseDeliveryMode that ActiveMqProducer uses.
            return new AussomString(ActiveMqUtil.deliveryModeName(this.require("getDeliveryMode").getJMSDeliveryMode()));
        } catch (aussomException e) {
            throw e;
        } catch (Exception e) {
            return new AussomException("ActiveMqMessage.getDeliveryMode(): " + e.getMessage());
        }
    }

    public AussomType getPriority(Environment env, ArrayList<AussomType> p) throws aussomException {
        try {
            return new AussomInt(this.require("getPriority").getJMSPriority());
        } catch (aussomException e) {
            throw e;
        } catch (Exception e) {
            return new AussomException("ActiveMqMessage.getPriority(): " + e.getMessage());
        }
    }

    public AussomType getExpiration(Environment env, ArrayList<AussomType> p) throws aussomException {
        try {
            // The raw long JMS expiration is returned unchanged; under JMS, zero means the message
            // never expires.
            return new AussomInt(this.require("getExpiration").getJMSExpiration());
        } catch (aussomException e) {
            throw e;
        } catch (Exception e) {
            return new AussomException("ActiveMqMessage.getExpiration(): " + e.getMessage());
        }
    }

    public AussomType getRedelivered(Environment env, ArrayList<AussomType> p) throws aussomException {
        try {
            return new AussomBool(this.require("getRedelivered").getJMSRedelivered());
        } catch (aussomException e) {
            throw e;
        } catch (Exception e) {
            return new AussomException("ActiveMqMessage.getRedelivered(): " + e.getMessage());
        }
    }

    // ------------------------------------------------------------------------
    // Properties. The value is stored by its natural type so properties can be
    // read back typed.

    public AussomType setProperty(Environment env, ArrayList<AussomType> p) throws aussomException {
        try {
            // require runs before the arguments are read, so an uninitialized message is thrown
            // even when the arguments are also bad.
            Message m = this.require("setProperty");
            String name = ((AussomString) p.get(0)).getValueString();
            AussomType val = p.get(1);
            // The Aussom type picks the JMS setter: setProperty("tries", 3) stores a long 3, and
            // setProperty("rate", 0.5) stores a double. Any other type is refused with a returned
            // error and nothing is set.
            if (val instanceof AussomString) {
                m.setStringProperty(name, ((AussomString) val).getValueString());
            } else if (val instanceof AussomInt) {
                m.setLongProperty(name, ((AussomInt) val).getValue());
            } else if (val instanceof AussomDouble) {
                m.setDoubleProperty(name, ((AussomDouble) val).getValue());
            } else if (val instanceof AussomBool) {
                m.setBooleanProperty(name, ((AussomBool) val).getValue());
            } else {
                return new AussomException("ActiveMqMessage.setProperty(): Property values must be string, int, double, or bool.");
            }
            return env.getClassInstance();
        } catch (aussomException e) {
            throw e;
        } catch (Exception e) {
            return new AussomException("ActiveMqMessage.setProperty(): " + e.getMessage());
        }
    }

    public AussomType getProperty(Environment env, ArrayList<AussomType> p) throws aussomException {
        try {
            String name = ((AussomString) p.get(0)).getValueString();
            // getObjectProperty returns the value in the type it was stored with, so a property
            // set from an int reaches javaToAussom as a Long. For a missing name, JMS gives null.
            return ActiveMqUtil.javaToAussom(env, this.require("getProperty").getObjectProperty(name));
        } catch (aussomException e) {
            throw e;
        } catch (Exception e) {
            return new AussomException("ActiveMqMessage.getProperty(): " + e.getMessage());
        }
    }

    public AussomType getPropertyNames(Environment env, ArrayList<AussomType> p) throws aussomException {
        try {
            AussomList out = new AussomList();
            // Same conversion as getMapNames: an empty enumeration gives an empty list, and each
            // name is turned into a string.
            Enumeration<?> names = this.require("getPropertyNames").getPropertyNames();
            while (names.hasMoreElements()) {
                out.add(new AussomString(String.valueOf(names.nextElement())));
            }
            return out;
        } catch (aussomException e) {
            throw e;
        } catch (Exception e) {
            return new AussomException("ActiveMqMessage.getPropertyNames(): " + e.getMessage());
        }
    }

    public AussomType hasProperty(Environment env, ArrayList<AussomType> p) throws aussomException {
        try {
            String name = ((AussomString) p.get(0)).getValueString();
            // propertyExists checks only the name, so a property of any value type counts.
            return new AussomBool(this.require("hasProperty").propertyExists(name));
        } catch (aussomException e) {
            throw e;
        } catch (Exception e) {
            return new AussomException("ActiveMqMessage.hasProperty(): " + e.getMessage());
        }
    }

    // ------------------------------------------------------------------------
    // Scheduled / delayed delivery. Each is a convenience over setting the
    // corresponding "AMQ_SCHEDULED_*" property.

    public AussomType setScheduledDelay(Environment env, ArrayList<AussomType> p) throws aussomException {
        try {
            // Stored as a long property, e.g. setScheduledDelay(5000) sets AMQ_SCHEDULED_DELAY to
            // 5000L, the same as calling setProperty with that name and an int.
            this.require("setScheduledDelay").setLongProperty("AMQ_SCHEDULED_DELAY", ((AussomInt) p.get(0)).getValue());
            return env.getClassInstance();
        } catch (aussomException e) {
            throw e;
        } catch (Exception e) {
            return new AussomException("ActiveMqMessage.setScheduledDelay(): " + e.getMessage());
        }
    }

    public AussomType setScheduledPeriod(Environment env, ArrayList<AussomType> p) throws aussomException {
        try {
            this.require("setScheduledPeriod").setLongProperty("AMQ_SCHEDULED_PERIOD", ((AussomInt) p.get(0)).getValue());
            return env.getClassInstance();
        } catch (aussomException e) {
            throw e;
        } catch (Exception e) {
            return new AussomException("ActiveMqMessage.setScheduledPeriod(): " + e.getMessage());
        }
    }

    public AussomType setScheduledRepeat(Environment env, ArrayList<AussomType> p) throws aussomException {
        try {
            // Unlike delay and period, repeat is stored as an int property, so the script's long
            // value is narrowed with a cast.
            this.require("setScheduledRepeat").setIntProperty("AMQ_SCHEDULED_REPEAT", (int) ((AussomInt) p.get(0)).getValue());
            return env.getClassInstance();
        } catch (aussomException e) {
            throw e;
        } catch (Exception e) {
            return new AussomException("ActiveMqMessage.setScheduledRepeat(): " + e.getMessage());
        }
    }

    public AussomType setScheduledCron(Environment env, ArrayList<AussomType> p) throws aussomException {
        try {
            // The cron string is stored unchanged; no syntax check is made here.
            this.require("setScheduledCron").setStringProperty("AMQ_SCHEDULED_CRON", ((AussomString) p.get(0)).getValueString());
            return env.getClassInstance();
        } catch (aussomException e) {
            throw e;
        } catch (Exception e) {
            return new AussomException("ActiveMqMessage.setScheduledCron(): " + e.getMessage());
        }
    }

    // ------------------------------------------------------------------------
    // Acknowledgement

    public AussomType ack(Environment env, ArrayList<AussomType> p) throws aussomException {
        try {
            // Under JMS, acknowledge acknowledges all messages the session has consumed, not only
            // this one, and it has no effect in auto-acknowledge sessions.
            this.require("ack").acknowledge();
            return env.getClassInstance();
        } catch (aussomException e) {
            throw e;
        } catch (Exception e) {
            return new AussomException("ActiveMqMessage.ack(): " + e.getMessage());
        }
    }

    // ------------------------------------------------------------------------

    /**
     * Wraps a JMS Message into a new ActiveMqMessage object instance.
     */
    static AussomObject wrapMessage(Environment env, Message message) throws aussomException {
        // ActiveMqUtil.wrap builds a new Aussom object of class "ActiveMqMessage" whose extern
        // object is cast to this class. setMessage then runs before the object is handed out, so
        // require passes on later calls.
        AussomObject obj = ActiveMqUtil.wrap(env, "ActiveMqMessage");
        ((ActiveMqMessage) obj.getExternObject()).setMessage(message);
        return obj;
    }
}

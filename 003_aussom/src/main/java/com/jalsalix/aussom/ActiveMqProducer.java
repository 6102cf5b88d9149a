/*
 * Exposes a JMS MessageProducer to Aussom scripts. setProducer injects the producer, and require
 * checks it on each call, throwing an aussomException while it is null; JMS errors and bad
 * argument casts are returned as AussomException values. The setters change the producer's
 * defaults, which send uses when its optional arguments are absent. close releases the producer
 * and clears the field, and after that every method except close reports it as not initialized.
 */
package com.jalsalix.aussom;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomBool;
import com.aussom.types.AussomException;
import com.aussom.types.AussomInt;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;

import jakarta.jms.Destination;
import jakarta.jms.Message;
import jakarta.jms.MessageProducer;

import java.util.ArrayList;

/**
 * A MessageProducer as an Aussom external object. Sends ActiveMqMessage objects
 * to the destination the producer was created with, or to a destination given
 * at send time.
 */
public class ActiveMqProducer {

    /**
     * Null until setProducer runs and again after close. Every setter and send path goes through
     * require.
     */
    private MessageProducer producer = null;

    void setProducer(MessageProducer producer) {
        this.producer = producer;
    }

    MessageProducer getProducer() {
        return producer;
    }

    /**
     * Throws rather than returns, naming the method, e.g. "ActiveMqProducer.send(): Producer is
     * not initialized."
     */
    private MessageProducer require(String method) throws aussomException {
        if (this.producer == null) {
            throw new aussomException("ActiveMqProducer." + method + "(): Producer is not initialized.");
        }
        return this.producer;
    }

    public AussomType setDeliveryMode(Environment env, ArrayList<AussomType> p) throws aussomException {
        try {
            // The delivery mode arrives as a name, and ActiveMqUtil.parseDeliveryMode turns it
            // into the JMS int constant.
            this.require("setDeliveryMode").setDeliveryMode(
                    ActiveMqUtil.parseDeliveryMode(((AussomString) p.get(0)).getValueString()));
            return env.getClassInstance();
        } catch (aussomException e) {
            throw e;
        } catch (Exception e) {
            return new AussomException("ActiveMqProducer.setDeliveryMode(): " + e.getMessage());
        }
    }

    public AussomType setPriority(Environment env, ArrayList<AussomType> p) throws aussomException {
        try {
            // The script's long value is narrowed to the int priority that JMS takes.
            this.require("setPriority").setPriority((int) ((AussomInt) p.get(0)).getValue());
            return env.getClassInstance();
        } catch (aussomException e) {
            throw e;
        } catch (Exception e) {
            return new AussomException("ActiveMqProducer.setPriority(): " + e.getMessage());
        }
    }

    public AussomType setTimeToLive(Environment env, ArrayList<AussomType> p) throws aussomException {
        try {
            // Time to live is passed as the raw long; under JMS, zero means no expiry.
            this.require("setTimeToLive").setTimeToLive(((AussomInt) p.get(0)).getValue());
            return env.getClassInstance();
        } catch (aussomException e) {
            throw e;
        } catch (Exception e) {
            return new AussomException("ActiveMqProducer.setTimeToLive(): " + e.getMessage());
        }
    }

    public AussomType setDisableMessageId(Environment env, ArrayList<AussomType> p) throws aussomException {
        try {
            this.require("setDisableMessageId").setDisableMessageID(((AussomBool) p.get(0)).getValue());
            return env.getClassInstance();
        } catch (aussomException e) {
            throw e;
        } catch (Exception e) {
            return new AussomException("ActiveMqProducer.setDisableMessageId(): " + e.getMessage());
        }
    }

    public AussomType setDisableMessageTimestamp(Environment env, ArrayList<AussomType> p) throws aussomException {
        try {
            this.require("setDisableMessageTimestamp").setDisableMessageTimestamp(((AussomBool) p.get(0)).getValue());
            return env.getClassInstance();
        } catch (aussomException e) {
            throw e;
        } catch (Exception e) {
            return new AussomException("ActiveMqProducer.setDisableMessageTimestamp(): " + e.getMessage());
        }
    }

    /**
     * send(message) sends using the producer's default delivery settings, while
     * send(message, deliveryMode, priority, timeToLive) overrides them for this
     * one message.
     */
    public AussomType send(Environment env, ArrayList<AussomType> p) throws aussomException {
        try {
            MessageProducer prod = this.require("send");
            // The first argument must wrap an ActiveMqMessage, and the JMS message it holds is
            // sent itself, so JMS send fills that message's headers.
            Message message = ActiveMqUtil.getExtern(p.get(0), ActiveMqMessage.class, "an ActiveMqMessage").getMessage();
            // Plain send happens only when all three optional slots are null according to
            // ActiveMqUtil.isNull. Otherwise each null slot falls back to the producer's current
            // setting, e.g. send(msg, null, 9) uses the producer's delivery mode and time to live
            // with priority 9.
            if (ActiveMqUtil.isNull(p, 1) && ActiveMqUtil.isNull(p, 2) && ActiveMqUtil.isNull(p, 3)) {
                prod.send(message);
            } else {
                int mode = ActiveMqUtil.isNull(p, 1)
                        ? prod.getDeliveryMode()
                        : ActiveMqUtil.parseDeliveryMode(((AussomString) p.get(1)).getValueString());
                int priority = (int) ActiveMqUtil.optInt(p, 2, prod.getPriority());
                long ttl = ActiveMqUtil.optInt(p, 3, prod.getTimeToLive());
                prod.send(message, mode, priority, ttl);
            }
            return env.getClassInstance();
        } catch (aussomException e) {
            throw e;
        } catch (Exception e) {
            return new AussomException("ActiveMqProducer.send(): " + e.getMessage());
        }
    }

    /**
     * sendTo(destination, message) sends to an explicit destination.
     */
    public AussomType sendTo(Environment env, ArrayList<AussomType> p) throws aussomException {
        try {
            Destination dest = ActiveMqUtil.getExtern(p.get(0), ActiveMqDestination.class, "an ActiveMqDestination").getDestination();
            Message message = ActiveMqUtil.getExtern(p.get(1), ActiveMqMessage.class, "an ActiveMqMessage").getMessage();
            // Under JMS, this form is for producers created without a default destination. Any
            // exception the provider throws comes back as a returned AussomException.
            this.require("sendTo").send(dest, message);
            return env.getClassInstance();
        } catch (aussomException e) {
            throw e;
        } catch (Exception e) {
            return new AussomException("ActiveMqProducer.sendTo(): " + e.getMessage());
        }
    }

    /**
     * Not guarded by require and declares no throws, so it can be called repeatedly; a producer
     * that was never set or is already closed returns at once.
     */
    public AussomType close(Environment env, ArrayList<AussomType> p) {
        if (this.producer == null) {
            return env.getClassInstance();
        }
        try {
            this.producer.close();
        } catch (Exception e) {
            return new AussomException("ActiveMqProducer.close(): " + e.getMessage());
        } finally {
            // Cleared in finally, so the field is null even when close fails, and later calls hit
            // require's not-initialized error.
            this.producer = null;
        }
        return env.getClassInstance();
    }
}

/*
 * Exposes one JMS session to Aussom scripts. Each public method takes the environment and the
 * script argument list, gets the session through require, calls the matching Session method and
 * wraps any resulting JMS object in a new Aussom object. Destinations go through
 * ActiveMqDestination.wrap. Producers, consumers, browsers and messages become ActiveMqProducer,
 * ActiveMqConsumer, ActiveMqBrowser and ActiveMqMessage objects, instantiated by class name
 * through ActiveMqUtil.wrap. Errors from require and ActiveMqUtil are thrown as aussomException,
 * while any other exception comes back as a returned AussomException value whose text starts with
 * the method name. close detaches the session, so later factory or transaction calls fail until
 * setSession is called again.
 */
package com.jalsalix.aussom;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomBool;
import com.aussom.types.AussomException;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;

import jakarta.jms.Destination;
import jakarta.jms.Message;
import jakarta.jms.MessageConsumer;
import jakarta.jms.MessageProducer;
import jakarta.jms.Queue;
import jakarta.jms.QueueBrowser;
import jakarta.jms.Session;
import jakarta.jms.Topic;

import java.util.ArrayList;

/**
 * Wraps an ActiveMQ {@link Session} providing the factory methods for
 * destinations, producers, consumers, messages and transaction control.
 */
public class ActiveMqSession {
    /**
     * Null until setSession runs, and null again after close; require guards every use except
     * close, which checks the field directly.
     */
    private Session session = null;

    /**
     * Must be called before any factory or transaction method, since each of them goes through
     * require.
     */
    void setSession(Session session) {
        this.session = session;
    }

    Session getSession() {
        return session;
    }

    /**
     * Returns the session or throws an aussomException naming the caller; for example,
     * require("commit") with no session throws "ActiveMqSession.commit(): Session is not
     * initialized." Because this is an aussomException, the catch blocks below rethrow it instead
     * of turning it into a returned value.
     */
    private Session require(String method) throws aussomException {
        if (session == null) {
            throw new aussomException("ActiveMqSession." + method + "(): Session is not initialized.");
        }
        return session;
    }

    public AussomType createQueue(Environment env, ArrayList<AussomType> args) throws aussomException {
        // The name is read before the try, so a missing or non-string first argument is not
        // handled by the catch blocks below.
        String name = ((AussomString)args.get(0)).getValueString();
        try {
            return ActiveMqDestination.wrap(env, require("createQueue").createQueue(name));
        }
        catch (aussomException e) { throw e; }
        catch (Exception e) { return new AussomException("ActiveMqSession.createQueue(): " + e.getMessage()); }
    }

    public AussomType createTopic(Environment env, ArrayList<AussomType> args) throws aussomException {
        String name = ((AussomString)args.get(0)).getValueString();
        try {
            return ActiveMqDestination.wrap(env, require("createTopic").createTopic(name));
        }
        catch (aussomException e) { throw e; }
        catch (Exception e) { return new AussomException("ActiveMqSession.createTopic(): " + e.getMessage()); }
    }

    public AussomType createTemporaryQueue(Environment env, ArrayList<AussomType> args) throws aussomException {
        try {
            return ActiveMqDestination.wrap(env, require("createTemporaryQueue").createTemporaryQueue());
        }
        catch (aussomException e) { throw e; }
        catch (Exception e) { return new AussomException("ActiveMqSession.createTemporaryQueue(): " + e.getMessage()); }
    }

    public AussomType createTemporaryTopic(Environment env, ArrayList<AussomType> args) throws aussomException {
        try {
            return ActiveMqDestination.wrap(env, require("createTemporaryTopic").createTemporaryTopic());
        }
        catch (aussomException e) { throw e; }
        catch (Exception e) { return new AussomException("ActiveMqSession.createTemporaryTopic(): " + e.getMessage()); }
    }

    public AussomType createProducer(Environment env, ArrayList<AussomType> args) throws aussomException {
        try {
            Destination dest = null;
            // A missing or null first argument leaves dest null, which under JMS gives a producer
            // with no default destination, so each send must then name one.
            if (!ActiveMqUtil.isNull(args, 0)) {
                dest = ActiveMqUtil.getExtern(args.get(0), ActiveMqDestination.class, "an ActiveMqDestination").getDestination();
            }
            MessageProducer producer = require("createProducer").createProducer(dest);
            // Instantiates the Aussom ActiveMqProducer class by name and hands the JMS producer to
            // its extern object; wrap throws aussomException if the class cannot be instantiated.
            AussomObject obj = ActiveMqUtil.wrap(env, "ActiveMqProducer");
            ((ActiveMqProducer)obj.getExternObject()).setProducer(producer);
            return obj;
        }
        catch (aussomException e) { throw e; }
        catch (Exception e) { return new AussomException("ActiveMqSession.createProducer(): " + e.getMessage()); }
    }

    public AussomType createConsumer(Environment env, ArrayList<AussomType> args) throws aussomException {
        try {
            Destination dest = ActiveMqUtil.getExtern(args.get(0), ActiveMqDestination.class, "an ActiveMqDestination").getDestination();
            // Index 1 is an optional message selector that defaults to null, meaning no filter,
            // and index 2 is the noLocal flag that defaults to false; getExtern throws if index 0
            // is not an ActiveMqDestination.
            String selector = ActiveMqUtil.optString(args, 1, null);
            boolean noLocal = ActiveMqUtil.optBool(args, 2, false);
            MessageConsumer consumer = require("createConsumer").createConsumer(dest, selector, noLocal);
            AussomObject obj = ActiveMqUtil.wrap(env, "ActiveMqConsumer");
            ((ActiveMqConsumer)obj.getExternObject()).setConsumer(consumer);
            return obj;
        }
        catch (aussomException e) { throw e; }
        catch (Exception e) { return new AussomException("ActiveMqSession.createConsumer(): " + e.getMessage()); }
    }

    public AussomType createDurableSubscriber(Environment env, ArrayList<AussomType> args) throws aussomException {
        try {
            Destination dest = ActiveMqUtil.getExtern(args.get(0), ActiveMqDestination.class, "an ActiveMqDestination").getDestination();
            // A queue destination is rejected by returning an AussomException value rather than
            // throwing, the same way JMS failures are reported.
            if (!(dest instanceof Topic)) {
                return new AussomException("ActiveMqSession.createDurableSubscriber(): Destination must be a topic.");
            }
            // The subscription name is required at index 1, so the selector and noLocal arguments
            // sit at indexes 2 and 3 instead of 1 and 2 as in createConsumer.
            String subName = ((AussomString)args.get(1)).getValueString();
            String selector = ActiveMqUtil.optString(args, 2, null);
            boolean noLocal = ActiveMqUtil.optBool(args, 3, false);
            MessageConsumer consumer = require("createDurableSubscriber").createDurableSubscriber((Topic)dest, subName, selector, noLocal);
            AussomObject obj = ActiveMqUtil.wrap(env, "ActiveMqConsumer");
            ((ActiveMqConsumer)obj.getExternObject()).setConsumer(consumer);
            return obj;
        }
        catch (aussomException e) { throw e; }
        catch (Exception e) { return new AussomException("ActiveMqSession.createDurableSubscriber(): " + e.getMessage()); }
    }

    public AussomType unsubscribe(Environment env, ArrayList<AussomType> args) throws aussomException {
        String subName = ((AussomString)args.get(0)).getValueString();
        try {
            require("unsubscribe").unsubscribe(subName);
        }
        catch (aussomException e) { throw e; }
        catch (Exception e) { return new AussomException("ActiveMqSession.unsubscribe(): " + e.getMessage()); }
        // On success it returns the environment's class instance, as commit, rollback and recover
        // also do.
        return env.getClassInstance();
    }

    public AussomType createBrowser(Environment env, ArrayList<AussomType> args) throws aussomException {
        try {
            Destination dest = ActiveMqUtil.getExtern(args.get(0), ActiveMqDestination.class, "an ActiveMqDestination").getDestination();
            // Browsing is offered only for queues; a topic destination yields a returned
            // AussomException.
            if (!(dest instanceof Queue)) {
                return new AussomException("ActiveMqSession.createBrowser(): Destination must be a queue.");
            }
            String selector = ActiveMqUtil.optString(args, 1, null);
            QueueBrowser browser = require("createBrowser").createBrowser((Queue)dest, selector);
            AussomObject obj = ActiveMqUtil.wrap(env, "ActiveMqBrowser");
            ((ActiveMqBrowser)obj.getExternObject()).setBrowser(browser);
            return obj;
        }
        catch (aussomException e) { throw e; }
        catch (Exception e) { return new AussomException("ActiveMqSession.createBrowser(): " + e.getMessage()); }
    }

    /**
     * Shared by every message factory below: instantiates ActiveMqMessage and gives the JMS
     * message to its extern object.
     */
    private AussomType wrapNewMessage(Environment env, Message message) throws aussomException {
        AussomObject obj = ActiveMqUtil.wrap(env, "ActiveMqMessage");
        ((ActiveMqMessage)obj.getExternObject()).setMessage(message);
        return obj;
    }

    public AussomType createTextMessage(Environment env, ArrayList<AussomType> args) throws aussomException {
        try {
            // A missing or null first argument selects the no-text overload, so the body starts
            // unset; otherwise the given string becomes the body.
            String text = ActiveMqUtil.optString(args, 0, null);
            return wrapNewMessage(env, text == null ? require("createTextMessage").createTextMessage() : require("createTextMessage").createTextMessage(text));
        }
        catch (aussomException e) { throw e; }
        catch (Exception e) { return new AussomException("ActiveMqSession.createTextMessage(): " + e.getMessage()); }
    }

    public AussomType createBytesMessage(Environment env, ArrayList<AussomType> args) throws aussomException {
        try {
            return wrapNewMessage(env, require("createBytesMessage").createBytesMessage());
        }
        catch (aussomException e) { throw e; }
        catch (Exception e) { return new AussomException("ActiveMqSession.createBytesMessage(): " + e.getMessage()); }
    }

    public AussomType createMapMessage(Environment env, ArrayList<AussomType> args) throws aussomException {
        try {
            return wrapNewMessage(env, require("createMapMessage").createMapMessage());
        }
        catch (aussomException e) { throw e; }
        catch (Exception e) { return new AussomException("ActiveMqSession.createMapMessage(): " + e.getMessage()); }
    }

    public AussomType createStreamMessage(Environment env, ArrayList<AussomType> args) throws aussomException {
        try {
            return wrapNewMessage(env, require("createStreamMessage").createStreamMessage());
        }
        catch (aussomException e) { throw e; }
        catch (Exception e) { return new AussomException("ActiveMqSession.createStreamMessage(): " + e.getMessage()); }
    }

    public AussomType createObjectMessage(Environment env, ArrayList<AussomType> args) throws aussomException {
        try {
            return wrapNewMessage(env, require("createObjectMessage").createObjectMessage());
        }
        catch (aussomException e) { throw e; }
        catch (Exception e) { return new AussomException("ActiveMqSession.createObjectMessage(): " + e.getMessage()); }
    }

    /**
     * Under JMS this message has headers and properties but no body.
     */
    public AussomType createMessage(Environment env, ArrayList<AussomType> args) throws aussomException {
        try {
            return wrapNewMessage(env, require("createMessage").createMessage());
        }
        catch (aussomException e) { throw e; }
        catch (Exception e) { return new AussomException("ActiveMqSession.createMessage(): " + e.getMessage()); }
    }

    /**
     * Passes straight to the JMS session; JMS rejects commit and rollback on a non-transacted
     * session, and that error comes back here as a returned AussomException.
     */
    public AussomType commit(Environment env, ArrayList<AussomType> args) throws aussomException {
        try {
            require("commit").commit();
        }
        catch (aussomException e) { throw e; }
        catch (Exception e) { return new AussomException("ActiveMqSession.commit(): " + e.getMessage()); }
        return env.getClassInstance();
    }

    public AussomType rollback(Environment env, ArrayList<AussomType> args) throws aussomException {
        try {
            require("rollback").rollback();
        }
        catch (aussomException e) { throw e; }
        catch (Exception e) { return new AussomException("ActiveMqSession.rollback(): " + e.getMessage()); }
        return env.getClassInstance();
    }

    public AussomType recover(Environment env, ArrayList<AussomType> args) throws aussomException {
        try {
            // Under JMS, recover restarts delivery from the oldest unacknowledged message, and a
            // transacted session rejects it; that error comes back as a returned AussomException.
            require("recover").recover();
        }
        catch (aussomException e) { throw e; }
        catch (Exception e) { return new AussomException("ActiveMqSession.recover(): " + e.getMessage()); }
        return env.getClassInstance();
    }

    public AussomType getTransacted(Environment env, ArrayList<AussomType> args) throws aussomException {
        try {
            // Reports as an AussomBool whether the session was opened in transacted mode.
            return new AussomBool(require("getTransacted").getTransacted());
        }
        catch (aussomException e) { throw e; }
        catch (Exception e) { return new AussomException("ActiveMqSession.getTransacted(): " + e.getMessage()); }
    }

    public AussomType getAckMode(Environment env, ArrayList<AussomType> args) throws aussomException {
        try {
            // ackModeName turns the numeric JMS constant into a name; for example,
            // Session.CLIENT_ACKNOWLEDGE becomes "client", and any unmapped value becomes
            // "unknown".
            return new AussomString(ActiveMqUtil.ackModeName(require("getAckMode").getAcknowledgeMode()));
        }
        catch (aussomException e) { throw e; }
        catch (Exception e) { return new AussomException("ActiveMqSession.getAckMode(): " + e.getMessage()); }
    }

    /**
     * Declares no exception and bypasses require: with no session it just returns the class
     * instance, so repeated close calls do nothing further.
     */
    public AussomType close(Environment env, ArrayList<AussomType> args) {
        if (session == null) return env.getClassInstance();
        try {
            session.close();
        }
        catch (Exception e) {
            return new AussomException("ActiveMqSession.close(): " + e.getMessage());
        }
        finally {
            // Runs even when close fails, so the wrapper is detached either way and later calls
            // report an uninitialized session.
            session = null;
        }
        return env.getClassInstance();
    }
}

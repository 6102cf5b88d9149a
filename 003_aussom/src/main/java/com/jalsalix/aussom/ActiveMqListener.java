/*
 * Runs a JMS consumer against an ActiveMQ broker and hands each received message to an Aussom
 * callback or a Java Consumer. Setters from Aussom or Java fill the config fields, and the Aussom
 * setters return the class instance so calls can be chained. start() validates that config, builds
 * the connection, session and consumer, and then blocks in a receive loop until running turns
 * false. Each message goes through dispatch() and then afterDispatch(), which commits, rolls back,
 * acknowledges or recovers according to the ack mode. stop(), pause() and resume() are meant to be
 * called from another thread and act through the volatile runtime fields.
 */
package com.jalsalix.aussom;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.stdlib.console;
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

import jakarta.jms.Connection;
import jakarta.jms.JMSException;
import jakarta.jms.Message;
import jakarta.jms.MessageConsumer;
import jakarta.jms.Session;

import java.util.ArrayList;
import java.util.function.Consumer;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.ActiveMQSession;

public class ActiveMqListener implements ClientListenerInt {
    // config
    private String name = "activemq-listener";
    private String brokerUrl = null;
    private String user = null;
    private String password = null;
    private String queueName = null;
    private String topicName = null;
    private String selector = null;
    /**
     * Parsed by ActiveMqUtil.parseAckMode; start() also uses it to decide whether the session is
     * transacted.
     */
    private int ackMode = Session.AUTO_ACKNOWLEDGE;
    private String durableClientId = null;
    private String durableSubName = null;
    /**
     * A negative value leaves the factory's prefetch policy untouched; zero or more is cast to int
     * and applied to every prefetch limit.
     */
    private long prefetch = -1;
    /**
     * Upper bound on each receive() wait, so a cleared running flag is noticed within about one
     * interval even without a close.
     */
    private long pollTimeoutMs = 1000;
    /**
     * Null means the redelivery choice is derived from ackMode in afterDispatch(); a set value
     * overrides that choice.
     */
    private Boolean redeliverOnError = null;
    private AussomCallback onMessage = null;
    private AussomCallback onError = null;
    /**
     * When set, this takes precedence over onMessage, and validateConfig() accepts it in place of
     * an Aussom callback.
     */
    public Consumer<Message> javaOnMessage = null;

    // runtime
    private volatile boolean running = false;
    /**
     * These three fields are only assigned after setup fully succeeds, and they are cleared by
     * closeQuietly(); other threads read them in stop(), pause() and resume().
     */
    private volatile Connection connection = null;
    private volatile Session session = null;
    private volatile MessageConsumer consumer = null;

    /* Aussom-space functions */

    public AussomType newListener(Environment env, ArrayList<AussomType> args) throws aussomException {
        // Only the name is stored here, and this returns null rather than the instance, unlike the
        // setters below.
        name = ((AussomString)args.get(0)).getValueString();
        return new AussomNull();
    }

    public AussomType setBrokerUrl(Environment env, ArrayList<AussomType> args) throws aussomException {
        brokerUrl = ((AussomString)args.get(0)).getValueString();
        return env.getClassInstance();
    }

    public AussomType setUser(Environment env, ArrayList<AussomType> args) throws aussomException {
        user = ((AussomString)args.get(0)).getValueString();
        // The password is an optional second argument, read with null as its fallback.
        password = ActiveMqUtil.optString(args, 1, null);
        return env.getClassInstance();
    }

    public AussomType setQueue(Environment env, ArrayList<AussomType> args) throws aussomException {
        queueName = ((AussomString)args.get(0)).getValueString();
        return env.getClassInstance();
    }

    public AussomType setTopic(Environment env, ArrayList<AussomType> args) throws aussomException {
        topicName = ((AussomString)args.get(0)).getValueString();
        return env.getClassInstance();
    }

    public AussomType setSelector(Environment env, ArrayList<AussomType> args) throws aussomException {
        selector = ((AussomString)args.get(0)).getValueString();
        return env.getClassInstance();
    }

    public AussomType setAckMode(Environment env, ArrayList<AussomType> args) throws aussomException {
        ackMode = ActiveMqUtil.parseAckMode(((AussomString)args.get(0)).getValueString());
        return env.getClassInstance();
    }

    public AussomType setDurableSubscription(Environment env, ArrayList<AussomType> args) throws aussomException {
        durableClientId = ((AussomString)args.get(0)).getValueString();
        durableSubName = ((AussomString)args.get(1)).getValueString();
        return env.getClassInstance();
    }

    public AussomType setPrefetch(Environment env, ArrayList<AussomType> args) throws aussomException {
        prefetch = ((AussomInt)args.get(0)).getValue();
        return env.getClassInstance();
    }

    public AussomType setPollTimeoutMs(Environment env, ArrayList<AussomType> args) throws aussomException {
        pollTimeoutMs = ((AussomInt)args.get(0)).getValue();
        return env.getClassInstance();
    }

    public AussomType setRedeliverOnError(Environment env, ArrayList<AussomType> args) throws aussomException {
        redeliverOnError = ((AussomBool)args.get(0)).getValue();
        return env.getClassInstance();
    }

    public AussomType setOnMessage(Environment env, ArrayList<AussomType> args) throws aussomException {
        // Checking the runtime type before the cast turns a wrong argument into an Aussom error
        // instead of a ClassCastException.
        if (!args.isEmpty() && args.get(0).getType() == cType.cCallback) {
            onMessage = (AussomCallback)args.get(0);
            return env.getClassInstance();
        } else {
            throw new aussomException("ActiveMqListener.setOnMessage(): Argument must be a callback.");
        }
    }

    public AussomType setOnError(Environment env, ArrayList<AussomType> args) throws aussomException {
        if (!args.isEmpty() && args.get(0).getType() == cType.cCallback) {
            onError = (AussomCallback)args.get(0);
            return env.getClassInstance();
        } else {
            throw new aussomException("ActiveMqListener.setOnError(): Argument must be a callback.");
        }
    }

    public AussomType getListenerName(Environment env, ArrayList<AussomType> args) {
        return new AussomString(name);
    }

    public AussomType getIsRunning(Environment env, ArrayList<AussomType> args) {
        return new AussomBool(running);
    }

    public AussomType startListener(Environment env, ArrayList<AussomType> args) {
        try {
            // start() blocks for the whole run, so this returns only after the loop ends; failures
            // come back as an AussomException value rather than being thrown.
            this.start();
        } catch (Exception e) {
            return new AussomException("ActiveMqListener.startListener(): " + e.getMessage());
        }
        return env.getClassInstance();
    }

    public AussomType stopListener(Environment env, ArrayList<AussomType> args) {
        try {
            this.stop();
        } catch (Exception e) {
            return new AussomException("ActiveMqListener.stopListener(): " + e.getMessage());
        }
        return env.getClassInstance();
    }

    public AussomType pauseListener(Environment env, ArrayList<AussomType> args) {
        try {
            this.pause();
        } catch (Exception e) {
            return new AussomException("ActiveMqListener.pauseListener(): " + e.getMessage());
        }
        return env.getClassInstance();
    }

    public AussomType resumeListener(Environment env, ArrayList<AussomType> args) {
        try {
            this.resume();
        } catch (Exception e) {
            return new AussomException("ActiveMqListener.resumeListener(): " + e.getMessage());
        }
        return env.getClassInstance();
    }

    /* Java-facing configuration. */

    public void configName(String name) { this.name = name; }
    public void configBrokerUrl(String url) { this.brokerUrl = url; }
    public void configQueue(String queue) { this.queueName = queue; }
    public void configTopic(String topic) { this.topicName = topic; }
    public void configAckMode(String mode) throws aussomException { this.ackMode = ActiveMqUtil.parseAckMode(mode); }
    public void configPollTimeoutMs(long ms) { this.pollTimeoutMs = ms; }
    public void configRedeliverOnError(boolean on) { this.redeliverOnError = on; }

    /* ClientListenerInt implementation. */

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void start() throws Exception {
        // Fails before any connection exists, so a bad config leaves nothing to clean up.
        validateConfig();

        ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory(brokerUrl);
        if (user != null && !user.isEmpty()) {
            factory.setUserName(user);
            // A missing password becomes an empty string, but only when a non-empty user is set;
            // otherwise no credentials are applied.
            factory.setPassword(password == null ? "" : password);
        }
        if (durableClientId != null) {
            // The client ID is applied whenever one was given, even without a durable subscription
            // name.
            factory.setClientID(durableClientId);
        }
        if (prefetch >= 0) {
            factory.getPrefetchPolicy().setAll((int)prefetch);
        }

        // Set before connecting, so a stop() from another thread during setup ends this run instead
        // of being lost.
        running = true;
        Connection conn = null;
        Session sess;
        MessageConsumer cons;
        try {
            conn = factory.createConnection();
            conn.start();
            // The session is transacted only for SESSION_TRANSACTED, and that is what makes
            // commit() and rollback() in afterDispatch() valid.
            sess = conn.createSession(ackMode == Session.SESSION_TRANSACTED, ackMode);

            if (queueName != null) {
                // A null selector means no message filtering.
                cons = sess.createConsumer(sess.createQueue(queueName), selector);
            } else {
                if (durableSubName != null) {
                    // The final false is noLocal, so messages published on this same connection
                    // are still delivered.
                    cons = sess.createDurableSubscriber(sess.createTopic(topicName), durableSubName, selector, false);
                } else {
                    cons = sess.createConsumer(sess.createTopic(topicName), selector);
                }
            }

            // Publish the live state so stop() can close from another thread.
            connection = conn;
            session = sess;
            consumer = cons;
        } catch (Exception e) {
            // Don't leak an open connection if setup fails after it was created.
            running = false;
            try {
                // If createConnection() itself threw, conn is still null, and the failed close()
                // is swallowed by the empty catch, so the original exception is rethrown.
                conn.close();
            } catch (Exception ignored) {
            }
            throw e;
        }

        try {
            while (running) {
                Message m;
                try {
                    // This returns null when the timeout passes with no message, and the loop then
                    // rechecks running; with a timeout of 0 it waits until a message arrives or
                    // stop() closes the session.
                    m = cons.receive(pollTimeoutMs);
                } catch (JMSException e) {
                    // stop() closed the session out from under us - exit quietly.
                    if (!running) {
                        // The finally block still runs here, so closeQuietly() and the reset of
                        // running happen on this path too.
                        return;
                    }
                    // A receive failure that stop() did not cause ends the run; the finally block
                    // closes everything before the exception reaches the caller.
                    throw e;
                }
                if (m != null) {
                    dispatch(m);
                }
            }
        } finally {
            // This runs after every way out of the loop, so the connection never outlives start().
            closeQuietly();
            running = false;
        }
    }

    @Override
    public void stop() {
        // Clearing the flag first lets the receive loop tell a close caused by stop() apart from a
        // real broker error.
        running = false;
        // Closing the session/connection unblocks a receive() that is waiting
        // for a message; the loop in start() sees this and returns.
        closeQuietly();
    }

    public boolean isRunning() {
        return running;
    }

    public void pause() throws Exception {
        // The connection field is copied into a local so a concurrent closeQuietly() cannot null
        // it between the check and the call; before start() publishes it or after stop() clears
        // it, this does nothing.
        Connection c = connection;
        if (c != null) {
            // A stopped connection delivers no messages, so receive() keeps timing out and the
            // loop idles until resume().
            c.stop();
        }
    }

    public void resume() throws Exception {
        Connection c = connection;
        if (c != null) {
            c.start();
        }
    }

    /* Configuration validation. */

    private void validateConfig() throws aussomException {
        if (brokerUrl == null || brokerUrl.isEmpty()) {
            throw new aussomException("ActiveMqListener[" + name + "]: No broker URL set. Call setBrokerUrl() first.");
        }
        // Exactly one destination must be set; together with the next check, this keeps start()'s
        // queue-or-topic branch unambiguous.
        if (queueName == null && topicName == null) {
            throw new aussomException("ActiveMqListener[" + name + "]: No destination set. Call setQueue() or setTopic().");
        }
        if (queueName != null && topicName != null) {
            throw new aussomException("ActiveMqListener[" + name + "]: Both a queue and a topic are set. Pick one.");
        }
        if (durableSubName != null && topicName == null) {
            throw new aussomException("ActiveMqListener[" + name + "]: Durable subscriptions require a topic.");
        }
        if (onMessage == null && javaOnMessage == null) {
            throw new aussomException("ActiveMqListener[" + name + "]: No message handler set. Call setOnMessage().");
        }
    }

    /* Dispatch + acknowledgement. */

    private void dispatch(Message m) {
        boolean ok = true;
        String errText = null;
        try {
            if (javaOnMessage != null) {
                javaOnMessage.accept(m);
            } else {
                // Call the handler in a clone of the callback's environment.
                AussomCallback cb = onMessage;
                // Each message gets a fresh clone bound to the callback's current object, so
                // handler runs do not share one environment.
                Environment env = cb.getEnv().clone(cb.getEnv().getCurObj());
                AussomObject wrapped = ActiveMqMessage.wrapMessage(env, m);
                AussomList cargs = new AussomList();
                cargs.add(wrapped);
                AussomType ret = cb.call(env, cargs);
                // Aussom handlers report failure by returning an exception value rather than
                // throwing, so the return value is checked here in addition to the catch below.
                if (ret != null && ret.isEx()) {
                    ok = false;
                    errText = ((AussomException)ret).getText();
                    console.get().log("ActiveMqListener[" + name + "]: handler error: " +
                            ((AussomException)ret).stackTraceToString());
                }
            }
        } catch (Exception e) {
            ok = false;
            // A Java exception thrown by either handler also marks the message as failed; its
            // message may be null.
            errText = e.getMessage();
            console.get().log("ActiveMqListener[" + name + "]: handler error: " + errText);
        }

        afterDispatch(m, ok, errText);
    }

    private void afterDispatch(Message m, boolean ok, String errText) {
        // For example, with ackMode CLIENT_ACKNOWLEDGE and redeliverOnError unset, redeliver is
        // true and a failed handler triggers recover(); with AUTO_ACKNOWLEDGE it is false and the
        // message is simply dropped.
        boolean redeliver = redeliverOnError != null ? redeliverOnError :
                (ackMode != Session.AUTO_ACKNOWLEDGE && ackMode != Session.DUPS_OK_ACKNOWLEDGE);
        try {
            if (ackMode == Session.SESSION_TRANSACTED) {
                if (!ok && redeliver) {
                    // Reads the shared session field; any exception from here on is only logged,
                    // so the receive loop carries on.
                    session.rollback();
                } else {
                    session.commit();
                }
            } else if (ackMode == Session.CLIENT_ACKNOWLEDGE ||
                       ackMode == ActiveMQSession.INDIVIDUAL_ACKNOWLEDGE) {
                if (!ok && redeliver) {
                    // recover() restarts delivery from the oldest unacknowledged message, so the
                    // failed one is delivered again.
                    session.recover();
                } else {
                    // A successful message, and a failed one when redelivery is off, are both
                    // acknowledged so they are not delivered again.
                    m.acknowledge();
                }
            }
            // AUTO_ACKNOWLEDGE / DUPS_OK_ACKNOWLEDGE: the session acks automatically
            // when the consumer hands the message back from receive().
        } catch (Exception e) {
            console.get().log("ActiveMqListener[" + name + "]: acknowledge error: " + e.getMessage());
        }

        // The error callback runs after the ack decision, whatever that was, and gets the error
        // text or an empty string.
        if (!ok && onError != null) {
            try {
                AussomCallback cb = onError;
                Environment env = cb.getEnv().clone(cb.getEnv().getCurObj());
                AussomList cargs = new AussomList();
                cargs.add(new AussomString(errText == null ? "" : errText));
                // The callback's return value is ignored; only a thrown exception is logged.
                cb.call(env, cargs);
            } catch (Exception e) {
                console.get().log("ActiveMqListener[" + name + "]: onError handler error: " + e.getMessage());
            }
        }
    }

    private void closeQuietly() {
        // The fields are swapped out before closing, so a later call, such as start()'s finally
        // after stop(), finds nothing left to close.
        MessageConsumer cons = consumer;
        Session sess = session;
        Connection conn = connection;
        consumer = null;
        session = null;
        connection = null;
        if (cons != null) {
            // Each close has its own catch, so a failure closing the consumer or session does not
            // stop the connection from being closed.
            try { cons.close(); } catch (Exception ignored) {}
        }
        if (sess != null) {
            try { sess.close(); } catch (Exception ignored) {}
        }
        if (conn != null) {
            try { conn.close(); } catch (Exception ignored) {}
        }
    }
}

/*
 * Runs the activemq module end to end from Java: it registers the module's classes on one static
 * engine and starts an embedded broker with a TCP connector. A connection and session send a text,
 * a map and a bytes message to a queue, browse them, then receive them in the order they were
 * sent. Topic delivery is then shown with a subscriber created before the send. Finally the
 * example hosts a listener: it configures it through the engine, runs it on its own thread with
 * Host.start, sends it one message per word and stops it before closing the connection and
 * stopping the broker.
 */
package com.jalsalix.examples;

import com.aussom.Engine;
import com.aussom.Environment;
import com.aussom.ast.astClass;
import com.aussom.stdlib.ABuffer;
import com.aussom.types.AussomCallback;
import com.aussom.types.AussomInt;
import com.aussom.types.AussomList;
import com.aussom.types.AussomNull;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;
import com.jalsalix.aussom.ActiveMqListener;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Plays the interpreter and the listener-hosting server for the activemq module: an embedded
 * broker on a loopback port (ACTIVEMQ_PORT, default 61616), a queue, a topic and a listener.
 * Usage: ActiveMqExample [words...].
 */
public class ActiveMqExample {
    /**
     * The field is static so the static helpers and the listener callback all use this one engine
     * and its registered classes.
     */
    static Engine eng = new Engine();

    public static void main(String[] args) throws Exception {
        // Command-line words are joined with spaces, or a fixed phrase is used when there are
        // none. Each space-separated part later becomes one map entry and one listener message.
        String words = args.length > 0 ? String.join(" ", args) : "hello from aussom";
        // Each short name maps to the class ActiveMq plus that name; Class.forName throws if a
        // class is missing. Only Broker, Connection and Listener get a constructor method named
        // new plus the name, because the other objects here come from calls such as createSession.
        for (String cls : new String[] {"Broker", "Connection", "Session", "Producer", "Consumer", "Browser",
                "Listener", "Destination", "Message"})
            eng.addClass(new astClass("ActiveMq" + cls, "activemq", false,
                    Class.forName("com.jalsalix.aussom.ActiveMq" + cls), cls.equals("Broker") || cls.equals("Connection")
                            || cls.equals("Listener") ? "new" + cls : null));

        AussomObject broker = eng.instantiateObject("ActiveMqBroker");
        call(broker, "newBroker", s("example"));
        // The connector binds to loopback only, and ACTIVEMQ_PORT chooses the port.
        call(broker, "addConnector", s("tcp://127.0.0.1:" + System.getenv().getOrDefault("ACTIVEMQ_PORT", "61616")));
        call(broker, "start");
        AussomList urls = (AussomList) call(broker, "getConnectorUrls");
        // The client connects to the first URL the broker reports, not to the string given to
        // addConnector.
        String url = urls.getValue().get(0).toString();
        System.out.println("broker started: " + url + " (" + call(broker, "getVmUrl") + ")");

        AussomObject conn = eng.instantiateObject("ActiveMqConnection");
        call(conn, "newConnection", s(url));
        call(conn, "connect");
        // The connection is started before any consumer is created.
        call(conn, "start");
        AussomObject session = (AussomObject) call(conn, "createSession");

        AussomObject queue = (AussomObject) call(session, "createQueue", s("example.queue"));
        AussomObject producer = (AussomObject) call(session, "createProducer", queue);
        call(producer, "send", call(session, "createTextMessage", s(words)));
        AussomObject map = (AussomObject) call(session, "createMapMessage");
        String[] parts = words.split(" ");
        // Map keys are numbered from zero: for example, "hello from aussom" gives word0=hello,
        // word1=from and word2=aussom.
        for (int i = 0; i < parts.length; i++)
            call(map, "setMapValue", s("word" + i), s(parts[i]));
        call(producer, "send", map);
        AussomObject bytes = (AussomObject) call(session, "createBytesMessage");
        // Buffer is not registered above, so instantiateObject finds it among the engine's own
        // classes.
        AussomObject buffer = eng.instantiateObject("Buffer");
        ((ABuffer) buffer.getExternObject()).setBuffer(words.getBytes(StandardCharsets.UTF_8));
        call(bytes, "writeBytes", buffer);
        call(producer, "send", bytes);

        AussomObject browser = (AussomObject) call(session, "createBrowser", queue);
        // Browsing reads the queued messages without taking them off the queue, so the consumer
        // below still receives all three.
        while (call(browser, "hasMore").toString().equals("true"))
            System.out.println("browsed:  " + call((AussomObject) call(browser, "next"), "getMessageType") + " message");
        call(browser, "close");

        AussomObject consumer = (AussomObject) call(session, "createConsumer", queue);
        // Messages are received in send order (text, then map, then bytes), and each receive waits
        // up to 2000 ms.
        System.out.println("received text:  " + call((AussomObject) call(consumer, "receive", new AussomInt(2000)), "getText"));
        AussomObject gotMap = (AussomObject) call(consumer, "receive", new AussomInt(2000));
        for (AussomType name : ((AussomList) call(gotMap, "getMapNames")).getValue())
            System.out.println("received map:   " + name + " = " + call(gotMap, "getMapValue", name));
        AussomObject gotBytes = (AussomObject) call(consumer, "receive", new AussomInt(2000));
        byte[] body = ((ABuffer) ((AussomObject) call(gotBytes, "readBytes")).getExternObject()).getBuffer();
        System.out.println("received bytes: " + new String(body, StandardCharsets.UTF_8));

        AussomObject topic = (AussomObject) call(session, "createTopic", s("example.topic"));
        // The subscriber is created before the topic send because a topic delivers only to
        // consumers that exist when the message is published.
        AussomObject subscriber = (AussomObject) call(session, "createConsumer", topic);
        call((AussomObject) call(session, "createProducer", topic), "send", call(session, "createTextMessage", s(words)));
        System.out.println("topic:          " + call((AussomObject) call(subscriber, "receive", new AussomInt(2000)), "getText"));

        // The hosting server's part: configure the listener, run start() on its own thread.
        AussomObject lobj = eng.instantiateObject("ActiveMqListener");
        // The listener is fully configured through the engine before it is started on its thread.
        call(lobj, "newListener", s("example-listener"));
        call(lobj, "setBrokerUrl", s(url));
        call(lobj, "setQueue", s("example.listened"));
        call(lobj, "setAckMode", s("client"));
        call(lobj, "setPollTimeoutMs", new AussomInt(200));
        // The latch counts down once per word, so await returns when every word has been heard or
        // after 10 seconds.
        CountDownLatch heard = new CountDownLatch(parts.length);
        call(lobj, "setOnMessage", new AussomCallback(new Environment(eng), (env, cargs) -> {
            AussomObject msg = (AussomObject) cargs.getValue().get(0);
            System.out.println("listener got:   " + eng.call(msg, "getText"));
            heard.countDown();
            return new AussomNull();
        }));
        ActiveMqListener listener = (ActiveMqListener) lobj.getExternObject();
        // The thread returned here is joined after stop() below.
        Thread t = Host.start(listener);
        AussomObject lq = (AussomObject) call(session, "createQueue", s("example.listened"));
        AussomObject lp = (AussomObject) call(session, "createProducer", lq);
        for (String w : parts)
            call(lp, "send", call(session, "createTextMessage", s(w)));
        // The result of await is ignored, so the example stops the listener even if some words
        // were not heard in time.
        heard.await(10, TimeUnit.SECONDS);
        listener.stop();
        t.join(5000);
        // Reads the running state only after the thread has been joined or the join has timed out.
        System.out.println("listener running: " + call(lobj, "getIsRunning"));

        // The connection is closed before the broker is stopped.
        call(conn, "close");
        call(broker, "stop");
        System.out.println("broker started: " + call(broker, "isStarted"));
    }

    static AussomString s(String v) {
        return new AussomString(v);
    }

    /**
     * Every engine call in the example goes through this helper.
     */
    static AussomType call(AussomObject obj, String method, AussomType... args) {
        return Host.call(eng, obj, method, args);
    }
}

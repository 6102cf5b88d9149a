/*
 * Connects to a RabbitMQ broker through the rabbitmq module's script classes, declares a direct
 * exchange with one bound queue, publishes the words with publisher confirms, then reads them back
 * three ways: a single get, a consumer's receive, and a listener started on its own thread. Every
 * call outside the listener callback goes through Host.call, so any error value stops the run with
 * an exception. The callback hands message bodies to the main thread through a blocking queue,
 * which is how the main thread waits for deliveries and checks pause and resume.
 */
package com.jalsalix.examples;

import com.aussom.Engine;
import com.aussom.Environment;
import com.aussom.ast.astClass;
import com.aussom.types.AussomBool;
import com.aussom.types.AussomCallback;
import com.aussom.types.AussomInt;
import com.aussom.types.AussomMap;
import com.aussom.types.AussomNull;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;
import com.jalsalix.aussom.RabbitMqListener;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Plays the interpreter and the listener-hosting server for the rabbitmq module against the server
 * at RABBITMQ_HOST:RABBITMQ_PORT (default localhost:5672). Usage: RabbitMqExample [words...].
 */
public class RabbitMqExample {
    static Engine eng = new Engine();

    public static void main(String[] args) throws Exception {
        // Fewer than three arguments fall back to the four default words; get and the consumer
        // each take one message, so at least one word is left for the listener.
        String[] words = args.length >= 3 ? args : new String[] {"alpha", "beta", "gamma", "delta"};
        String host = System.getenv().getOrDefault("RABBITMQ_HOST", "localhost");
        long port = Long.parseLong(System.getenv().getOrDefault("RABBITMQ_PORT", "5672"));
        // Each class is loaded by name as com.jalsalix.aussom.RabbitMq plus the suffix; Channel
        // and Consumer get no constructor name because they come from openChannel and consume,
        // while the others use new plus the suffix, such as newConnection.
        for (String cls : new String[] {"Connection", "Channel", "Consumer", "Listener", "Message"})
            eng.addClass(new astClass("RabbitMq" + cls, "rabbitmq", false, Class.forName("com.jalsalix.aussom.RabbitMq" + cls),
                    cls.equals("Channel") || cls.equals("Consumer") ? null : "new" + cls));

        AussomObject conn = eng.instantiateObject("RabbitMqConnection");
        call(conn, "newConnection");
        call(conn, "setHost", s(host));
        call(conn, "setPort", new AussomInt(port));
        call(conn, "connect");
        System.out.println("connected to " + host + ":" + port + ", server " + ((AussomMap) call(conn, "getServerProperties")).getValue().get("version"));
        AussomObject ch = (AussomObject) call(conn, "openChannel");
        call(ch, "exchangeDeclare", s("aussom.example"), s("direct"));
        call(ch, "queueDeclare", s("aussom.example.words"));
        // Purging right after declaring empties any messages already in the queue, so the get
        // below sees the word published with index 0.
        call(ch, "queuePurge", s("aussom.example.words"));
        call(ch, "queueBind", s("aussom.example.words"), s("aussom.example"), s("words"));

        // Confirm mode is switched on before the publishes so that waitForConfirms, given 5000 as
        // its timeout, has those publishes to confirm.
        call(ch, "confirmSelect");
        for (int i = 0; i < words.length; i++) {
            AussomObject msg = eng.instantiateObject("RabbitMqMessage");
            call(msg, "newMessage");
            call(msg, "setBody", s(words[i]));
            call(msg, "setHeader", s("index"), new AussomInt(i));
            call(msg, "setHeader", s("word"), s(words[i]));
            call(ch, "publish", s("aussom.example"), s("words"), msg);
        }
        System.out.println("published " + words.length + ", confirmed: " + call(ch, "waitForConfirms", new AussomInt(5000)));

        // The false flag is paired with the explicit ack right after printing, so the message is
        // acknowledged by hand.
        AussomObject got = (AussomObject) call(ch, "get", s("aussom.example.words"), bool(false));
        System.out.println("basic get:      " + call(got, "getBody") + " headers " + call(got, "getHeaders"));
        call(got, "ack");

        AussomObject consumer = (AussomObject) call(ch, "consume", s("aussom.example.words"), bool(false));
        // receive is given a 5000 timeout for one delivery; the consumer is cancelled after that
        // one, so the remaining words stay queued for the listener.
        AussomObject consumed = (AussomObject) call(consumer, "receive", new AussomInt(5000));
        System.out.println("consumer:       " + call(consumed, "getBody") + " headers " + call(consumed, "getHeaders"));
        call(consumed, "ack");
        call(consumer, "cancel");

        // The hosting server's part: configure the listener, run start() on its own thread.
        AussomObject lobj = eng.instantiateObject("RabbitMqListener");
        call(lobj, "newListener", s("example-listener"));
        call(lobj, "setHost", s(host));
        call(lobj, "setPort", new AussomInt(port));
        call(lobj, "setQueue", s("aussom.example.words"));
        call(lobj, "setAckMode", s("manual"));
        call(lobj, "setPollTimeoutMs", new AussomInt(200));
        LinkedBlockingQueue<String> heard = new LinkedBlockingQueue<>();
        // The callback runs on the listener's thread, so it only prints and adds the body to the
        // thread-safe queue; its first argument is the message object.
        call(lobj, "setOnMessage", new AussomCallback(new Environment(eng), (env, a) -> {
            AussomObject msg = (AussomObject) a.getValue().get(0);
            String body = eng.call(msg, "getBody").toString();
            System.out.println("listener:       " + body + " headers " + eng.call(msg, "getHeaders"));
            heard.add(body);
            return new AussomNull();
        }));
        // The Java listener behind the script object is taken out so the example can call start,
        // pause, resume and stop directly, as the hosting server would.
        RabbitMqListener listener = (RabbitMqListener) lobj.getExternObject();
        Thread hostThread = Host.start(listener);
        // get and the consumer have taken two words already, so this waits for the other
        // words.length - 2, each for up to five seconds; with the four defaults that is gamma and
        // delta. A missed delivery returns null and the loop just moves on.
        for (int i = 2; i < words.length; i++)
            heard.poll(5, TimeUnit.SECONDS);

        listener.pause();
        // A plain string is published here instead of a RabbitMqMessage object. The poll during
        // the pause prints null if nothing arrives within one second; the poll after resume waits
        // up to five seconds for this message.
        call(ch, "publish", s("aussom.example"), s("words"), s("sent while paused"));
        System.out.println("paused, heard:  " + heard.poll(1, TimeUnit.SECONDS));
        listener.resume();
        System.out.println("resumed, heard: " + heard.poll(5, TimeUnit.SECONDS));
        listener.stop();
        // The join is bounded, so a listener whose start does not return within five seconds after
        // stop cannot hang the example.
        hostThread.join(5000);
        System.out.println("listener running: " + call(lobj, "getIsRunning"));
        call(ch, "close");
        call(conn, "close");
    }

    static AussomString s(String v) {
        return new AussomString(v);
    }

    static AussomBool bool(boolean v) {
        return new AussomBool(v);
    }

    /**
     * Routes through Host.call with the shared static engine, turning any error value into an
     * IllegalStateException.
     */
    static AussomType call(AussomObject obj, String method, AussomType... args) {
        return Host.call(eng, obj, method, args);
    }
}

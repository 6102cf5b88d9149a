package com.jalsalix.aussom;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aussom.Engine;
import com.aussom.Environment;
import com.aussom.ast.astClass;
import com.aussom.ast.aussomException;
import com.aussom.stdlib.ABuffer;
import com.aussom.types.AussomBool;
import com.aussom.types.AussomCallback;
import com.aussom.types.AussomDouble;
import com.aussom.types.AussomException;
import com.aussom.types.AussomInt;
import com.aussom.types.AussomList;
import com.aussom.types.AussomMap;
import com.aussom.types.AussomNull;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;

import jakarta.jms.DeliveryMode;
import jakarta.jms.Session;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Calls the activemq module as a script does, against an embedded broker it starts itself. */
class ActiveMqModuleTest {
    static Engine eng = new Engine();
    static AussomObject broker;
    static AussomObject conn;
    static AussomObject session;

    @BeforeAll
    static void startBroker() throws Exception {
        for (String cls : new String[] {"Broker", "Connection", "Session", "Producer", "Consumer", "Browser",
                "Listener", "Destination", "Message"})
            eng.addClass(new astClass("ActiveMq" + cls, "activemq", false, Class.forName("com.jalsalix.aussom.ActiveMq" + cls), null));
        broker = eng.instantiateObject("ActiveMqBroker");
        call(broker, "newBroker", s("test"));
        call(broker, "start");
        conn = connect(((AussomString) call(broker, "getVmUrl")).getValueString());
        session = (AussomObject) call(conn, "createSession");
    }

    @AfterAll
    static void stopBroker() {
        call(conn, "close");
        call(broker, "stop");
    }

    static AussomObject connect(String url) throws Exception {
        AussomObject c = eng.instantiateObject("ActiveMqConnection");
        call(c, "newConnection", s(url));
        AussomList trusted = new AussomList();
        trusted.add(s("java.util"));
        call(c, "setTrustedPackages", trusted);
        call(c, "connect");
        call(c, "start");
        return c;
    }

    static AussomString s(String v) {
        return new AussomString(v);
    }

    static AussomType call(AussomObject obj, String method, AussomType... args) {
        AussomType r = eng.call(obj, method, args);
        assertFalse(r.isEx(), () -> method + ": " + r);
        return r;
    }

    static AussomObject obj(AussomObject on, String method, AussomType... args) {
        return (AussomObject) call(on, method, args);
    }

    static String str(AussomType v) {
        return ((AussomString) v).getValueString();
    }

    static AussomObject buffer(byte[] bytes) throws Exception {
        AussomObject b = eng.instantiateObject("Buffer");
        ((ABuffer) b.getExternObject()).setBuffer(bytes);
        return b;
    }

    /** Sends the message to a fresh queue and receives it back. */
    static AussomObject roundTrip(String queueName, AussomObject msg) {
        AussomObject q = obj(session, "createQueue", s(queueName));
        call(obj(session, "createProducer", q), "send", msg);
        return obj(obj(session, "createConsumer", q), "receive", new AussomInt(5000));
    }

    @Test
    void brokerStartsStopsAndReportsItsUrls() throws Exception {
        AussomObject b = eng.instantiateObject("ActiveMqBroker");
        call(b, "newBroker", s("urls"));
        call(b, "addConnector", s("tcp://127.0.0.1:0"));
        call(b, "start");
        assertTrue(((AussomBool) call(b, "isStarted")).getValue());
        assertEquals("vm://urls?create=false", str(call(b, "getVmUrl")));
        String tcp = str(((AussomList) call(b, "getConnectorUrls")).getValue().get(0));
        assertTrue(tcp.matches("tcp://.+:[1-9][0-9]*"), tcp);
        AussomObject overTcp = connect(tcp);
        assertTrue(((AussomBool) call(overTcp, "isConnected")).getValue());
        call(overTcp, "close");

        // A connection the broker refuses at start (its client id is taken) is closed again.
        AussomObject twin = eng.instantiateObject("ActiveMqConnection");
        call(twin, "newConnection", s(tcp));
        call(twin, "setClientId", s("twin"));
        call(twin, "connect");
        AussomObject clash = eng.instantiateObject("ActiveMqConnection");
        call(clash, "newConnection", s(tcp));
        call(clash, "setClientId", s("twin"));
        assertTrue(eng.call(clash, "connect").toString().contains("Failed to connect"));
        // The broker itself drops a refused connection only after 2 s; closed, it goes at once.
        List<?> onBroker = ((ActiveMqBroker) b.getExternObject()).getBrokerService().getTransportConnectors().get(0).getConnections();
        for (int i = 0; i < 20 && onBroker.size() > 1; i++)
            Thread.sleep(50);
        assertEquals(1, onBroker.size());
        call(twin, "close");

        AussomObject same = eng.instantiateObject("ActiveMqBroker");
        call(same, "newBroker", s("urls"));
        call(same, "start");
        assertTrue(((AussomBool) call(same, "isAdopted")).getValue());
        assertTrue(eng.call(b, "setPersistent", new AussomBool(true)).isEx());

        call(b, "stop");
        assertFalse(((AussomBool) call(b, "isStarted")).getValue());
        assertTrue(((AussomList) call(b, "getConnectorUrls")).getValue().isEmpty());
    }

    @Test
    void eachMessageKindComesBackFromTheBroker() throws Exception {
        assertEquals("hi", str(call(roundTrip("kind.text", obj(session, "createTextMessage", s("hi"))), "getText")));

        AussomObject map = obj(session, "createMapMessage");
        call(map, "setMapValue", s("n"), new AussomInt(7));
        call(map, "setMapValue", s("d"), new AussomDouble(1.5));
        call(map, "setMapValue", s("b"), new AussomBool(true));
        AussomObject gotMap = roundTrip("kind.map", map);
        assertEquals("map", str(call(gotMap, "getMessageType")));
        assertEquals(7L, ((AussomInt) call(gotMap, "getMapValue", s("n"))).getValue());
        assertEquals(1.5, ((AussomDouble) call(gotMap, "getMapValue", s("d"))).getValue());
        assertEquals(3, ((AussomList) call(gotMap, "getMapNames")).getValue().size());

        AussomObject bytes = obj(session, "createBytesMessage");
        call(bytes, "writeBytes", buffer(new byte[] {1, 2, 3}));
        AussomObject gotBytes = roundTrip("kind.bytes", bytes);
        assertArrayEquals(new byte[] {1, 2, 3}, ((ABuffer) obj(gotBytes, "readBytes").getExternObject()).getBuffer());

        AussomObject stream = obj(session, "createStreamMessage");
        call(stream, "writeValue", s("first"));
        call(stream, "writeValue", new AussomInt(2));
        AussomObject gotStream = roundTrip("kind.stream", stream);
        assertEquals("first", str(call(gotStream, "readValue")));
        assertEquals(2L, ((AussomInt) call(gotStream, "readValue")).getValue());

        AussomObject object = obj(session, "createObjectMessage");
        AussomMap payload = new AussomMap();
        AussomList items = new AussomList();
        items.add(s("x"));
        payload.put("items", items);
        call(object, "setObject", payload);
        assertEquals("{items=[x]}", call(roundTrip("kind.object", object), "getObject").toString());

        assertEquals("message", str(call(roundTrip("kind.plain", obj(session, "createMessage")), "getMessageType")));
    }

    @Test
    void browsingLeavesTheMessagesOnTheQueue() {
        AussomObject q = obj(session, "createQueue", s("browse"));
        AussomObject p = obj(session, "createProducer", q);
        call(p, "send", call(session, "createTextMessage", s("a")));
        call(p, "send", call(session, "createTextMessage", s("b")));
        AussomObject browser = obj(session, "createBrowser", q);
        assertEquals("browse", str(call(browser, "getQueueName")));
        List<String> seen = new ArrayList<>();
        while (((AussomBool) call(browser, "hasMore")).getValue())
            seen.add(str(call(obj(browser, "next"), "getText")));
        assertEquals(List.of("a", "b"), seen);
        call(browser, "close");
        AussomObject c = obj(session, "createConsumer", q);
        assertEquals("a", str(call(obj(c, "receive", new AussomInt(5000)), "getText")));
        assertEquals("b", str(call(obj(c, "receive", new AussomInt(5000)), "getText")));
    }

    @Test
    void topicReachesEverySubscriberFromThenOn() {
        AussomObject t = obj(session, "createTopic", s("news"));
        assertTrue(((AussomBool) call(t, "isTopic")).getValue());
        AussomObject p = obj(session, "createProducer", t);
        call(p, "send", call(session, "createTextMessage", s("before")));
        AussomObject s1 = obj(session, "createConsumer", t);
        AussomObject s2 = obj(session, "createConsumer", t, s("kind = 'x'"));
        AussomObject m = obj(session, "createTextMessage", s("after"));
        call(m, "setProperty", s("kind"), s("x"));
        call(p, "send", m);
        assertEquals("after", str(call(obj(s1, "receive", new AussomInt(5000)), "getText")));
        assertEquals("after", str(call(obj(s2, "receive", new AussomInt(5000)), "getText")));
        assertEquals("kind = 'x'", str(call(s2, "getSelector")));
        assertInstanceOf(AussomNull.class, call(s1, "receiveNoWait"));
    }

    @Test
    void listenerCallsBackAcknowledgesAndRedeliversAFailure() throws Exception {
        AussomObject l = eng.instantiateObject("ActiveMqListener");
        call(l, "newListener", s("L"));
        call(l, "setBrokerUrl", call(broker, "getVmUrl"));
        call(l, "setQueue", s("listened"));
        call(l, "setAckMode", s("client"));
        call(l, "setPollTimeoutMs", new AussomInt(100));
        List<String> got = new ArrayList<>();
        List<String> errors = new ArrayList<>();
        CountDownLatch done = new CountDownLatch(3);
        call(l, "setOnMessage", new AussomCallback(new Environment(eng), (env, a) -> {
            AussomObject msg = (AussomObject) a.getValue().get(0);
            boolean redelivered = ((AussomBool) eng.call(msg, "getRedelivered")).getValue();
            String text = str(eng.call(msg, "getText"));
            got.add(text + (redelivered ? "(again)" : ""));
            done.countDown();
            return text.equals("bad") && !redelivered ? new AussomException("refused") : new AussomNull();
        }));
        call(l, "setOnError", new AussomCallback(new Environment(eng), (env, a) -> {
            errors.add(str(a.getValue().get(0)));
            return new AussomNull();
        }));
        ActiveMqListener listener = (ActiveMqListener) l.getExternObject();
        Thread host = new Thread(() -> {
            try {
                listener.start();
            } catch (Exception e) {
                errors.add(e.toString());
            }
        });
        host.start();
        AussomObject q = obj(session, "createQueue", s("listened"));
        AussomObject p = obj(session, "createProducer", q);
        call(p, "send", call(session, "createTextMessage", s("good")));
        call(p, "send", call(session, "createTextMessage", s("bad")));
        assertTrue(done.await(10, TimeUnit.SECONDS), got::toString);
        assertTrue(((AussomBool) call(l, "getIsRunning")).getValue());
        // The last acknowledgement follows the callback's return.
        for (int i = 0; i < 50 && ((AussomBool) call(obj(session, "createBrowser", q), "hasMore")).getValue(); i++)
            Thread.sleep(100);
        listener.stop();
        host.join(5000);
        assertFalse(host.isAlive());
        assertEquals(List.of("good", "bad", "bad(again)"), got);
        assertEquals(List.of("refused"), errors);
        assertFalse(((AussomBool) call(obj(session, "createBrowser", q), "hasMore")).getValue());
    }

    @Test
    void propertiesAndHeadersTravelWithTheMessage() {
        AussomObject m = obj(session, "createTextMessage", s("h"));
        call(m, "setProperty", s("s"), s("v"));
        call(m, "setProperty", s("i"), new AussomInt(3));
        call(m, "setProperty", s("d"), new AussomDouble(0.5));
        call(m, "setProperty", s("b"), new AussomBool(true));
        call(m, "setCorrelationId", s("corr-1"));
        call(m, "setType", s("note"));
        AussomObject reply = obj(session, "createQueue", s("replies"));
        call(m, "setReplyTo", reply);
        assertTrue(eng.call(m, "setProperty", s("x"), new AussomList()).isEx());

        AussomObject q = obj(session, "createQueue", s("headers"));
        call(obj(session, "createProducer", q), "send", m, s("non_persistent"), new AussomInt(7));
        AussomObject got = obj(obj(session, "createConsumer", q), "receive", new AussomInt(5000));
        assertEquals("v", str(call(got, "getProperty", s("s"))));
        assertEquals(3L, ((AussomInt) call(got, "getProperty", s("i"))).getValue());
        assertEquals(0.5, ((AussomDouble) call(got, "getProperty", s("d"))).getValue());
        assertTrue(((AussomBool) call(got, "getProperty", s("b"))).getValue());
        assertTrue(((AussomBool) call(got, "hasProperty", s("i"))).getValue());
        assertEquals(4, ((AussomList) call(got, "getPropertyNames")).getValue().size());
        assertEquals("corr-1", str(call(got, "getCorrelationId")));
        assertEquals("note", str(call(got, "getType")));
        assertEquals("replies", str(call(obj(got, "getReplyTo"), "getName")));
        assertEquals("headers", str(call(obj(got, "getDestination"), "getName")));
        assertEquals("non_persistent", str(call(got, "getDeliveryMode")));
        assertEquals(7L, ((AussomInt) call(got, "getPriority")).getValue());
        assertTrue(str(call(got, "getMessageId")).startsWith("ID:"));
        assertTrue(((AussomInt) call(got, "getTimestamp")).getValue() > 0);
    }

    @Test
    void modeNamesConvertBothWays() throws Exception {
        for (String mode : new String[] {"auto", "client", "dups_ok", "individual", "transacted"})
            assertEquals(mode, ActiveMqUtil.ackModeName(ActiveMqUtil.parseAckMode(mode)));
        assertEquals(Session.CLIENT_ACKNOWLEDGE, ActiveMqUtil.parseAckMode("CLIENT"));
        assertEquals("unknown", ActiveMqUtil.ackModeName(99));
        assertThrows(aussomException.class, () -> ActiveMqUtil.parseAckMode("sometimes"));
        for (String mode : new String[] {"persistent", "non_persistent"})
            assertEquals(mode, ActiveMqUtil.deliveryModeName(ActiveMqUtil.parseDeliveryMode(mode)));
        assertEquals(DeliveryMode.PERSISTENT, ActiveMqUtil.parseDeliveryMode("Persistent"));
        assertThrows(aussomException.class, () -> ActiveMqUtil.parseDeliveryMode("forever"));

        AussomObject s2 = obj(conn, "createSession", new AussomBool(false), s("client"));
        assertEquals("client", str(call(s2, "getAckMode")));
        assertEquals("transacted", str(call(obj(conn, "createSession", new AussomBool(true)), "getAckMode")));
        call(s2, "close");
    }

    @Test
    void valuesConvertBetweenAussomAndJava() throws Exception {
        Environment env = new Environment(eng);
        AussomList list = new AussomList();
        list.add(new AussomInt(1));
        list.add(new AussomNull());
        list.add(buffer(new byte[] {9}));
        AussomMap map = new AussomMap();
        map.put("list", list);
        map.put("flag", new AussomBool(false));
        @SuppressWarnings("unchecked")
        Map<String, Object> java = (Map<String, Object>) ActiveMqUtil.aussomToJava(map);
        List<?> jl = (List<?>) java.get("list");
        assertEquals(1L, jl.get(0));
        assertEquals(null, jl.get(1));
        assertArrayEquals(new byte[] {9}, (byte[]) jl.get(2));
        assertEquals(false, java.get("flag"));

        AussomMap back = (AussomMap) ActiveMqUtil.javaToAussom(env, java);
        AussomList bl = (AussomList) back.getValue().get("list");
        assertArrayEquals(new byte[] {9}, ((ABuffer) ((AussomObject) bl.getValue().get(2)).getExternObject()).getBuffer());
        assertEquals(2L, ((AussomInt) ActiveMqUtil.javaToAussom(env, (byte) 2)).getValue());
        assertEquals("c", str(ActiveMqUtil.javaToAussom(env, 'c')));

        assertThrows(aussomException.class, () -> ActiveMqUtil.aussomToJava(conn));
        assertThrows(aussomException.class, () -> ActiveMqUtil.javaToAussom(env, new Object()));
        Engine noBuffer = new Engine();
        noBuffer.getClasses().remove("Buffer");
        assertThrows(aussomException.class, () -> ActiveMqUtil.javaToAussom(new Environment(noBuffer), new byte[] {1}));
    }

    @Test
    void badArgumentsTimeoutsAndUseAfterClose() throws Exception {
        AussomType bad = eng.call(conn, "createSession", new AussomBool(false), s("sometimes"));
        assertTrue(bad.isEx() && bad.toString().contains("Unknown acknowledge mode 'sometimes'"), bad::toString);
        AussomType wrongType = eng.call(session, "createProducer", s("not a destination"));
        assertTrue(wrongType.toString().contains("Expected an ActiveMqDestination object argument."), wrongType::toString);
        assertTrue(eng.call(session, "createQueue", new AussomInt(1)).isEx());

        AussomObject c = obj(session, "createConsumer", obj(session, "createQueue", s("empty")));
        long t0 = System.nanoTime();
        assertInstanceOf(AussomNull.class, call(c, "receive", new AussomInt(200)));
        assertTrue(System.nanoTime() - t0 >= 150_000_000L);
        call(c, "close");
        assertTrue(eng.call(c, "receive", new AussomInt(10)).toString().contains("Consumer is not initialized"));

        AussomObject other = connect(((AussomString) call(broker, "getVmUrl")).getValueString());
        call(other, "close");
        assertFalse(((AussomBool) call(other, "isConnected")).getValue());
        assertTrue(eng.call(other, "createSession").toString().contains("Not connected"));
        assertTrue(eng.call(eng.instantiateObject("ActiveMqMessage"), "getText").toString().contains("Message is not initialized"));
    }
}

/*
 * Builds one Aussom engine and registers every script module this project offers under its include
 * name. Each module is a list of astClass entries, and the entries differ only in their class
 * names and constructor methods. The jtransforms, activemq and rabbitmq lists are generated from
 * name parts: one Java class name is built per combination and loaded by reflection. A class that
 * cannot be found therefore stops setupEngine with an IllegalStateException, instead of failing
 * later when a script first uses the class.
 */
package com.jalsalix.aussom;

import com.aussom.Engine;
import com.aussom.ast.astClass;
import com.jalsalix.aussom.stdlib.Aji;
import com.jalsalix.aussom.stdlib.AussomJavaObject;
import com.jalsalix.aussom.stdlib.FxObj;
import com.jalsalix.aussom.stdlib.Fxgl;
import com.jalsalix.aussom.stdlib.FxglGameApp;
import com.jalsalix.aussom.stdlib.FxglGameScene;

import java.util.ArrayList;
import java.util.List;

/**
 * Sets up an Aussom engine with the project's modules, each under its include name. Here each
 * Aussom class is tied to the Java class behind it and its constructor method, and the static
 * classes are marked.
 */
public class AussomLang {
    /**
     * Returns a new engine on each call, so engines made by separate calls share no registered
     * modules.
     */
    public Engine setupEngine() {
        Engine eng = new Engine();
        eng.addModule("fx", List.of(new astClass("FxObj", "fx", false, FxObj.class, null, "obj")));
        eng.addModule("fxgl", List.of(
                new astClass("fxgl", "fxgl", true, Fxgl.class, null),
                new astClass("GameApp", "fxgl", false, FxglGameApp.class, null)));
        // GameScene is registered under its own include name, apart from fxgl, although
        // Fxgl.getGameScene makes one by class name.
        eng.addModule("fxgl.GameScene", List.of(new astClass("GameScene", "fxgl.GameScene", false, FxglGameScene.class, null)));
        // JavaObject sits in the same module as aji because Aji.newObj and AussomJavaObject.wrap
        // both create it by the class name "JavaObject".
        eng.addModule("aji", List.of(
                new astClass("aji", "aji", true, Aji.class, null),
                new astClass("JavaObject", "aji", false, AussomJavaObject.class, null)));

        List<astClass> jt = new ArrayList<>();
        // There are 2 precisions × 4 transforms × 3 dimensions, giving 24 transform classes, plus
        // one LargeArray class per precision. For example, "Double", "FFT" and "1D" give the
        // script class DoubleFFT_1D, backed by com.jalsalix.aussom.AussomDoubleFFT_1D, with
        // constructor method init.
        for (String p : new String[] {"Double", "Float"}) {
            for (String k : new String[] {"FFT", "DCT", "DST", "DHT"})
                for (String d : new String[] {"1D", "2D", "3D"})
                    jt.add(extern("jtransforms", p + k + "_" + d, "Aussom" + p + k + "_" + d, "init"));
            jt.add(extern("jtransforms", p + "LargeArray", "Aussom" + p + "LargeArray", "init"));
        }
        jt.add(new astClass("CommonUtils", "jtransforms", true, AussomCommonUtils.class, null));
        jt.add(new astClass("IOUtils", "jtransforms", true, AussomIOUtils.class, null));
        jt.add(new astClass("JTransforms", "jtransforms", true, AussomJtransforms.class, null));
        eng.addModule("jtransforms", jt);

        List<astClass> amq = new ArrayList<>();
        // Nine ActiveMq classes are registered under the same script and Java name. Only Broker,
        // Connection and Listener get a constructor method, for example newBroker; the others are
        // given null.
        for (String c : new String[] {"Broker", "Connection", "Session", "Producer", "Consumer", "Browser",
                "Listener", "Destination", "Message"})
            amq.add(extern("activemq", "ActiveMq" + c, "ActiveMq" + c,
                    List.of("Broker", "Connection", "Listener").contains(c) ? "new" + c : null));
        eng.addModule("activemq", amq);

        List<astClass> rmq = new ArrayList<>();
        // Five RabbitMq classes are registered. Connection, Listener and Message get the
        // constructor methods newConnection, newListener and newMessage, and Channel and Consumer
        // get null.
        for (String c : new String[] {"Connection", "Channel", "Consumer", "Listener", "Message"})
            rmq.add(extern("rabbitmq", "RabbitMq" + c, "RabbitMq" + c,
                    List.of("Connection", "Listener", "Message").contains(c) ? "new" + c : null));
        eng.addModule("rabbitmq", rmq);

        eng.addModule("sysmon", List.of(new astClass("Sysmon", "sysmon", false, Sysmon.class, "newSysmon")));
        eng.addModule("webcam", List.of(
                new astClass("WebcamCapture", "webcam", true, WebcamCapture.class, null),
                new astClass("Webcam", "webcam", false, Webcam.class, null)));
        return eng;
    }

    /** A non-static class whose extern is the module part's class com.jalsalix.aussom.javaName. */
    private static astClass extern(String module, String name, String javaName, String constructor) {
        // Class.forName loads the class at registration time, so a missing class is reported here
        // and names both the module and the Java class.
        try {
            return new astClass(name, module, false, Class.forName("com.jalsalix.aussom." + javaName), constructor);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("module " + module + " lacks " + javaName, e);
        }
    }
}

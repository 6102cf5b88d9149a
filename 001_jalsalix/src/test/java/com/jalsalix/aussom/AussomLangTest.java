/*
 * Runs script snippets in an engine built by AussomLang and checks their printed results and error
 * texts. aji creates and calls Java objects, FxObj holds them as members, and each module loads
 * through include by its name. Errors name the line and the fault.
 */
package com.jalsalix.aussom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aussom.Engine;
import com.aussom.types.AussomType;

import org.junit.jupiter.api.Test;

/** Scripts run in an engine from AussomLang, through the aji, fx and module classes. */
class AussomLangTest {
    /**
     * One engine per test instance, so includes and variables from one test do not reach another.
     */
    private final Engine eng = new AussomLang().setupEngine();

    private AussomType ok(String src) {
        // The result's text becomes the failure message.
        AussomType r = eng.evalLine(src, 1);
        assertTrue(!r.isEx(), r::toString);
        return r;
    }

    private void fails(String src, String text) {
        AussomType r = eng.evalLine(src, 1);
        assertTrue(r.isEx() && r.toString().contains(text), r::toString);
    }

    @Test
    void statementsCallJavaObjectsThroughAji() {
        // Before include aji, the name is undefined.
        fails("p = aji.newObj(\"java.awt.Point\", 1, 2);", "'aji' is not defined");
        ok("include aji;\ninclude fx;");
        ok("p = aji.newObj(\"java.awt.Point\", 1, 2);");
        ok("p.invoke(\"translate\", 3, 4);");
        // Point(1, 2) moved by (3, 4) sits at (4, 6); getX returns a double, hence "4.0".
        assertEquals("4.0", ok("p.invoke(\"getX\");").toString());
        ok("f = new FxObj();\nf.obj = p;");
        assertEquals("6.0", ok("f.obj.invoke(\"getY\");").toString());
        // Strings print without quotes in a list's text.
        assertEquals("[1, 2.5, s, true, null, -3]", ok("l = [1, 2.5, \"s\", true, null, -3]; l;").toString());
        assertEquals("java.awt.Point[x=4,y=6]", ok("p.invoke(\"toString\");").toString());
        // Results that are not simple values come back as JavaObject wrappers.
        assertTrue(ok("p.invoke(\"getLocation\");").toString().contains("JavaObject"), "objects come back wrapped");
    }

    @Test
    void everyModuleIsIncludedByItsName() {
        // The input interleaves the real and imaginary parts of 1, 2, 3, 4; the output is the
        // spectrum 10, -2+2i, -2, -2-2i in the same layout.
        assertEquals("[10.0, 0.0, -2.0, 2.0, -2.0, 0.0, -2.0, -2.0]",
                ok("include jtransforms;\nf = new DoubleFFT_1D(4);\nf.complexForward([1, 0, 2, 0, 3, 0, 4, 0]);").toString());
        assertEquals("3.1", ok("JTransforms.version();").toString());
        ok("include activemq; include rabbitmq; include sysmon; include webcam; include fxgl; include fxgl.GameScene;");
        for (String cls : new String[] {"ActiveMqBroker", "RabbitMqChannel", "Sysmon", "Webcam", "GameApp", "GameScene", "FloatLargeArray"})
            assertNotNull(eng.getClassByName(cls), cls);
        // Static classes are listed among the engine's statics rather than as instantiable
        // classes.
        assertTrue(eng.getStatics().keySet().containsAll(java.util.List.of("WebcamCapture", "fxgl", "IOUtils")));
        fails("include nosuch;", "module 'nosuch' not found");
    }

    @Test
    void errorsNameTheLineAndWhatIsWrong() {
        ok("include aji;\np = aji.newObj(\"java.awt.Point\", 1, 2);");
        // Numbering starts at 10, so the fault on the second line is reported at 11.
        AussomType r = eng.evalLine("a = 1;\nb = nosuch;", 10);
        assertTrue(r.isEx() && r.toString().contains(":11: 'nosuch' is not defined"), r::toString);
        fails("aji.nosuch();", "aji.nosuch(): no such method.");
        fails("p.invoke(\"translate\", \"a\", 4);", "no method 'translate' of java.awt.Point takes these arguments");
        fails("aji.newObj(\"no.such.Klass\");", "class 'no.such.Klass' not found");
        fails("p.nomember;", "no member 'nomember' in class JavaObject");
        fails("x = new aji();", "is static and cannot be instantiated");
        // Control statements, function definitions and arithmetic operators are each rejected with
        // an error naming the construct.
        fails("if (p) { p; }", "statement 'if' is not supported by the stand-in engine");
        fails("function f() { }", "not supported by the stand-in engine");
        fails("x = 1 + 2;", "operator '+' is not supported by the stand-in engine");
        fails("s = \"open", "unterminated string");
    }
}

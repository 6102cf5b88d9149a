/*
 * Runs scripts in a fully set up engine and checks the InspectorModel view of it. Each global
 * variable becomes a root entry, with children for list items, map entries and object members. A
 * CYCLE entry appears where a value leads back to one on the open path. Deletes of each entry kind
 * act on the live values. Classes are listed and filtered, and class deletes are planned first
 * with planDelete and carried out separately with applyDelete.
 */
package com.jalsalix.agr.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aussom.Engine;
import com.aussom.types.AussomList;
import com.aussom.types.AussomType;
import com.jalsalix.aussom.AussomLang;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** The Inspector's model of an engine from AussomLang, after scripts ran in it. */
class InspectorModelTest {
    private final Engine eng = new AussomLang().setupEngine();
    /**
     * The model reads the engine's global scope, so variables set by run appear in roots without
     * rebuilding the model.
     */
    private final InspectorModel model = new InspectorModel(eng, eng.getGlobals());

    private void run(String src) {
        AussomType r = eng.evalLine(src, 1);
        assertFalse(r.isEx(), r::toString);
    }

    private static List<String> texts(List<InspectorModel.Entry> entries) {
        // Joins slot and text, for example "VARIABLE l = list (3)", so kind, order and display
        // text are compared in one list.
        return entries.stream().map(e -> e.getSlot() + " " + e.getText()).collect(Collectors.toList());
    }

    private InspectorModel.Entry root(String name) {
        // Throws NoSuchElementException if no root has that label.
        return model.roots().stream().filter(e -> e.getLabel().equals(name)).findFirst().orElseThrow();
    }

    @Test
    void scopeTreeOpensListsMapsAndObjectsAndMarksCycles() {
        // Without an engine and a scope the model reports no scope.
        assertFalse(new InspectorModel(null, null).hasScope());
        run("include fx;\ninclude jtransforms;\nl = [1, \"two\", [3]];\nf = new FxObj();\ninfo = JTransforms.info();");
        assertTrue(model.hasScope());
        assertEquals(List.of("VARIABLE l = list (3)", "VARIABLE f = FxObj object", "VARIABLE info = map (4)"),
                texts(model.roots()));

        InspectorModel.Entry l = root("l");
        // The second argument is the path of values already open; the nested [3] is shown as a
        // summary, not expanded.
        assertEquals(List.of("LIST_ITEM [0] = 1", "LIST_ITEM [1] = \"two\"", "LIST_ITEM [2] = list (1)"),
                texts(model.childrenOf(l.getValue(), List.of(l.getValue()))));
        assertTrue(texts(model.childrenOf(root("info").getValue(), List.of())).contains("MAP_ENTRY version = \"3.1\""));
        // A new FxObj has one member, obj, which starts as null.
        assertEquals(List.of("MEMBER obj = null"), texts(model.childrenOf(root("f").getValue(), List.of())));
        assertFalse(InspectorModel.hasChildren(((AussomList) l.getValue()).getValue().get(0)));

        // f.obj = f: the object holds itself.
        run("f.obj = f;");
        AussomType f = root("f").getValue();
        // With f already on the path, its member obj pointing back at f comes back as a CYCLE
        // entry, which cannot be deleted.
        InspectorModel.Entry self = model.childrenOf(f, List.of(f)).get(0);
        assertEquals(InspectorModel.Slot.CYCLE, self.getSlot());
        assertFalse(self.isDeletable());
    }

    @Test
    void eachKindOfDelete() {
        run("include fx;\ninclude jtransforms;\nl = [1, 2];\nf = new FxObj();\nf.obj = l;\ninfo = JTransforms.info();");
        AussomType l = root("l").getValue();
        // Deleting a list item removes it from the live list, so [1, 2] becomes [2].
        assertTrue(model.delete(model.childrenOf(l, List.of(l)).get(0)));
        assertEquals("[2]", l.toString());

        AussomType info = root("info").getValue();
        // The test relies on version being the map's first entry.
        InspectorModel.Entry version = model.childrenOf(info, List.of(info)).get(0);
        assertTrue(model.delete(version));
        assertFalse(texts(model.childrenOf(info, List.of(info))).contains("MAP_ENTRY version = \"3.1\""));
        // The key is already gone from the map, so a second delete of the same entry returns
        // false.
        assertFalse(model.delete(version), "already gone");

        AussomType f = root("f").getValue();
        // Deleting a member clears it to null and keeps the member, rather than removing it.
        assertTrue(model.delete(model.childrenOf(f, List.of(f)).get(0)));
        assertEquals(List.of("MEMBER obj = null"), texts(model.childrenOf(f, List.of(f))));

        // Deleting a root removes the variable from the engine's scope, so reading l afterwards
        // fails.
        assertTrue(model.delete(root("l")));
        assertEquals(List.of("f", "info"), model.roots().stream().map(InspectorModel.Entry::getLabel).collect(Collectors.toList()));
        AussomType r = eng.evalLine("l;", 1);
        assertTrue(r.isEx(), "the variable is gone from the scope");
    }

    @Test
    void classListAndClassDeletePlans() {
        run("include aji;\ninclude jtransforms;\ninclude activemq;");
        // With false, library classes such as JavaObject are hidden; the filter ignores case, as
        // "fft_1" finds the FFT_1D names and "javaobject" finds JavaObject.
        List<String> shown = model.classes(false, "fft_1").stream().map(InspectorModel.ClassRow::getName).collect(Collectors.toList());
        assertEquals(List.of("DoubleFFT_1D", "FloatFFT_1D"), shown);
        assertTrue(model.classes(false, "").stream().noneMatch(c -> c.getName().equals("JavaObject")));
        InspectorModel.ClassRow javaObject = model.classes(true, "javaobject").get(0);
        assertFalse(javaObject.isDeletable(), "the stdlib stays whole");
        // An empty plan means nothing may be removed; stdlib classes and static classes both yield
        // one.
        assertTrue(model.planDelete("JavaObject").isEmpty());
        assertTrue(model.planDelete("IOUtils").isEmpty(), "a static class is not deleted");

        // jtransforms has static classes: they stay, and so does the include.
        InspectorModel.DeleteClassPlan jt = model.planDelete("DoubleFFT_1D");
        // One delete covers every non-static class from the same include file, 26 here.
        assertEquals(26, jt.getRemoved().size());
        assertEquals(List.of("CommonUtils", "IOUtils", "JTransforms"), jt.getKeptStatic());
        assertEquals("jtransforms", jt.getFile());
        assertNull(jt.getIncludeEntry());
        // applyDelete removes only what the plan lists, so the kept static IOUtils is still found
        // afterwards.
        model.applyDelete(jt);
        assertNull(eng.getClassByName("FloatDHT_3D"));
        assertNotNull(eng.getClassByName("IOUtils"));

        // activemq has none: the include is cleared, and including again reloads it.
        InspectorModel.DeleteClassPlan amq = model.planDelete("ActiveMqMessage");
        assertEquals("activemq", amq.getIncludeEntry());
        assertEquals(9, amq.getRemoved().size());
        model.applyDelete(amq);
        // Once removed, the class is unknown; because the include entry was cleared, including the
        // module again loads its classes anew.
        assertTrue(eng.evalLine("b = new ActiveMqBroker(\"x\");", 1).isEx());
        run("include activemq;\nb = new ActiveMqBroker(\"x\");");
    }
}

package com.jalsalix.agr.session;

import com.aussom.Engine;
import com.aussom.ast.astClass;
import com.aussom.types.AussomList;
import com.aussom.types.AussomMap;
import com.aussom.types.AussomNull;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * What the Inspector shows of a session: the variables of the engine's global scope, opened up
 * into list items, map entries and object members, and the engine's loaded classes. It also makes
 * the Inspector's deletes.
 */
public final class InspectorModel {
    /** The modules of the language's own library. */
    private static final Set<String> STDLIB = Set.of("buffer", "fx", "fxgl", "fxgl.GameScene", "aji");

    /** Where an entry sits in its parent. */
    public enum Slot { VARIABLE, MEMBER, LIST_ITEM, MAP_ENTRY, CYCLE }

    /** One row of the scope tree. */
    public static final class Entry {
        private final Slot slot;
        private final String label;
        private final AussomType value;
        /** The variables map, list, map or object the entry sits in. */
        private final Object parent;

        Entry(Slot slot, String label, AussomType value, Object parent) {
            this.slot = slot;
            this.label = label;
            this.value = value;
            this.parent = parent;
        }

        public Slot getSlot() {
            return this.slot;
        }

        /** The variable or member name, the list index, or the map key. */
        public String getLabel() {
            return this.label;
        }

        public AussomType getValue() {
            return this.value;
        }

        public String getText() {
            return (this.slot == Slot.LIST_ITEM ? "[" + this.label + "]" : this.label) + " = " + summary(this.value);
        }

        /** Everything but a cycle marker can be deleted. */
        public boolean isDeletable() {
            return this.slot != Slot.CYCLE;
        }
    }

    /** One row of the class list. */
    public static final class ClassRow {
        private final astClass cls;

        ClassRow(astClass cls) {
            this.cls = cls;
        }

        public String getName() {
            return this.cls.getName();
        }

        /** The module (include) the class comes from. */
        public String getFile() {
            return this.cls.getModule();
        }

        public boolean isStatic() {
            return this.cls.isStatic();
        }

        /** Static classes stay loaded and the stdlib stays whole, so neither can be deleted. */
        public boolean isDeletable() {
            return !this.cls.isStatic() && !STDLIB.contains(this.cls.getModule());
        }
    }

    /** What deleting a class takes with it, worked out before anything is touched. */
    public static final class DeleteClassPlan {
        private final List<String> removed;
        private final List<String> keptStatic;
        private final String file;
        private final String includeEntry;

        DeleteClassPlan(List<String> removed, List<String> keptStatic, String file, String includeEntry) {
            this.removed = removed;
            this.keptStatic = keptStatic;
            this.file = file;
            this.includeEntry = includeEntry;
        }

        public boolean isEmpty() {
            return this.removed.isEmpty();
        }

        public List<String> getRemoved() {
            return this.removed;
        }

        /** The static classes of the same module, which stay. */
        public List<String> getKeptStatic() {
            return this.keptStatic;
        }

        public String getFile() {
            return this.file;
        }

        /** The include to clear, so that including again reloads; null when one stays. */
        public String getIncludeEntry() {
            return this.includeEntry;
        }
    }

    private final Engine engine;
    private final Map<String, AussomType> scope;

    /** A model of the engine's classes and of the scope's variables; either may be null. */
    public InspectorModel(Engine engine, Map<String, AussomType> scope) {
        this.engine = engine;
        this.scope = scope;
    }

    public boolean hasScope() {
        return this.scope != null;
    }

    /** The scope's variables. */
    public List<Entry> roots() {
        List<Entry> out = new ArrayList<>();
        if (this.scope != null)
            for (Map.Entry<String, AussomType> e : this.scope.entrySet())
                out.add(new Entry(Slot.VARIABLE, e.getKey(), e.getValue(), this.scope));
        return out;
    }

    /**
     * A value's items, entries or members. One that is already on the path from the root comes
     * back as a CYCLE entry, which is not opened again.
     */
    public List<Entry> childrenOf(AussomType value, List<AussomType> path) {
        List<Entry> out = new ArrayList<>();
        if (value instanceof AussomList) {
            List<AussomType> items = ((AussomList) value).getValue();
            for (int i = 0; i < items.size(); i++)
                out.add(child(Slot.LIST_ITEM, String.valueOf(i), items.get(i), value, path));
        } else if (value instanceof AussomMap) {
            for (Map.Entry<String, AussomType> e : ((AussomMap) value).getValue().entrySet())
                out.add(child(Slot.MAP_ENTRY, e.getKey(), e.getValue(), value, path));
        } else if (value instanceof AussomObject) {
            for (Map.Entry<String, AussomType> e : ((AussomObject) value).getMembers().entrySet())
                out.add(child(Slot.MEMBER, e.getKey(), e.getValue(), value, path));
        }
        return out;
    }

    private static Entry child(Slot slot, String label, AussomType v, AussomType parent, List<AussomType> path) {
        boolean cycle = hasChildren(v) && path.stream().anyMatch(p -> p == v);
        return new Entry(cycle ? Slot.CYCLE : slot, label, v, parent);
    }

    public static boolean hasChildren(AussomType value) {
        if (value instanceof AussomList)
            return !((AussomList) value).getValue().isEmpty();
        if (value instanceof AussomMap)
            return !((AussomMap) value).getValue().isEmpty();
        return value instanceof AussomObject && !((AussomObject) value).getMembers().isEmpty();
    }

    /**
     * Deletes an entry: a variable is removed, a member set to null, a list item or a map key
     * removed. False when there was nothing to delete.
     */
    public boolean delete(Entry e) {
        switch (e.slot) {
            case VARIABLE:
                return this.scope != null && this.scope.remove(e.label) != null;
            case MEMBER:
                ((AussomObject) e.parent).getMembers().put(e.label, new AussomNull());
                return true;
            case LIST_ITEM:
                List<AussomType> items = ((AussomList) e.parent).getValue();
                int i = Integer.parseInt(e.label);
                if (i >= items.size() || items.get(i) != e.value)
                    return false;
                items.remove(i);
                return true;
            case MAP_ENTRY:
                return ((AussomMap) e.parent).getValue().remove(e.label) != null;
            default:
                return false;
        }
    }

    /** The loaded classes whose name contains the filter (any case), the stdlib's only if asked. */
    public List<ClassRow> classes(boolean showStdlib, String filter) {
        List<ClassRow> out = new ArrayList<>();
        if (this.engine == null)
            return out;
        String f = filter == null ? "" : filter.trim().toLowerCase(Locale.ROOT);
        for (astClass c : this.engine.getClasses().values())
            if ((showStdlib || !STDLIB.contains(c.getModule())) && c.getName().toLowerCase(Locale.ROOT).contains(f))
                out.add(new ClassRow(c));
        return out;
    }

    /**
     * Deleting a class deletes the other classes of its module too; its static classes stay, and
     * while one stays the include does too. Empty for a class that cannot be deleted.
     */
    public DeleteClassPlan planDelete(String className) {
        astClass target = this.engine == null ? null : this.engine.getClassByName(className);
        if (target == null || !new ClassRow(target).isDeletable())
            return new DeleteClassPlan(List.of(), List.of(), "", null);
        List<String> removed = new ArrayList<>();
        List<String> kept = new ArrayList<>();
        for (astClass c : this.engine.getClasses().values())
            if (c.getModule().equals(target.getModule()))
                (c.isStatic() ? kept : removed).add(c.getName());
        String include = kept.isEmpty() && this.engine.getIncludes().contains(target.getModule()) ? target.getModule() : null;
        return new DeleteClassPlan(removed, kept, target.getModule(), include);
    }

    public void applyDelete(DeleteClassPlan plan) {
        for (String name : plan.getRemoved())
            this.engine.getClasses().remove(name);
        if (plan.getIncludeEntry() != null)
            this.engine.getIncludes().remove(plan.getIncludeEntry());
    }

    private static String summary(AussomType v) {
        if (v instanceof AussomList)
            return "list (" + ((AussomList) v).getValue().size() + ")";
        if (v instanceof AussomMap)
            return "map (" + ((AussomMap) v).getValue().size() + ")";
        if (v instanceof AussomObject)
            return ((AussomObject) v).getClassDef().getName() + " object";
        if (v instanceof AussomString)
            return "\"" + ((AussomString) v).getValueString() + "\"";
        return String.valueOf(v);
    }
}

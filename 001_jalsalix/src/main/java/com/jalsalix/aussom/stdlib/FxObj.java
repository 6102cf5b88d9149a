package com.jalsalix.aussom.stdlib;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomType;

import javafx.scene.Node;

/**
 * Extern of the fx library's FxObj class: a script object whose member obj holds a JavaFX object
 * as a JavaObject.
 */
public class FxObj {
    /** A new FxObj whose member obj wraps o. */
    static AussomObject wrap(Environment env, Object o) throws aussomException {
        AussomObject fx = env.getEngine().instantiateObject("FxObj");
        fx.getMembers().put("obj", AussomJavaObject.wrap(env, o));
        return fx;
    }

    /** The JavaFX node an FxObj holds in its member obj. */
    static Node node(AussomType fxObj, String op) throws aussomException {
        if (fxObj instanceof AussomObject) {
            AussomType obj = ((AussomObject) fxObj).getMembers().get("obj");
            if (obj instanceof AussomObject && ((AussomObject) obj).getExternObject() instanceof AussomJavaObject) {
                Object o = ((AussomJavaObject) ((AussomObject) obj).getExternObject()).getObj();
                if (o instanceof Node)
                    return (Node) o;
            }
        }
        throw new aussomException(op + ": expecting an FxObj whose obj is a JavaFX node.");
    }
}

package com.jalsalix.examples;

import com.aussom.Engine;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomType;
import com.jalsalix.aussomserver.listener.ClientListenerInt;

/** The interpreter's and the listener-hosting server's part, shared by the examples. */
final class Host {
    private Host() { }

    /** A script call; an error value stops the example. */
    static AussomType call(Engine eng, AussomObject obj, String method, AussomType... args) {
        AussomType r = eng.call(obj, method, args);
        if (r.isEx())
            throw new IllegalStateException(method + ": " + r);
        return r;
    }

    /** Runs the listener as the hosting server does: start() on a thread of its own. */
    static Thread start(ClientListenerInt listener) {
        Thread t = new Thread(() -> {
            try {
                listener.start();
            } catch (Exception e) {
                System.out.println("listener failed: " + e.getMessage());
            }
        });
        t.start();
        return t;
    }
}

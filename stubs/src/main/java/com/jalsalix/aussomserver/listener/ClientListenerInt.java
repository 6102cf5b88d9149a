// Stand-in for the interface of the server that hosts Aussom listeners (not in this repository):
// the server runs start() on a thread of its own and calls the others from outside it.
package com.jalsalix.aussomserver.listener;

public interface ClientListenerInt {
    String getName();

    /** Runs the listener until stop(); blocks the calling thread. */
    void start() throws Exception;

    void stop();

    boolean isRunning();

    void pause() throws Exception;

    void resume() throws Exception;
}

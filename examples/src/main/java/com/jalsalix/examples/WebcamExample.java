/*
 * Drives the webcam module through an Engine: it lists the cameras, opens the default one at the
 * chosen resolution, captures frames in several forms, saves one to a file, and runs a short
 * callback stream. The StubWebcamDriver is set as the webcam library's driver before any camera
 * lookup, so every camera comes from it. Every call goes through Host.call, so an error value
 * stops the run.
 */
package com.jalsalix.examples;

import com.aussom.Engine;
import com.aussom.Environment;
import com.aussom.ast.astClass;
import com.aussom.stdlib.ABuffer;
import com.aussom.types.AussomCallback;
import com.aussom.types.AussomDouble;
import com.aussom.types.AussomInt;
import com.aussom.types.AussomList;
import com.aussom.types.AussomNull;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;
import com.jalsalix.aussom.Webcam;
import com.jalsalix.aussom.WebcamCapture;
import com.jalsalix.webcamstub.StubWebcamDriver;

/**
 * Plays the interpreter for the webcam module, with the stand-in camera from stubs/ as the device.
 * Usage: WebcamExample [resolution] [file] (default VGA webcam.png).
 */
public class WebcamExample {
    static Engine eng = new Engine();

    public static void main(String[] args) throws Exception {
        String resolution = args.length > 0 ? args[0] : "VGA";
        String file = args.length > 1 ? args[1] : "webcam.png";
        com.github.sarxos.webcam.Webcam.setDriver(new StubWebcamDriver());
        eng.addClass(new astClass("WebcamCapture", "webcam", true, WebcamCapture.class, null));
        eng.addClass(new astClass("Webcam", "webcam", false, Webcam.class, null));

        AussomObject capture = eng.instantiateObject("WebcamCapture");
        for (AussomType cam : ((AussomList) call(capture, "getWebcams")).getValue())
            System.out.println("webcam:        " + call((AussomObject) cam, "getName"));
        System.out.println("default:       " + call(capture, "getDefaultName"));

        AussomObject cam = (AussomObject) call(capture, "getDefault");
        // The resolution is set before open; the view size printed after open shows what the
        // device actually took.
        call(cam, "setResolution", new AussomString(resolution));
        call(cam, "open");
        System.out.println("view size:     " + call(cam, "getViewSize") + " of " + call(cam, "getViewSizes"));
        call(cam, "setFps", new AussomDouble(10));
        System.out.println("fps:           " + call(cam, "getFps"));
        // size reads the byte array held by each returned buffer object, so these lines print byte
        // counts, not images.
        System.out.println("capture:       " + size(call(cam, "getImageBytes")) + " PNG bytes");
        call(cam, "saveImage", new AussomString(file));
        System.out.println("saved:         " + file);
        System.out.println("latest frame:  " + size(call(cam, "latestFrame")) + " bytes");
        // nextFrame is given a 2000 timeout and the jpg format, while latestFrame takes no
        // arguments.
        System.out.println("next frame:    " + size(call(cam, "nextFrame", new AussomInt(2000), new AussomString("jpg"))) + " JPEG bytes");

        // The callback receives each frame buffer as its first argument; 5 is passed as the stream
        // rate, and the one-second sleep below is all that keeps the stream running before
        // stopStream.
        call(cam, "startStream", new AussomCallback(new Environment(eng), (env, a) -> {
            System.out.println("stream frame:  " + size(a.getValue().get(0)) + " bytes");
            return new AussomNull();
        }), new AussomDouble(5));
        Thread.sleep(1000);
        call(cam, "stopStream");
        System.out.println("streaming:     " + call(cam, "isStreaming"));
        // The stream is stopped before close, and isOpen is then printed to show the device state
        // after closing.
        call(cam, "close");
        System.out.println("open:          " + call(cam, "isOpen"));
    }

    static int size(AussomType buffer) {
        // This assumes the value is an object wrapping an ABuffer; anything else fails with a
        // ClassCastException.
        return ((ABuffer) ((AussomObject) buffer).getExternObject()).getBuffer().length;
    }

    static AussomType call(AussomObject obj, String method, AussomType... args) {
        return Host.call(eng, obj, method, args);
    }
}

/*
 * Gives scripts a way to find webcams through the sarxos library and returns Aussom Webcam objects
 * for them. getDefault and getWebcams call wrapWebcam, which creates a script-level "Webcam"
 * instance through the engine and attaches the device to its Java wrapper; that attachment is what
 * lets the wrapper's methods pass requireDevice. getDefaultName only reads the device name.
 * Library failures come back as AussomException values, and a missing default device gives
 * AussomNull.
 */
package com.jalsalix.aussom;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomException;
import com.aussom.types.AussomList;
import com.aussom.types.AussomNull;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;
import com.github.sarxos.webcam.WebcamException;

import java.util.ArrayList;

public class WebcamCapture {
    public AussomType getDefault(Environment env, ArrayList<AussomType> args) throws aussomException {
        try {
            com.github.sarxos.webcam.Webcam webcam = com.github.sarxos.webcam.Webcam.getDefault();
            if (webcam == null) {
                return new AussomNull();
            }
            return wrapWebcam(env, webcam);
        } catch (WebcamException e) {
            return new AussomException("WebcamCapture.getDefault(): Unable to get default webcam. (" + e.getMessage() + ")");
        } catch (RuntimeException e) {
            return new AussomException("WebcamCapture.getDefault(): " + e.getMessage());
        }
    }

    public AussomType getWebcams(Environment env, ArrayList<AussomType> args) throws aussomException {
        try {
            AussomList result = new AussomList();
            // Each device gets its own wrapper object with its own frame state; an empty device
            // list gives an empty AussomList.
            for (com.github.sarxos.webcam.Webcam webcam : com.github.sarxos.webcam.Webcam.getWebcams()) {
                result.add(wrapWebcam(env, webcam));
            }
            return result;
        } catch (WebcamException e) {
            return new AussomException("WebcamCapture.getWebcams(): Unable to list webcams. (" + e.getMessage() + ")");
        } catch (RuntimeException e) {
            return new AussomException("WebcamCapture.getWebcams(): " + e.getMessage());
        }
    }

    public AussomType getDefaultName(Environment env, ArrayList<AussomType> args) throws aussomException {
        try {
            com.github.sarxos.webcam.Webcam webcam = com.github.sarxos.webcam.Webcam.getDefault();
            if (webcam == null) {
                return new AussomNull();
            }
            return new AussomString(webcam.getName());
        } catch (WebcamException e) {
            return new AussomException("WebcamCapture.getDefaultName(): Unable to get default webcam name. (" + e.getMessage() + ")");
        } catch (RuntimeException e) {
            return new AussomException("WebcamCapture.getDefaultName(): " + e.getMessage());
        }
    }

    /**
     * Relies on the engine's "Webcam" class carrying the Java Webcam wrapper as its extern object;
     * the cast fails if it carries anything else. A new wrapper is made on every call, even for
     * the same device.
     */
    static AussomObject wrapWebcam(Environment env, com.github.sarxos.webcam.Webcam webcam) throws aussomException {
        AussomObject webcamObj = env.getEngine().instantiateObject("Webcam");
        Webcam wrapper = (Webcam) webcamObj.getExternObject();
        wrapper.setDevice(webcam);
        return webcamObj;
    }
}

// Stand-in for a camera: a webcam-capture driver whose one device is StubWebcamDevice, since these
// machines have no camera. Install it with com.github.sarxos.webcam.Webcam.setDriver(...).
package com.jalsalix.webcamstub;

import com.github.sarxos.webcam.WebcamDevice;
import com.github.sarxos.webcam.WebcamDriver;

import java.util.List;

public class StubWebcamDriver implements WebcamDriver {
    private final List<WebcamDevice> devices = List.of(new StubWebcamDevice("Stand-in Camera 0"));

    @Override
    public List<WebcamDevice> getDevices() {
        return this.devices;
    }

    @Override
    public boolean isThreadSafe() {
        return true;
    }
}

/*
 * Registers WebcamCapture and Webcam on an Aussom engine and calls them through engine.call as a
 * script would, with webcam-capture's driver replaced once for the whole class by
 * StubWebcamDriver. Before each test, getDefault wraps that device as a Webcam object and its
 * resolution is reset to QVGA. After each test the camera is closed, so every test starts from a
 * closed 320x240 camera. Captured frames come back as Buffer objects, which the helpers unwrap to
 * bytes and decode with ImageIO to check their size. Errors arrive as error values, not thrown
 * exceptions, and ok() and fails() check for them.
 */
package com.jalsalix.aussom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aussom.Engine;
import com.aussom.Environment;
import com.aussom.ast.astClass;
import com.aussom.stdlib.ABuffer;
import com.aussom.types.AussomBool;
import com.aussom.types.AussomCallback;
import com.aussom.types.AussomDouble;
import com.aussom.types.AussomInt;
import com.aussom.types.AussomList;
import com.aussom.types.AussomNull;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;
import com.jalsalix.webcamstub.StubWebcamDriver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Calls the webcam module as a script does, with the stand-in camera as the only device. */
class WebcamModuleTest {
    private final Engine eng = new Engine();
    private AussomObject cam;

    @BeforeAll
    static void installCamera() {
        // Webcam.setDriver is static, so it affects the whole JVM; it runs once before any test
        // and before any device lookup.
        com.github.sarxos.webcam.Webcam.setDriver(new StubWebcamDriver());
    }

    @BeforeEach
    void defaultCamera() throws Exception {
        // Both classes must be registered before instantiateObject and the returned Webcam objects
        // can be resolved by name.
        eng.addClass(new astClass("WebcamCapture", "webcam", true, WebcamCapture.class, null));
        eng.addClass(new astClass("Webcam", "webcam", false, Webcam.class, null));
        // getDefault is called on a WebcamCapture object that is then discarded, and the cast is
        // safe from error values because ok() has already rejected them.
        cam = (AussomObject) ok(eng.call(eng.instantiateObject("WebcamCapture"), "getDefault"));
        // The device is shared by every test: start each from QVGA.
        ok(eng.call(cam, "setResolution", new AussomString("QVGA")));
    }

    @AfterEach
    void closeCamera() {
        // The result is not checked, so closing a camera that a test already closed cannot fail
        // the test.
        eng.call(cam, "close");
    }

    private static AussomType ok(AussomType r) {
        assertFalse(r.isEx(), r::toString);
        return r;
    }

    private static void fails(AussomType r, String text) {
        assertTrue(r.isEx() && r.toString().contains(text), r::toString);
    }

    private static byte[] bytes(AussomType buffer) {
        // Rejects an error value, then unwraps the Buffer object and returns its raw byte array.
        return ((ABuffer) ((AussomObject) ok(buffer)).getExternObject()).getBuffer();
    }

    private static BufferedImage image(AussomType buffer) throws Exception {
        // ImageIO.read returns null for bytes it cannot decode, so an undecodable frame fails
        // later with NullPointerException rather than here.
        return ImageIO.read(new ByteArrayInputStream(bytes(buffer)));
    }

    @Test
    void listsTheCameraAndItsDefault() throws Exception {
        AussomObject capture = eng.instantiateObject("WebcamCapture");
        List<AussomType> cams = ((AussomList) ok(eng.call(capture, "getWebcams"))).getValue();
        // Exactly one device is listed, the one the installed driver provides.
        assertEquals(1, cams.size());
        assertEquals("Stand-in Camera 0", eng.call((AussomObject) cams.get(0), "getName").toString());
        assertEquals("Stand-in Camera 0", eng.call(capture, "getDefaultName").toString());
        assertEquals("Stand-in Camera 0", eng.call(cam, "getName").toString());
    }

    @Test
    void opensClosesAndReopens() {
        ok(eng.call(cam, "open"));
        assertEquals("true", eng.call(cam, "isOpen").toString());
        ok(eng.call(cam, "close"));
        assertEquals("false", eng.call(cam, "isOpen").toString());
        // open also takes a boolean: with false the camera still opens, but nextFrame then reports
        // that it is not in async mode, as latestAndNextFrames shows.
        ok(eng.call(cam, "open", new AussomBool(false)));
        assertEquals("true", eng.call(cam, "isOpen").toString());
    }

    @Test
    void viewSizesAndResolutionShapeTheFrames() throws Exception {
        assertTrue(eng.call(cam, "getViewSizes").toString().contains("[640, 480]"));
        // The resolution name is matched after trimming and regardless of case, so " hd " selects
        // 1280x720.
        ok(eng.call(cam, "setResolution", new AussomString(" hd ")));
        assertEquals("[1280, 720]", eng.call(cam, "getViewSize").toString());
        // setViewSize after setResolution wins: the frames then measure 176x144.
        ok(eng.call(cam, "setViewSize", new AussomInt(176), new AussomInt(144)));
        ok(eng.call(cam, "open"));
        BufferedImage img = image(eng.call(cam, "getImageBytes"));
        assertEquals(176, img.getWidth());
        assertEquals(144, img.getHeight());
        // An unknown resolution name gives an error value that quotes the input.
        fails(eng.call(cam, "setResolution", new AussomString("SQUARE")), "Unknown resolution 'SQUARE'");
    }

    @Test
    void fpsIsKeptAndMustBePositive() {
        ok(eng.call(cam, "setFps", new AussomDouble(12.5)));
        assertEquals(12.5, ((AussomDouble) eng.call(cam, "getFps")).getValue());
        // Zero is rejected, and the earlier value of 12.5 stays in place.
        fails(eng.call(cam, "setFps", new AussomDouble(0)), "FPS must be greater than zero");
        assertEquals(12.5, ((AussomDouble) eng.call(cam, "getFps")).getValue());
    }

    @Test
    void capturesImageBytesInTheFormatAsked() throws Exception {
        ok(eng.call(cam, "setResolution", new AussomString("VGA")));
        ok(eng.call(cam, "open"));
        // With no format argument, the bytes still decode with ImageIO and have the VGA width of
        // 640.
        assertEquals(640, image(eng.call(cam, "getImageBytes")).getWidth());
        byte[] jpg = bytes(eng.call(cam, "getImageBytes", new AussomString("JPG")));
        // Only the first two bytes of the JPG result are checked.
        assertEquals((byte) 0xFF, jpg[0]);
        assertEquals((byte) 0xD8, jpg[1]);
        // An unsupported format name gives an error value that quotes the name.
        fails(eng.call(cam, "getImageBytes", new AussomString("nosuchformat")), "does not support format 'nosuchformat'");
    }

    @Test
    void savesToAFileByExtensionOrFormat(@TempDir Path dir) throws Exception {
        ok(eng.call(cam, "open"));
        File png = dir.resolve("shot.PNG").toFile();
        // The format is taken from the extension, which can be upper-case such as PNG, and the
        // QVGA frame is 320 wide.
        ok(eng.call(cam, "saveImage", new AussomString(png.getPath())));
        assertEquals(320, ImageIO.read(png).getWidth());
        File bare = dir.resolve("shot").toFile();
        // A path with no extension needs the format as a second argument; here bmp writes a frame
        // 240 high.
        ok(eng.call(cam, "saveImage", new AussomString(bare.getPath()), new AussomString("bmp")));
        assertEquals(240, ImageIO.read(bare).getHeight());
        // Without either an extension or a format argument, saveImage returns an error.
        fails(eng.call(cam, "saveImage", new AussomString(dir.resolve("noext").toString())), "path has no extension");
    }

    @Test
    void latestAndNextFrames() throws Exception {
        ok(eng.call(cam, "open"));
        // nextFrame takes a timeout in milliseconds, and the second call must return different
        // bytes, so each call delivers a fresh frame.
        AussomType next = eng.call(cam, "nextFrame", new AussomInt(3000));
        assertEquals(320, image(next).getWidth());
        assertEquals(320, image(eng.call(cam, "latestFrame")).getWidth());
        assertFalse(Arrays.equals(bytes(next), bytes(eng.call(cam, "nextFrame", new AussomInt(3000)))), "a new frame");

        // close() ends a nextFrame() that waits with no limit. Holding the stand-in device's lock
        // keeps new frames from coming meanwhile; close() waits for the frame it holds back.
        Object device = ((Webcam) cam.getExternObject()).getDevice().getDevice();
        CompletableFuture<AussomType> waiting;
        CompletableFuture<AussomType> closing;
        synchronized (device) {
            // The pause lets the camera deliver frames from before the lock before the latest
            // frame is read.
            Thread.sleep(100);
            // Takes the current frame, so the unlimited nextFrame below has to wait for a newer
            // one.
            eng.call(cam, "latestFrame");
            // nextFrame with no argument waits without a time limit, and here it runs on the
            // common pool.
            waiting = CompletableFuture.supplyAsync(() -> eng.call(cam, "nextFrame"));
            // The pause gives the waiting call time to block before close starts.
            Thread.sleep(200);
            closing = CompletableFuture.supplyAsync(() -> eng.call(cam, "close"));
            // The pause gives close time to start before the lock is released and frames can
            // arrive again.
            Thread.sleep(200);
        }
        // close must finish within 5 seconds once the lock is released.
        ok(closing.get(5, TimeUnit.SECONDS));
        // The waiting nextFrame returns AussomNull, not an error, when the camera closes under it.
        assertEquals(AussomNull.class, waiting.get(3, TimeUnit.SECONDS).getClass());
        ok(eng.call(cam, "open", new AussomBool(false)));
        // After open(false), nextFrame is refused instead of waiting.
        fails(eng.call(cam, "nextFrame"), "is not in async mode");
    }

    @Test
    void streamsFramesIntoACallbackUntilStopped() throws Exception {
        ok(eng.call(cam, "open"));
        List<Integer> widths = new CopyOnWriteArrayList<>();
        // The callback runs on another thread, so widths is a CopyOnWriteArrayList. A frame that
        // fails to decode is recorded as -1, which then fails the width check.
        AussomCallback onFrame = new AussomCallback(new Environment(eng), (env, a) -> {
            try {
                widths.add(image(a.getValue().get(0)).getWidth());
            } catch (Exception e) {
                widths.add(-1);
            }
            return new AussomNull();
        });
        // The stream passes each frame to the callback as its first argument, and the second
        // argument here is the double 20.
        ok(eng.call(cam, "startStream", onFrame, new AussomDouble(20)));
        assertEquals("true", eng.call(cam, "isStreaming").toString());
        // A second start while a stream is running is an error, and the first stream keeps
        // running.
        fails(eng.call(cam, "startStream", onFrame), "A stream is already running");
        // Polls up to 100 times at 50 ms intervals, about 5 seconds in all, until at least three
        // frames have arrived.
        for (int i = 0; i < 100 && widths.size() < 3; i++)
            Thread.sleep(50);
        ok(eng.call(cam, "stopStream"));
        assertEquals("false", eng.call(cam, "isStreaming").toString());
        assertTrue(widths.size() >= 3, widths::toString);
        // Every streamed frame must have the QVGA width of 320.
        assertTrue(widths.stream().allMatch(w -> w == 320), widths::toString);
    }

    @Test
    void operationsNeedAnOpenInitializedCameraAndABufferClass() throws Exception {
        // The camera from setup is still closed, so capture, latestFrame and startStream with a
        // non-callback argument all fail on the open check first.
        fails(eng.call(cam, "getImageBytes"), "is not open. Call open() before capturing.");
        fails(eng.call(cam, "latestFrame"), "is not open");
        fails(eng.call(cam, "startStream", new AussomString("not a callback")), "is not open");
        // A Webcam created directly, not returned by WebcamCapture, has no device behind it.
        fails(eng.call(eng.instantiateObject("Webcam"), "open"), "Webcam is not initialized");

        ok(eng.call(cam, "open"));
        // Once the camera is open, startStream checks the type of its argument.
        fails(eng.call(cam, "startStream", new AussomString("not a callback")), "must be a callback");
        // Removing Buffer from the engine's class table leaves getImageBytes unable to build its
        // result. Only this test's engine is affected.
        eng.getClasses().remove("Buffer");
        fails(eng.call(cam, "getImageBytes"), "Buffer class is not loaded");
    }
}

/*
 * Adapts one webcam device from the sarxos library to the Aussom scripting engine, turning each
 * script call, which arrives with an Environment and an argument list, into an Aussom value, and
 * returning most failures as AussomException values. The device is attached after construction
 * through setDevice, and each public method reaches requireDevice, which throws while no device is
 * set. open installs a FrameListener that stores every image the library reports under frameLock,
 * together with a rising version number, and wakes all waiters. latestFrame, nextFrame and the
 * stream thread all read that one shared slot. FpsDelayCalculator paces the async updater from
 * targetFps, and encoded bytes are handed to scripts inside an engine Buffer object.
 */
package com.jalsalix.aussom;

import com.aussom.Environment;
import com.aussom.ast.astClass;
import com.aussom.ast.aussomException;
import com.aussom.stdlib.ABuffer;
import com.aussom.stdlib.console;
import com.aussom.types.AussomBool;
import com.aussom.types.AussomCallback;
import com.aussom.types.AussomDouble;
import com.aussom.types.AussomException;
import com.aussom.types.AussomInt;
import com.aussom.types.AussomList;
import com.aussom.types.AussomNull;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;
import com.aussom.types.cType;
import com.github.sarxos.webcam.WebcamEvent;
import com.github.sarxos.webcam.WebcamException;
import com.github.sarxos.webcam.WebcamListener;
import com.github.sarxos.webcam.WebcamResolution;
import com.github.sarxos.webcam.WebcamUpdater;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Locale;

import javax.imageio.ImageIO;

public class Webcam {
    /**
     * Null until setDevice is called; requireDevice rejects every public call until then.
     */
    private com.github.sarxos.webcam.Webcam device = null;
    /**
     * Guards latestImage, latestVersion and lastSeenVersion as one unit, and is also the monitor
     * that frame waiters block on; new frames, close(), the closed and disposed events, and
     * stopStreamInternal all notify it.
     */
    private final Object frameLock = new Object();
    private volatile BufferedImage latestImage = null;
    /**
     * Goes up by one for each non-null frame the listener stores. It is compared with
     * lastSeenVersion to tell whether an unseen frame exists: with latest 5 and lastSeen 3,
     * waitForFrame returns frame 5 at once and frame 4 is never delivered.
     */
    private volatile long latestVersion = 0;
    /**
     * One shared consumption cursor for nextFrame, latestFrame and the stream thread, so
     * waitForFrame does not hand a frame taken by one reader to another reader.
     */
    private long lastSeenVersion = 0;
    /**
     * Holds at most one listener per open device; installListener does nothing while this is set,
     * so calling open again does not register a duplicate.
     */
    private FrameListener listener = null;
    private Thread streamThread = null;
    /**
     * Loop condition of the stream thread. stopStreamInternal clears it, and so does the thread's
     * own finally block when it exits.
     */
    private volatile boolean streamRunning = false;
    /**
     * Read by FpsDelayCalculator on the library's updater thread for every delay, so a change
     * takes effect without reopening the device.
     */
    private volatile double targetFps = 30;
    /**
     * True only after open(true) succeeds; nextFrame and startStream refuse to run without it, and
     * close() resets it.
     */
    private volatile boolean asyncMode = false;

    void setDevice(com.github.sarxos.webcam.Webcam device) {
        this.device = device;
    }

    com.github.sarxos.webcam.Webcam getDevice() {
        return this.device;
    }

    public AussomType getName(Environment env, ArrayList<AussomType> args) throws aussomException {
        com.github.sarxos.webcam.Webcam webcam = requireDevice("getName");
        return new AussomString(webcam.getName());
    }

    /**
     * The optional first argument picks async mode; it defaults to true when it is absent or null.
     * The listener is removed again when open fails, so a retry starts from a fresh listener.
     * Returns the calling instance, so script calls can be chained.
     */
    public AussomType open(Environment env, ArrayList<AussomType> args) throws aussomException {
        com.github.sarxos.webcam.Webcam webcam = requireDevice("open");

        boolean async = true;
        if (args.size() > 0 && args.get(0).getType() != cType.cNull) {
            async = ((AussomBool) args.get(0)).getValue();
        }

        try {
            // Installed before the device opens so that frames the updater reports straight away
            // are already recorded.
            installListener(webcam);
            if (async) {
                webcam.open(true, new FpsDelayCalculator());
            } else {
                webcam.open(false);
            }
            // Set only after the library call succeeds, so a failed open leaves the previous mode
            // in place.
            this.asyncMode = async;
        } catch (WebcamException e) {
            removeListener(webcam);
            return operationError("open", e);
        } catch (RuntimeException e) {
            removeListener(webcam);
            return operationError("open", e);
        }

        return env.getClassInstance();
    }

    /**
     * Ends any stream first, so the stream thread is not left waiting on a device that is closing.
     * It then detaches the listener, closes the device, and clears the stored frame.
     */
    public AussomType close(Environment env, ArrayList<AussomType> args) throws aussomException {
        com.github.sarxos.webcam.Webcam webcam = requireDevice("close");

        stopStreamInternal();
        try {
            removeListener(webcam);
            webcam.close();
            this.asyncMode = false;
            // The notifyAll wakes any nextFrame waiter; that waiter then sees the device is closed
            // and returns null instead of blocking.
            synchronized (this.frameLock) {
                this.latestImage = null;
                this.frameLock.notifyAll();
            }
        } catch (WebcamException e) {
            return operationError("close", e);
        } catch (RuntimeException e) {
            return operationError("close", e);
        }

        return env.getClassInstance();
    }

    public AussomType isOpen(Environment env, ArrayList<AussomType> args) throws aussomException {
        com.github.sarxos.webcam.Webcam webcam = requireDevice("isOpen");
        return new AussomBool(webcam.isOpen());
    }

    /**
     * Returns [width, height], or an empty list when the library reports no size.
     */
    public AussomType getViewSize(Environment env, ArrayList<AussomType> args) throws aussomException {
        com.github.sarxos.webcam.Webcam webcam = requireDevice("getViewSize");
        try {
            return dimensionToList(webcam.getViewSize());
        } catch (RuntimeException e) {
            return operationError("getViewSize", e);
        }
    }

    /**
     * Returns one [width, height] pair per supported size; a null array from the library gives an
     * empty list.
     */
    public AussomType getViewSizes(Environment env, ArrayList<AussomType> args) throws aussomException {
        com.github.sarxos.webcam.Webcam webcam = requireDevice("getViewSizes");
        try {
            AussomList sizes = new AussomList();
            Dimension[] dimensions = webcam.getViewSizes();
            if (dimensions != null) {
                for (Dimension dimension : dimensions) {
                    sizes.add(dimensionToList(dimension));
                }
            }
            return sizes;
        } catch (RuntimeException e) {
            return operationError("getViewSizes", e);
        }
    }

    /**
     * Both arguments are required Aussom ints and are narrowed from long to int. A
     * RuntimeException from the library comes back as an exception value.
     */
    public AussomType setViewSize(Environment env, ArrayList<AussomType> args) throws aussomException {
        com.github.sarxos.webcam.Webcam webcam = requireDevice("setViewSize");

        int width = (int) ((AussomInt) args.get(0)).getValue();
        int height = (int) ((AussomInt) args.get(1)).getValue();

        try {
            webcam.setViewSize(new Dimension(width, height));
        } catch (RuntimeException e) {
            return operationError("setViewSize", e);
        }

        return env.getClassInstance();
    }

    /**
     * The name is trimmed and upper-cased, so " vga" matches VGA. The IllegalArgumentException
     * from valueOf is caught before the general RuntimeException handler so that it gets its own
     * message.
     */
    public AussomType setResolution(Environment env, ArrayList<AussomType> args) throws aussomException {
        com.github.sarxos.webcam.Webcam webcam = requireDevice("setResolution");

        String name = ((AussomString) args.get(0)).getValueString().trim().toUpperCase(Locale.ROOT);
        try {
            WebcamResolution resolution = WebcamResolution.valueOf(name);
            webcam.setViewSize(resolution.getSize());
        } catch (IllegalArgumentException e) {
            return new AussomException("Webcam.setResolution(): Unknown resolution '" + name + "'. Use a WebcamResolution name such as VGA, HD, or FHD.");
        } catch (RuntimeException e) {
            return operationError("setResolution", e);
        }

        return env.getClassInstance();
    }

    /**
     * Changes only the target value. The capture rate follows it only while the device is opened
     * async, because only then is FpsDelayCalculator given to the library.
     */
    public AussomType setFps(Environment env, ArrayList<AussomType> args) throws aussomException {
        requireDevice("setFps");

        double fps = ((AussomDouble) args.get(0)).getValue();
        if (fps <= 0) {
            return new AussomException("Webcam.setFps(): FPS must be greater than zero.");
        }
        this.targetFps = fps;

        return env.getClassInstance();
    }

    public AussomType getFps(Environment env, ArrayList<AussomType> args) throws aussomException {
        requireDevice("getFps");
        // This is the requested rate, not a measured one.
        return new AussomDouble(this.targetFps);
    }

    /**
     * Captures a new image directly from the device with getImage and does not use the listener's
     * stored frame; the format defaults to png.
     */
    public AussomType getImageBytes(Environment env, ArrayList<AussomType> args) throws aussomException {
        String format = getFormat(args, 0, "png");
        byte[] bytes = captureBytes(format);
        return wrapBuffer(env, bytes, "getImageBytes");
    }

    /**
     * An explicit second argument names the format; when it is absent or blank, the path's
     * extension is used. For example, "shots/cam.JPG" gives "JPG", which is normalized to "jpg".
     * The image is fully encoded before the file is written, so a capture or encode failure leaves
     * no file behind.
     */
    public AussomType saveImage(Environment env, ArrayList<AussomType> args) throws aussomException {
        String path = ((AussomString) args.get(0)).getValueString();
        String format = null;
        if (args.size() > 1 && args.get(1).getType() != cType.cNull) {
            format = ((AussomString) args.get(1)).getValueString();
        }

        if (format == null || format.trim().isEmpty()) {
            format = extensionFormat(path);
        }
        if (format == null || format.trim().isEmpty()) {
            return new AussomException("Webcam.saveImage(): No image format was provided and the path has no extension.");
        }

        // captureBytes throws, rather than returns, when the device is not open, so that failure
        // leaves this method as an exception.
        byte[] bytes = captureBytes(normalizeFormat(format));
        try {
            Files.write(new File(path).toPath(), bytes);
        } catch (IOException | RuntimeException e) {
            return operationError("saveImage", e);
        }

        return env.getClassInstance();
    }

    /**
     * Returns the newest stored frame whether or not it has been seen before, or null when nothing
     * is stored yet or close() has cleared it. The image and version are copied under the lock and
     * encoded outside it, so the listener is not blocked while encoding runs.
     */
    public AussomType latestFrame(Environment env, ArrayList<AussomType> args) throws aussomException {
        com.github.sarxos.webcam.Webcam webcam = requireDevice("latestFrame");
        if (!webcam.isOpen()) {
            throw new aussomException("Webcam.latestFrame(): Webcam '" + webcam.getName() + "' is not open. Call open() before reading frames.");
        }

        String format = getFormat(args, 0, "png");
        BufferedImage image;
        long version;
        synchronized (this.frameLock) {
            image = this.latestImage;
            version = this.latestVersion;
        }

        if (image == null) {
            return new AussomNull();
        }

        byte[] bytes = encodeImage(image, format, "latestFrame");
        // Under the lock, and never moved back past a frame another reader consumed meanwhile.
        synchronized (this.frameLock) {
            // Marks the frame as seen, so a following nextFrame waits for a newer frame instead of
            // returning this one again.
            this.lastSeenVersion = Math.max(this.lastSeenVersion, version);
        }
        return wrapBuffer(env, bytes, "latestFrame");
    }

    /**
     * The first argument is a timeout in milliseconds; when it is absent or null it is 0, which
     * waits with no limit. The second argument is the format, png by default.
     */
    public AussomType nextFrame(Environment env, ArrayList<AussomType> args) throws aussomException {
        com.github.sarxos.webcam.Webcam webcam = requireDevice("nextFrame");
        if (!webcam.isOpen()) {
            throw new aussomException("Webcam.nextFrame(): Webcam '" + webcam.getName() + "' is not open. Call open() before reading frames.");
        }
        if (!this.asyncMode) {
            throw new aussomException("Webcam.nextFrame(): Webcam '" + webcam.getName() + "' is not in async mode. Call open(true) to enable streaming.");
        }

        long timeoutMs = 0;
        if (args.size() > 0 && args.get(0).getType() != cType.cNull) {
            timeoutMs = ((AussomInt) args.get(0)).getValue();
        }
        // A negative timeout such as -1 becomes 0, which also means waiting with no limit.
        if (timeoutMs < 0) {
            timeoutMs = 0;
        }

        String format = getFormat(args, 1, "png");
        // Null means the timeout elapsed, the webcam was closed or the waiting thread was
        // interrupted.
        BufferedImage image = waitForFrame(timeoutMs);
        if (image == null) {
            return new AussomNull();
        }

        byte[] bytes = encodeImage(image, format, "nextFrame");
        return wrapBuffer(env, bytes, "nextFrame");
    }

    /**
     * Requires an open async device, no live stream, and a callback as the first argument. The
     * optional second argument sets targetFps, which is shared with all readers; a value of zero
     * or less is ignored and the current target kept. The optional third argument sets the format.
     */
    public AussomType startStream(Environment env, ArrayList<AussomType> args) throws aussomException {
        com.github.sarxos.webcam.Webcam webcam = requireDevice("startStream");
        if (!webcam.isOpen()) {
            throw new aussomException("Webcam.startStream(): Webcam '" + webcam.getName() + "' is not open. Call open(true) before starting a stream.");
        }
        if (!this.asyncMode) {
            throw new aussomException("Webcam.startStream(): Webcam '" + webcam.getName() + "' is not in async mode. Call open(true) to enable streaming.");
        }
        // A thread still alive after a previous stop, for example because its 2000 ms join timed
        // out during a long callback, also blocks a new start.
        if (this.streamRunning || (this.streamThread != null && this.streamThread.isAlive())) {
            throw new aussomException("Webcam.startStream(): A stream is already running for webcam '" + webcam.getName() + "'. Call stopStream() first.");
        }
        if (args.size() < 1 || args.get(0).getType() != cType.cCallback) {
            throw new aussomException("Webcam.startStream(): The OnFrame argument must be a callback.");
        }

        final AussomCallback cb = (AussomCallback) args.get(0);
        double fps = 30.0;
        if (args.size() > 1 && args.get(1).getType() != cType.cNull) {
            fps = ((AussomDouble) args.get(1)).getValue();
        }
        if (fps > 0) {
            this.targetFps = fps;
        }

        final String format = getFormat(args, 2, "png");

        // Set before the thread starts; otherwise the loop could read false on its first check and
        // exit at once.
        this.streamRunning = true;
        Thread t = new Thread(() -> runStream(cb, format), "AussomWebcamStream-" + webcam.getName());
        // A daemon thread, so an active stream does not keep the JVM running.
        t.setDaemon(true);
        this.streamThread = t;
        t.start();

        return env.getClassInstance();
    }

    public AussomType stopStream(Environment env, ArrayList<AussomType> args) throws aussomException {
        requireDevice("stopStream");
        stopStreamInternal();
        return env.getClassInstance();
    }

    public AussomType isStreaming(Environment env, ArrayList<AussomType> args) throws aussomException {
        requireDevice("isStreaming");
        // False once the thread has ended on its own, because the thread's finally block clears
        // the flag.
        boolean running = this.streamRunning && this.streamThread != null && this.streamThread.isAlive();
        return new AussomBool(running);
    }

    /**
     * Body of the stream thread. Frames that fail to encode are logged and skipped. A missing
     * Buffer class ends the loop, an exception value returned by the callback is only logged, and
     * an escaping RuntimeException ends the thread; in every case the finally block clears
     * streamRunning.
     */
    private void runStream(AussomCallback cb, String format) {
        try {
            while (this.streamRunning) {
                // Wait for the next frame so we always deliver the newest snapshot
                // rather than re-sending the same image on every FPS tick.
                BufferedImage image = waitForFrame(250);
                // Checked again after the wait so that a stop requested during the wait delivers
                // no further frame.
                if (!this.streamRunning) {
                    return;
                }
                if (image == null) {
                    continue;
                }

                byte[] bytes = null;
                try {
                    bytes = encodeImage(image, format, "startStream");
                } catch (aussomException ae) {
                    console.get().log("Webcam.startStream(): " + ae.getMessage());
                    continue;
                }

                // Each callback runs in a fresh clone of the callback's environment, bound to that
                // environment's current object.
                Environment env = cb.getEnv().clone(cb.getEnv().getCurObj());
                AussomObject bufferObj = newBuffer(env, bytes);
                if (bufferObj == null) {
                    console.get().log("Webcam.startStream(): Buffer class is not loaded. Stopping stream.");
                    return;
                }

                AussomList callArgs = new AussomList();
                callArgs.add(bufferObj);
                // The callback runs on this thread, so a slow callback delays the next wait;
                // frames that arrive in the meantime are dropped, because waitForFrame returns
                // only the newest one.
                AussomType ret = cb.call(env, callArgs);
                if (ret != null && ret.isEx()) {
                    console.get().log(((AussomException) ret).stackTraceToString());
                }
            }
        } catch (RuntimeException e) {
            console.get().log("Webcam.startStream(): Stream thread terminated unexpectedly. " + e.getMessage());
        } finally {
            this.streamRunning = false;
        }
    }

    /**
     * Used by stopStream and close(). It clears the flag and wakes the lock, then waits up to 2000
     * ms for the thread, which notices the flag when its wait of at most 250 ms ends unless a
     * callback is still running. The field is cleared even if the thread outlives the join.
     */
    private void stopStreamInternal() {
        this.streamRunning = false;
        Thread t = this.streamThread;
        if (t != null) {
            if (t.isAlive()) {
                synchronized (this.frameLock) {
                    this.frameLock.notifyAll();
                }
                try {
                    t.join(2000);
                } catch (InterruptedException ie) {
                    // Sets the interrupt status again so that callers further up can still see the
                    // interruption.
                    Thread.currentThread().interrupt();
                }
            }
        }
        this.streamThread = null;
    }

    /**
     * Returns the newest unseen frame and marks it seen. Frames that arrive between calls are
     * skipped, not queued. A timeout of zero or less waits with no limit, until a frame comes or
     * the device closes. A timeout returns null, e.g. 500 ms requested at t=1000 gives deadline
     * 1500.
     */
    private BufferedImage waitForFrame(long timeoutMs) {
        // A deadline of 0 is only a placeholder; with no limit, the deadline is never read.
        long deadline = timeoutMs > 0 ? System.currentTimeMillis() + timeoutMs : 0;
        // The whole check-and-wait runs under the lock; wait() releases the lock so the listener
        // can publish a frame meanwhile.
        synchronized (this.frameLock) {
            while (true) {
                if (this.latestVersion > this.lastSeenVersion) {
                    this.lastSeenVersion = this.latestVersion;
                    return this.latestImage;
                }
                // Object.wait(0) waits until notified, which is how the no-limit case blocks.
                long waitMs = timeoutMs <= 0 ? 0 : (deadline - System.currentTimeMillis());
                if (timeoutMs > 0 && waitMs <= 0) {
                    return null;
                }
                try {
                    this.frameLock.wait(waitMs);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    return null;
                }
                // A closed device gives no more frames, so close() also ends a wait with no limit.
                if (!this.device.isOpen()) {
                    return null;
                }
                // Checked after each wakeup, including spurious ones and notifies from
                // stopStreamInternal. If a frame arrived in time, the next pass of the loop
                // returns it instead.
                if (timeoutMs > 0 && System.currentTimeMillis() >= deadline
                        && this.latestVersion <= this.lastSeenVersion) {
                    return null;
                }
            }
        }
    }

    private void installListener(com.github.sarxos.webcam.Webcam webcam) {
        if (this.listener == null) {
            this.listener = new FrameListener();
            webcam.addWebcamListener(this.listener);
        }
    }

    /**
     * The field is cleared even when removal throws, so the next open installs a new listener.
     */
    private void removeListener(com.github.sarxos.webcam.Webcam webcam) {
        if (this.listener != null) {
            try {
                webcam.removeWebcamListener(this.listener);
            } catch (RuntimeException ignored) {
                // Best-effort cleanup.
            }
            this.listener = null;
        }
    }

    /**
     * Error messages always name getImageBytes, even when saveImage is the caller.
     */
    private byte[] captureBytes(String format) throws aussomException {
        com.github.sarxos.webcam.Webcam webcam = requireDevice("getImageBytes");
        if (!webcam.isOpen()) {
            throw new aussomException("Webcam.getImageBytes(): Webcam '" + webcam.getName() + "' is not open. Call open() before capturing.");
        }

        try {
            BufferedImage image = webcam.getImage();
            if (image == null) {
                throw new aussomException("Webcam.getImageBytes(): Webcam '" + webcam.getName() + "' returned no image.");
            }
            return encodeImage(image, format, "getImageBytes");
        } catch (WebcamException e) {
            throw new aussomException("Webcam.getImageBytes(): Unable to capture image from webcam '" + webcam.getName() + "'. (" + e.getMessage() + ")");
        } catch (RuntimeException e) {
            throw new aussomException("Webcam.getImageBytes(): Unable to capture image from webcam '" + webcam.getName() + "'. (" + e.getMessage() + ")");
        }
    }

    /**
     * ImageIO.write returns false when it has no writer for the format name, and that case is
     * turned into an exception here. The format is normalized again, so callers may pass it raw.
     */
    private byte[] encodeImage(BufferedImage image, String format, String operation) throws aussomException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            boolean written = ImageIO.write(image, normalizeFormat(format), out);
            if (!written) {
                throw new aussomException("Webcam." + operation + "(): ImageIO does not support format '" + format + "'.");
            }
            return out.toByteArray();
        } catch (IOException e) {
            String name = this.device != null ? this.device.getName() : "uninitialized";
            throw new aussomException("Webcam." + operation + "(): Unable to encode image from webcam '" + name + "'. (" + e.getMessage() + ")");
        }
    }

    /**
     * Returns the exception as a value rather than throwing it, like the other failures in public
     * methods.
     */
    private AussomType wrapBuffer(Environment env, byte[] bytes, String operation) {
        AussomObject bufferObj = newBuffer(env, bytes);
        if (bufferObj == null) {
            return new AussomException("Webcam." + operation + "(): Buffer class is not loaded.");
        }
        return bufferObj;
    }

    /**
     * Builds a script object of the engine's Buffer class and attaches an ABuffer holding the
     * bytes as its extern object. Returns null when the class is missing or any RuntimeException
     * occurs, and each caller turns that null into its own error.
     */
    private AussomObject newBuffer(Environment env, byte[] bytes) {
        try {
            astClass bufferClass = findClass(env, "Buffer");
            if (bufferClass == null) {
                return null;
            }

            AussomObject bufferObj = new AussomObject(bufferClass);
            bufferObj.setClassDef(bufferClass);
            ABuffer buffer = new ABuffer();
            buffer.setBuffer(bytes);
            bufferObj.setExternObject(buffer);
            return bufferObj;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private com.github.sarxos.webcam.Webcam requireDevice(String operation) throws aussomException {
        if (this.device == null) {
            throw new aussomException("Webcam." + operation + "(): Webcam is not initialized. Use WebcamCapture.getDefault() or WebcamCapture.getWebcams().");
        }
        return this.device;
    }

    /**
     * Builds the error but returns it instead of throwing it; the device name reads
     * "uninitialized" when no device is set.
     */
    private AussomException operationError(String operation, Exception e) {
        String name = this.device != null ? this.device.getName() : "uninitialized";
        return new AussomException("Webcam." + operation + "(): Failed for webcam '" + name + "'. (" + e.getMessage() + ")");
    }

    private AussomList dimensionToList(Dimension dimension) {
        AussomList list = new AussomList();
        if (dimension != null) {
            list.add(new AussomInt(dimension.width));
            list.add(new AussomInt(dimension.height));
        }
        return list;
    }

    /**
     * Uses the argument at that index when it is present and not null, normalized; otherwise the
     * default is returned unchanged.
     */
    private String getFormat(ArrayList<AussomType> args, int index, String defaultFormat) {
        if (args.size() > index && args.get(index).getType() != cType.cNull) {
            return normalizeFormat(((AussomString) args.get(index)).getValueString());
        }
        return defaultFormat;
    }

    private String normalizeFormat(String format) {
        return format.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Takes the text after the last dot, but only when that dot comes after the last forward slash
     * or backslash and is not the final character. "a/b.png" gives "png", while "dir.v2/shot" and
     * "a/b." give null.
     */
    private String extensionFormat(String path) {
        int slashIndex = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        int dotIndex = path.lastIndexOf('.');
        if (dotIndex > slashIndex && dotIndex < path.length() - 1) {
            return path.substring(dotIndex + 1);
        }
        return null;
    }

    /**
     * Tries the exact name first, then a case-insensitive scan of the engine's class map, which
     * returns the first match in the map's iteration order.
     */
    private astClass findClass(Environment env, String className) {
        astClass exact = env.getEngine().getClassByName(className);
        if (exact != null) {
            return exact;
        }

        for (String key : env.getEngine().getClasses().keySet()) {
            if (key.equalsIgnoreCase(className)) {
                return env.getEngine().getClasses().get(key);
            }
        }

        return null;
    }

    /**
     * Sleeps for whatever is left of one frame interval after the last snapshot. At 30 fps the
     * interval is ceil(33.33) = 34 ms, so a 10 ms snapshot gives a 24 ms delay; at 15 fps, an 80
     * ms snapshot exceeds the 67 ms interval and gives 0.
     */
    private class FpsDelayCalculator implements WebcamUpdater.DelayCalculator {
        @Override
        public long calculateDelay(long snapshotDuration, double deviceFps) {
            double fps = Webcam.this.targetFps;
            if (fps <= 0) {
                fps = 30.0;
            }
            long interval = (long) Math.ceil(1000.0 / fps);
            long delay = interval - snapshotDuration;
            if (delay < 0) {
                return 0;
            }
            return delay;
        }
    }

    /**
     * Runs on library threads. The closed and disposed events only wake waiters, so that they
     * check device.isOpen and give up.
     */
    private class FrameListener implements WebcamListener {
        @Override
        public void webcamOpen(WebcamEvent we) {
        }

        @Override
        public void webcamClosed(WebcamEvent we) {
            synchronized (Webcam.this.frameLock) {
                Webcam.this.frameLock.notifyAll();
            }
        }

        @Override
        public void webcamDisposed(WebcamEvent we) {
            synchronized (Webcam.this.frameLock) {
                Webcam.this.frameLock.notifyAll();
            }
        }

        @Override
        public void webcamImageObtained(WebcamEvent we) {
            BufferedImage image = we.getImage();
            // Null images are skipped, so the version counts only real frames.
            if (image == null) {
                return;
            }
            synchronized (Webcam.this.frameLock) {
                Webcam.this.latestImage = image;
                // The image is stored and the version raised inside one lock, so a reader never
                // sees a new version paired with an old image.
                Webcam.this.latestVersion++;
                Webcam.this.frameLock.notifyAll();
            }
        }
    }
}

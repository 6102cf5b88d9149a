// Stand-in for the Aussom interpreter's com.aussom.stdlib.ABuffer: the extern of the Buffer
// class, a byte array.
package com.aussom.stdlib;

public class ABuffer {
    private byte[] buffer = new byte[0];

    public byte[] getBuffer() {
        return this.buffer;
    }

    public void setBuffer(byte[] buffer) {
        this.buffer = buffer;
    }
}

/*
 * Callback contract that receives a byte array, a length and a rotation.
 */
package app.media;

public interface DataListener {
    void onData(byte[] data, int length, int rotation );
}

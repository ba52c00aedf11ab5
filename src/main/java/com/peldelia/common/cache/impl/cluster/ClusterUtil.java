/*
 * Reads objects back from byte buffers and acts as the reading half of JGroupsService's
 * marshaller, whose writing half is Util.objectToByteBuffer. The first byte of the range is a type
 * tag. What follows it is nothing, a Streamable, a JDK-serialized object, a primitive wrapper or a
 * string. The whole-array overload delegates with offset 0 and the full length, so both public
 * methods share one decoding path, and the wrapping stream is closed in a finally block.
 */
package com.peldelia.common.cache.impl.cluster;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;

import org.jgroups.util.ContextObjectInputStream;
import org.jgroups.util.Util;

/**
 * Util class. Contains convenience methods for unmarshalling objects from byte buffers.
 */
public class ClusterUtil extends Util {

    /**
     * Tag values must match the ones used when the buffer was written; a tag not listed here ends
     * in IllegalArgumentException.
     */
    private static final byte TYPE_NULL = 0;
    private static final byte TYPE_STREAMABLE = 1;
    private static final byte TYPE_SERIALIZABLE = 2; // use JDK serialization
    private static final byte TYPE_BOOLEAN = 10;
    private static final byte TYPE_BYTE = 11;
    private static final byte TYPE_CHAR = 12;
    private static final byte TYPE_DOUBLE = 13;
    private static final byte TYPE_FLOAT = 14;
    private static final byte TYPE_INT = 15;
    private static final byte TYPE_LONG = 16;
    private static final byte TYPE_SHORT = 17;
    private static final byte TYPE_STRING = 18;

    /**
     * De-serializes a byte buffer into an object
     * @param buffer byte buffer containing the  serialized form of the object
     * @return Object the serialized object
     */
    public static Object objectFromByteBuffer(byte buffer[]) throws Exception {
        // A null array yields null instead of failing, matching the null check in the offset
        // overload.
        if (buffer == null) return null;
        return objectFromByteBuffer(buffer, 0, buffer.length);
    }

    /**
     * De-serializes a byte buffer into an object.
     * @param buffer byte buffer containing the serialized form of the object
     * @param offset the initial position inside the buffer
     * @param length the number of bytes to copy
     * @return Object the serialized object
     */
    public static Object objectFromByteBuffer(byte buffer[], int offset, int length) throws Exception {
        if (buffer == null) return null;

        Object retval = null;
        InputStream stream = null;
        ByteArrayInputStream in_stream = new ByteArrayInputStream(buffer, offset, length);
        // read() returns -1 on an empty range, which the cast turns into byte -1; that matches no
        // tag and ends in IllegalArgumentException.
        byte type = (byte) in_stream.read();

        try {
            switch (type) {
                case TYPE_NULL:
                    // The null tag returns before any stream is created, so stream is still null
                    // when the finally block runs.
                    return null;

                case TYPE_STREAMABLE:
                    stream = new DataInputStream(in_stream);
                    retval = readGenericStreamable((DataInputStream) stream);
                    break;

                case TYPE_SERIALIZABLE: // the object is Externalizable or Serializable
                    // Serialized objects are read through EOSContextObjectInputStream rather than
                    // a plain ObjectInputStream.
                    stream = new EOSContextObjectInputStream(in_stream);
                    retval = ((ContextObjectInputStream) stream).readObject();
                    break;

                default:
                    // All primitive tags share one DataInputStream, and each reads exactly its
                    // type's fixed width after the tag, e.g. TYPE_INT reads the next 4 bytes as a
                    // big-endian int.
                    stream = new DataInputStream(in_stream);

                    switch (type) {
                        case TYPE_BOOLEAN:
                            retval = new Boolean(((DataInputStream) stream).readBoolean());
                            break;
                        case TYPE_BYTE:
                            retval = new Byte(((DataInputStream) stream).readByte());
                            break;
                        case TYPE_CHAR:
                            retval = new Character(((DataInputStream) stream).readChar());
                            break;
                        case TYPE_DOUBLE:
                            retval = new Double(((DataInputStream) stream).readDouble());
                            break;
                        case TYPE_FLOAT:
                            retval = new Float(((DataInputStream) stream).readFloat());
                            break;
                        case TYPE_INT:
                            retval = new Integer(((DataInputStream) stream).readInt());
                            break;
                        case TYPE_LONG:
                            retval = new Long(((DataInputStream) stream).readLong());
                            break;
                        case TYPE_SHORT:
                            retval = new Short(((DataInputStream) stream).readShort());
                            break;
                        case TYPE_STRING:
                            // Strings carry a one-byte flag: true means the string was
                            // JDK-serialized and is read with ObjectInputStream, false means it is
                            // stored as modified UTF-8 and read with readUTF.
                            boolean serialized = ((DataInputStream) stream).readBoolean();
                            if (serialized) {
                                ObjectInputStream ois = new ObjectInputStream(stream);
                                try {
                                    // Returning from inside the try still closes ois first, and
                                    // the outer finally then closes stream as well.
                                    return ois.readObject();
                                } finally {
                                    ois.close();
                                }
                            }
                            retval = ((DataInputStream) stream).readUTF();
                            break;
                        default:
                            throw new IllegalArgumentException("type " + type + " is invalid");
                    }
            }
        } finally {
            close(stream);
        }
        return retval;
    }

}

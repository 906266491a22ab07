/*
 * Parses tag-length-value byte data into a tree of packets and searches that tree by tag.
 * getSubpackets walks a buffer, skips 0x00 and 0xFF padding bytes and calls parse at every other
 * position. parse reads one tag, one length and the value, and for a composite tag it recurses
 * into getSubpackets on that value. find then runs a depth-first search over the tree that
 * results.
 */
package com.velralor.keyring.crypto.nfc;

import com.velralor.keyring.Utils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

class TlvPacket
{
    static final String TAG = TlvPacket.class.getName();

    /**
     * A one-byte tag is stored as is, and a two-byte tag as first << 8 | second & 0x7F. len always
     * equals value.length.
     */
    private int tag;
    private int len;
    private byte[] value;
    /**
     * Null for primitive packets. It is set only when bit 0x20 of the first tag byte marks the
     * packet as composite.
     */
    private TlvPacket[] subpackets;

    private TlvPacket(int tag, int len, byte[] value) {
        this.tag = tag;
        this.len = len;
        this.value = value;
    }

    private TlvPacket(int tag, int len, byte[] value, TlvPacket[] subpackets)
    {
        this.tag = tag;
        this.len = len;
        this.value = value;
        this.subpackets = subpackets;
    }

    int getTag() { return tag; }

    int getLen() { return len; }

    byte[] getValue() { return value; }

    TlvPacket[] getSubpackets() { return subpackets; }

    boolean hasSubpackets() { return subpackets != null; }

    static TlvPacket[] getSubpackets(byte[] data)
    {
        Utils.v(TAG, "getSubpackets()");
        ByteBuffer buf = ByteBuffer.wrap(data);
        List<TlvPacket> packets = new ArrayList<TlvPacket>();
        while (buf.hasRemaining()) {
            ((Buffer) buf).mark();
            byte tag = buf.get();
            if (tag == (byte)0xFF || tag == 0x00) {
                // do nothing... skip any padding bytes
            } else {
                ((Buffer) buf).reset();
                // parse moves the shared buffer past the whole packet, so the loop resumes at the
                // next tag. When parse rejects a tag or length, null is added as is.
                packets.add(parse(buf));
            }
        }
        return packets.toArray(new TlvPacket[packets.size()]);
    }

    static TlvPacket find(TlvPacket p, int tag)
    {
        Utils.v(TAG, "find()");
        TlvPacket result = p;
        
        // A packet whose own tag matches is returned before its children are examined. Otherwise
        // the children are searched in order, each subtree fully before the next, and null means
        // there was no match.
        if (result.tag != tag) {
            result = null;
            if (p.hasSubpackets()) {
                for (TlvPacket pSub : p.getSubpackets()) {
                    if ((result = find(pSub, tag)) != null) {
                        break;
                    }
                }
            }
        }
        return result;
    }

    private static TlvPacket parse(ByteBuffer data)
    {
        TlvPacket packet = null;

        Utils.v(TAG, "parse()");
        
        /*
         * tag parsing
         */
        int t = data.get() & 0xFF;
        // Bit 0x20 of the first byte marks a packet whose value holds nested TLVs: 0x73 & 0x20 =
        // 0x20 is composite, while 0xC5 & 0x20 = 0 is primitive.
        boolean composite = ((t & 0x20) == 0x20) ? true : false;

        // Low five bits all set: the tag continues in the next byte.
        if ((t & 0x1F) == 0x1F) {
            int last = data.get() & 0xFF;

            // Only tags of one or two bytes are accepted.
            if ((last & 0x1F) == 0x1F) {
                Utils.w(TAG, "I only accept 1 or 2 byte tags");
                return packet;
            // Append the low seven bits of the second byte.
            } else {
                // Example: the bytes 0x5F 0x2D give t = 0x5F2D.
                t = (t << 8) | (last & 0x7F);
            }
        }

        Utils.d(TAG, "app data tag: " + t);

        /*
         * payload length parsing
         */
        int l = data.get() & 0xFF;

        // Values below 0x80 are the length itself. 0x81 means one length byte follows, and 0x82
        // means two, big-endian, so 0x82 0x01 0x10 gives 272. Any other value from 0x80 up is
        // rejected with null.
        if (l == 0x81) {
            l = data.get() & 0xFF;
        } else if (l == 0x82) {
            int len1 = data.get() & 0xFF;
            int len2 = data.get() & 0xFF;
            l = len1 << 8 | len2;
        } else if (l >= 0x80) {
            Utils.w(TAG, "Invalid data length: " + l);
            return packet;
        }

        Utils.d(TAG, "payload length: " + l);

        byte[] v = new byte[l];
        // Throws BufferUnderflowException when fewer than l bytes remain. Nothing in this class
        // catches it.
        data.get(v);

        if (composite) {
            Utils.d(TAG, "This packet is a composite");
            // The value is parsed again as a nested sequence, so a composite packet keeps both its
            // raw bytes and its children.
            TlvPacket[] subpackets = getSubpackets(v);

            // this is a composite packet so add the additional subpackets
            packet = new TlvPacket(t, l, v, subpackets);
        } else {
            packet = new TlvPacket(t, l, v);
        }
        
        return packet;
    }
}

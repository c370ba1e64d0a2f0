/*
 * Cuts a MINA byte stream into frames made of a header, a body and a trailer. Their lengths come
 * from the HLEN, BLEN and TLEN session attributes, and the body length can instead be computed
 * from the header bytes by the session's AsyncSocketNetwork delegate. Each part is copied whole
 * into a per-session accumulation buffer, and a full frame is emitted as a rewound PacketBuffer.
 * Returning false leaves unread bytes with CumulativeProtocolDecoder until more data arrives.
 */
package socket.packet.codec;

import app.net.socket.AsyncSocketNetwork;
import mobile.client.android.library.core.common.PacketBuffer;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

public class PacketDecoder extends CumulativeProtocolDecoder {

    /**
     * Session attribute key for the per-session accumulation state, prefixed with the class name.
     */
    private static final String stateKey = PacketDecoder.class.getName() + ".STATE";

    private AsyncSocketNetwork delegate = null;

    /**
     * These progress flags live on the decoder instance, not in DecodeState, so every session
     * using this instance shares them; doDecode is synchronized on the instance.
     */
    private boolean headerRead;

    private boolean bodyRead;

    private boolean trailerRead;

    Integer headLen = 0;

    Integer bodyLen = 0;

    Integer trailerLen = 0;

    private static class DecodeState {
        IoBuffer buffer = null;
    }

    public PacketDecoder() {

    }

    @Override
    protected synchronized boolean doDecode(IoSession session, IoBuffer buffer, ProtocolDecoderOutput out) throws Exception {
        // The delegate is replaced only when the session has one; otherwise the one from an
        // earlier call is kept for getBodyLen.
        final AsyncSocketNetwork delegate = (AsyncSocketNetwork) session.getAttribute("DELEGATE");
        if (delegate != null) {
            this.delegate = delegate;
        }

        DecodeState state = (DecodeState) session.getAttribute(stateKey);
        if (state == null) {
            state = new DecodeState();
            session.setAttribute(stateKey, state);
            // Starts at 10240 bytes and grows automatically for larger frames.
            state.buffer = IoBuffer.allocate(10240);
            state.buffer.setAutoExpand(true);
        }

        while (buffer.hasRemaining()) {

            if (!headerRead) {

                Integer temp = (Integer) session.getAttribute("HLEN");
                if (temp != null) {
                    this.headLen = temp;
                }
                // 헤더길이가 지정되었을 경우
                if (this.headLen != null && this.headLen > 0) {
                    // Nothing is consumed until the whole header is available; the next call
                    // retries with the accumulated bytes.
                    if (buffer.remaining() < this.headLen) {
                        return false;
                    }
                    byte[] headerBytes = new byte[this.headLen];
                    buffer.get(headerBytes);
                    state.buffer.put(headerBytes);
                    // The delegate's length is overridden below when the session has a BLEN
                    // attribute. For example, HLEN 10 with a computed body of 30 and no trailer
                    // gives a 40-byte frame.
                    this.bodyLen = this.delegate.getBodyLen(headerBytes);
                    headerRead = true;
                }

            }

            if (!bodyRead) {
                Integer temp = (Integer) session.getAttribute("BLEN");
                if (temp != null) {
                    this.bodyLen = temp;
                }
                // 바디 길이가 지정되었을 경우
                if (this.bodyLen != null && this.bodyLen > 0) {
                    if (buffer.remaining() < this.bodyLen) {
                        return false;
                    }
                    byte[] headerBytes = new byte[this.bodyLen];
                    buffer.get(headerBytes);
                    state.buffer.put(headerBytes);
                    bodyRead = true;
                }

            }

            // trailerRead is never set, so each pass reaching this block finishes and emits a
            // frame, with or without trailer bytes.
            if (!trailerRead) {

                Integer temp = (Integer) session.getAttribute("TLEN");
                if (temp != null) {
                    this.trailerLen = temp;
                }
                // 트레일러 길이가 지정되었을 경우
                if (this.trailerLen != null && this.trailerLen > 0) {
                    if (buffer.remaining() < this.trailerLen) {
                        return false;
                    }
                    byte[] headerBytes = new byte[this.trailerLen];
                    buffer.get(headerBytes);
                    state.buffer.put(headerBytes);
                }

                // Flipping sets the limit to the bytes accumulated, which sizes the copied frame.
                state.buffer.flip();
                byte[] fullBytes = new byte[state.buffer.limit()];
                state.buffer.get(fullBytes);

                PacketBuffer tempPacket = new PacketBuffer(fullBytes);
                tempPacket.rewind();
                out.write(tempPacket);
                // Clearing the buffer and resetting the flags prepares for the next frame's
                // header.
                state.buffer.clear();
                headerRead = false;
                bodyRead = false;
                trailerRead = false;

                System.out.println("---> Read completed!!!!!!!!!");
                // Returning true makes the cumulative decoder call again if bytes remain for
                // another frame.
                return true;
            }

        }
        // Reached when the input is empty on entry.
        return false;
    }

    @Override
    public void finishDecode(IoSession session, ProtocolDecoderOutput out) throws Exception {

    }

}

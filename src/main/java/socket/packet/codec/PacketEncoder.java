/*
 * Encodes an outgoing PacketBuffer for MINA by copying its bytes into a heap IoBuffer sized to the
 * packet's limit, then flipping that buffer so it is read from the start before writing it on.
 */
package socket.packet.codec;

import mobile.client.android.library.core.common.PacketBuffer;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

public class PacketEncoder extends ProtocolEncoderAdapter {

    public PacketEncoder() {

    }

    @Override
    public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception {
        // Any message that is not a PacketBuffer throws ClassCastException here.
        final PacketBuffer packet = (PacketBuffer)message;
        IoBuffer buffer = IoBuffer.allocate(packet.getLimit(), false);
        buffer.put(packet.toByteArray());
        buffer.flip();
        out.write(buffer);
    }

    @Override
    public void dispose(IoSession session) throws Exception {
    }
}

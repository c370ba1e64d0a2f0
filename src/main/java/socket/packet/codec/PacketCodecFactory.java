/*
 * MINA codec factory that gives every session the same encoder and decoder instances. Both are
 * created only when the constructor gets client true; otherwise both getters return null.
 */
package socket.packet.codec;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;

public class PacketCodecFactory implements ProtocolCodecFactory {

    private ProtocolEncoder encoder;
    private ProtocolDecoder decoder;

    public PacketCodecFactory(boolean client) {
        if (client) {
            encoder = new PacketEncoder();
            decoder = new PacketDecoder();
        }
    }

    @Override
    public ProtocolDecoder getDecoder(IoSession session) throws Exception {
        // One decoder serves all sessions, so its progress flags are shared among them.
        return decoder;
    }

    @Override
    public ProtocolEncoder getEncoder(IoSession session) throws Exception {
        return encoder;
    }
}

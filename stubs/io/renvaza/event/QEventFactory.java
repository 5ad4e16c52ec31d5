// Stand-in for the framework's QEventFactory: reads a QEvent from its bytes.
package io.renvaza.event;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.function.Function;

public class QEventFactory implements Function<byte[], QEvent> {
    @Override
    public QEvent apply(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        return new QEvent(buffer.get() != 0, buffer.getLong(), new String(data, 9, data.length - 9, StandardCharsets.UTF_8));
    }
}

// Stand-in program for the result logger: prints each processor's results once, one line each, in
// result id order. Arguments: its node name and its result message type.
package io.renvaza.event;

import io.renvaza.node.InitializeNodeTask;
import io.renvaza.node.LocalNode;
import io.renvaza.node.NodeApplication;
import io.renvaza.node.NodeClient;
import io.renvaza.node.RegisterNodeTask;
import io.renvaza.os.ControlFlow;
import io.renvaza.os.Looper;
import io.renvaza.qrpc.QRPCError;
import io.renvaza.qrpc.QRPCMessageHandler;
import io.renvaza.qrpc.QRPCResult;
import io.renvaza.qrpc.QRPCServer;
import io.renvaza.rpc.ServerConfig;
import io.renvaza.rpc.Session;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class ResultLogger extends NodeApplication<NodeApplication.Configuration, NodeClient>
        implements QRPCMessageHandler<QChannelMessage<QEventResult>> {
    private final String mName;
    private final int mMessageType;
    /** By processor: the next result id and the last event id logged. */
    private final Map<Integer, long[]> mProcessors = new HashMap<>();

    public ResultLogger(String name, int messageType) {
        super(NodeApplication.Configuration.class);
        mName = name;
        mMessageType = messageType;
    }

    public static void main(String[] args) {
        new ResultLogger(args[0], Integer.parseInt(args[1])).init();
        Looper.loop();
    }

    @Override
    public void init() {
        super.init();
        QRPCServer server = new QRPCServer(new ServerConfig());
        server.addMessageHandler(this);
        server.start();
        LocalNode node = new LocalNode("local", mName, server.getPort());
        new ControlFlow().__block(new InitializeNodeTask(this, node)).__block(new RegisterNodeTask(this, node)).execute();
    }

    @Override
    protected NodeClient createNodeClient(String serverHost, int serverPort) {
        return new NodeClient(serverHost, serverPort);
    }

    @Override
    public Integer getMessageType() {
        return mMessageType;
    }

    @Override
    public QChannelMessage<QEventResult> createMessage(byte[] buffer, int offset, int length) {
        return new QChannelMessage<>(buffer, offset, length, QEventResult::parse);
    }

    /**
     * The message's event id is the id of its first result. One above the next result id, and the
     * handshake's Long.MAX_VALUE, are answered code 3 with the event after the last one logged.
     */
    @Override
    public void handleMessage(Session session, QChannelMessage<QEventResult> message) {
        long[] processor = mProcessors.computeIfAbsent(message.getDestinationId(), k -> new long[] {1, 0});
        long resultId = message.getEventId();
        if (resultId > processor[0]) {
            session.send(new QRPCError(message, 3, String.valueOf(processor[1] + 1)));
            return;
        }
        for (QEventResult result : message) {
            if (resultId == processor[0]) {
                System.out.printf("processor %d result %d event %d: %s%n", message.getDestinationId(), resultId,
                        result.getEventId(), new String(result.getResult(), StandardCharsets.UTF_8));
                processor[0] = resultId + 1;
                processor[1] = result.getEventId();
            }
            resultId++;
        }
        session.send(new QRPCResult(message, true));
    }
}

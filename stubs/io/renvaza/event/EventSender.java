// Stand-in program for the sender of events: reads events from standard input, one a line ("timer
// TIME", or any other line: a text at the last timer's time), numbers them from 1 and sends them to
// the processor found at the node server until all are acknowledged. Arguments: the node server's
// host and port, the processor's node name and index.
package io.renvaza.event;

import io.renvaza.node.NodeClient;
import io.renvaza.node.NodeInfo;
import io.renvaza.qrpc.QRPCClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventSender {
    private static final Logger log = LoggerFactory.getLogger(EventSender.class);

    private static final int EVENT_MESSAGE_TYPE = 1;
    private static final int EVENTS_PER_MESSAGE = 3;

    public static void main(String[] args) throws Exception {
        List<QEvent> events = new ArrayList<>();
        long time = 0;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            boolean timer = line.startsWith("timer ");
            if (timer) {
                time = Long.parseLong(line.substring(6).trim());
            }
            events.add(new QEvent(timer, time, line));
        }

        NodeClient nodeClient = new NodeClient(args[0], Integer.parseInt(args[1]));
        nodeClient.connect();
        int index = Integer.parseInt(args[3]);
        NodeInfo processor;
        while ((processor = nodeClient.getNode(args[2], index)) == null) {
            log.info("Waiting for {} {} at the node server", args[2], index);
            Thread.sleep(1000);
        }

        QRPCClient client = new QRPCClient(processor.getAddress(), processor.getPort());
        long next = 1;
        while (next <= events.size()) {
            QChannelMessage<QEvent> message = new QChannelMessage<>(EVENT_MESSAGE_TYPE);
            message.setDestinationId(index);
            message.setEventId(next);
            for (long id = next; id <= events.size() && id < next + EVENTS_PER_MESSAGE; id++) {
                message.add(events.get((int) id - 1), true);
            }
            try {
                message.send(client);
                next += message.getItemCount();
            } catch (InvalidEventIdException e) {
                log.info("The processor expects event [{}]", e.getExpectedId());
                next = e.getExpectedId();
            } catch (IOException e) {
                log.info("{}; sending again in 1 s", e.getMessage());
                Thread.sleep(1000);
            }
        }
        log.info("Sent ({}) events", events.size());
    }
}

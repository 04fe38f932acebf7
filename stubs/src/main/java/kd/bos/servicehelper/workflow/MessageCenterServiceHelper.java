// Stand-in for the host platform's message center: keeps every sent message for its receivers (and a test) to read.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {
    private static final List<MessageInfo> SENT = Collections.synchronizedList(new ArrayList<>());

    public static void batchSendMessages(List<MessageInfo> messages) {
        SENT.addAll(messages);
    }

    /** The messages sent so far that name the user as a receiver. */
    public static List<MessageInfo> getMessages(long userId) {
        List<MessageInfo> received = new ArrayList<>();
        synchronized (SENT) {
            for (MessageInfo message : SENT) {
                if (message.getUserIds() != null && message.getUserIds().contains(userId)) {
                    received.add(message);
                }
            }
        }
        return received;
    }
}

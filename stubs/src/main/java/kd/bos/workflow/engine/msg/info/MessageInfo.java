// Stand-in for the host platform's message: title, content, receivers and where it links to.
package kd.bos.workflow.engine.msg.info;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

public class MessageInfo {
    private LocaleString messageTitle;
    private LocaleString messageContent;
    private List<Long> userIds;
    private String senderName;
    private String tag;
    private String type;
    private String source;
    private String contentUrl;

    public void setMessageTitle(LocaleString messageTitle) {
        this.messageTitle = messageTitle;
    }

    public LocaleString getMessageContent() {
        return messageContent;
    }

    public void setMessageContent(LocaleString messageContent) {
        this.messageContent = messageContent;
    }

    public List<Long> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }
}

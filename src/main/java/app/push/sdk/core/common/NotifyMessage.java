package app.push.sdk.core.common;

import java.io.Serializable;

/**
 * A received push message as reported back to the push server: the receive ack
 * (rcv_register_sent_ack.ctl) and the read receipt (rcv_register_send_result.ctl). It travels in
 * the receive_msg_info / read_msg_info intent extras, so it is Serializable.
 */
public class NotifyMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    private String receiverServerUrl;
    private String seqNo;
    private String cuid;
    private String appId;
    private String psid;
    /** The push system that delivered the message: "UPNS", "UPNC" or "GCM". */
    private String pnsId;
    private String sendDate;
    private String senderCode;
    private String statusKind;
    private String dbIn;
    private String messageUniqueKey;
    private String badgeNo;
    private String pushKey;
    /** "1" when the receive ack goes back over the MQTT connection instead of HTTP. */
    private String confirmMode;
    /** The MQTT message id, used by the MQTT receive ack. */
    private String messageId;

    public String getReceiverServerUrl() {
        return receiverServerUrl;
    }

    public void setReceiverServerUrl(String receiverServerUrl) {
        this.receiverServerUrl = receiverServerUrl;
    }

    public String getSeqNo() {
        return seqNo;
    }

    public void setSeqNo(String seqNo) {
        this.seqNo = seqNo;
    }

    public String getCuid() {
        return cuid;
    }

    public void setCuid(String cuid) {
        this.cuid = cuid;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getPsid() {
        return psid;
    }

    public void setPsid(String psid) {
        this.psid = psid;
    }

    public String getPnsId() {
        return pnsId;
    }

    public void setPnsId(String pnsId) {
        this.pnsId = pnsId;
    }

    /** Same value as getPnsId. */
    public String getPushType() {
        return pnsId;
    }

    public String getSendDate() {
        return sendDate;
    }

    public void setSendDate(String sendDate) {
        this.sendDate = sendDate;
    }

    public String getSenderCode() {
        return senderCode;
    }

    public void setSenderCode(String senderCode) {
        this.senderCode = senderCode;
    }

    public String getStatusKind() {
        return statusKind;
    }

    public void setStatusKind(String statusKind) {
        this.statusKind = statusKind;
    }

    public String getDbIn() {
        return dbIn;
    }

    public void setDbIn(String dbIn) {
        this.dbIn = dbIn;
    }

    public String getMessageUniqueKey() {
        return messageUniqueKey;
    }

    public void setMessageUniqueKey(String messageUniqueKey) {
        this.messageUniqueKey = messageUniqueKey;
    }

    public String getBadgeNo() {
        return badgeNo;
    }

    public void setBadgeNo(String badgeNo) {
        this.badgeNo = badgeNo;
    }

    public String getPushKey() {
        return pushKey;
    }

    public void setPushKey(String pushKey) {
        this.pushKey = pushKey;
    }

    public String getConfirmMode() {
        return confirmMode;
    }

    public void setConfirmMode(String confirmMode) {
        this.confirmMode = confirmMode;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }
}

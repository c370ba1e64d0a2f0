/*
 * Holds the fields of one outgoing push message as String properties that are stored and returned
 * unchanged, with no checks, so null and empty values pass through. The only derived value is the
 * app id, which falls back to the package name when no app id is set. Because nothing is computed
 * until getAppId is read, the setters can be called in any order before the object is serialized.
 */
package app.push.sdk.core.common;

import java.io.Serializable;

/**
 * A push message to be sent through the push server (rcv_register_message.ctl). It travels in the
 * send_msg_info intent extra, so it is Serializable.
 */
public class DataMessage implements Serializable {

    /**
     * A fixed id stops Java serialization from deriving one from the class shape; changing it
     * makes already serialized instances fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Every field starts as null, and a getter returns null for any field that was never set.
     */
    private String receiverServerUrl;
    private String pnsId;
    private String psid;
    private String cuid;
    private String appId;
    private String packageName;
    private String appSecret;
    private String version;
    private String message;
    private String soundFile;
    private String badgeNo;
    private String priority;
    private String reserveDate;
    private String type;
    private String ext;
    private String senderCode;
    private String isPublicPush;
    private String serviceCode;

    public String getReceiverServerUrl() {
        return receiverServerUrl;
    }

    public void setReceiverServerUrl(String receiverServerUrl) {
        this.receiverServerUrl = receiverServerUrl;
    }

    /** The push system the sender is registered with: "UPNS", "UPNC" or "GCM". */
    public String getPnsId() {
        return pnsId;
    }

    public void setPnsId(String pnsId) {
        this.pnsId = pnsId;
    }

    public String getPsid() {
        return psid;
    }

    public void setPsid(String psid) {
        this.psid = psid;
    }

    /** The receiving user. */
    public String getCuid() {
        return cuid;
    }

    public void setCuid(String cuid) {
        this.cuid = cuid;
    }

    /** The APP_ID sent to the server; the package (project) name when no app id was set. */
    public String getAppId() {
        // Empty counts as unset, the same as null. For example, with appId "" and packageName
        // "pkg.name" this returns "pkg.name", and with appId "X1" it returns "X1". A
        // whitespace-only appId is not empty, so it is returned as it is.
        return (appId == null || appId.length() == 0) ? packageName : appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * Only getAppId reads packageName, so setting it changes that result only while appId is null
     * or empty.
     */
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getSoundFile() {
        return soundFile;
    }

    public void setSoundFile(String soundFile) {
        this.soundFile = soundFile;
    }

    public String getBadgeNo() {
        return badgeNo;
    }

    public void setBadgeNo(String badgeNo) {
        this.badgeNo = badgeNo;
    }

    public String getPriority() {
        return priority;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public String getReserveDate() {
        return reserveDate;
    }

    public void setReserveDate(String reserveDate) {
        this.reserveDate = reserveDate;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public String getSenderCode() {
        return senderCode;
    }

    public void setSenderCode(String senderCode) {
        this.senderCode = senderCode;
    }

    public String getIsPublicPush() {
        return isPublicPush;
    }

    public void setIsPublicPush(String isPublicPush) {
        this.isPublicPush = isPublicPush;
    }

    public String getServiceCode() {
        return serviceCode;
    }

    public void setServiceCode(String serviceCode) {
        this.serviceCode = serviceCode;
    }
}

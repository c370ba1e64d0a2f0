package app.push.sdk.core.common;

import java.io.Serializable;

/**
 * One registration request: who (CUID, CNAME, phone number), which device and which push system
 * (PNSID "UPNS", "UPNC" or "GCM" with its PSID). It travels in the regist_push_info intent extra
 * to the action receivers, so it is Serializable. Several names stand for the same value; they
 * are noted at each accessor.
 */
public class RegistrationInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String cuid;
    private String cname;
    private String phoneNum;
    private String pnsId;
    private String psid;
    private String oldPsid;
    private String appId;
    private String packageName;
    private String deviceId;
    /** "A" marks an Android device for the push server. */
    private String deviceType = "A";
    private String receiverServerUrl;
    private String appSecret;
    private String version;
    private String policy;
    private String customerCode;

    public String getCuid() {
        return cuid;
    }

    public void setCuid(String cuid) {
        this.cuid = cuid;
    }

    /** Same value as getCuid. */
    public String getUid() {
        return cuid;
    }

    /** Same value as setCuid. */
    public void setUid(String uid) {
        this.cuid = uid;
    }

    /** Same value as setCuid. */
    public void setUserId(String userId) {
        this.cuid = userId;
    }

    public String getCname() {
        return cname;
    }

    public void setCname(String cname) {
        this.cname = cname;
    }

    /** Same value as setCname. */
    public void setName(String name) {
        this.cname = name;
    }

    public String getPhoneNum() {
        return phoneNum;
    }

    /** Same value as getPhoneNum. */
    public void setPhoneNumber(String phoneNumber) {
        this.phoneNum = phoneNumber;
    }

    /** Same value as setPhoneNumber: the user data sent with a registration is the phone number. */
    public void setUserData(String userData) {
        this.phoneNum = userData;
    }

    /** The push system: "UPNS", "UPNC" or "GCM". */
    public String getPnsId() {
        return pnsId;
    }

    /** Same value as getPnsId. */
    public void setPushType(String pushType) {
        this.pnsId = pushType;
    }

    public String getPsid() {
        return psid;
    }

    public void setPsid(String psid) {
        this.psid = psid;
    }

    /** Same value as getPsid: the PSID this request registers. */
    public String getCurrentPsid() {
        return psid;
    }

    /** Same value as setPsid. */
    public void setNewPsid(String newPsid) {
        this.psid = newPsid;
    }

    /** Same value as setPsid: an FCM/GCM registration id is the PSID of that push system. */
    public void setRegistrationId(String registrationId) {
        this.psid = registrationId;
    }

    /** The PSID stored on the device before this request. */
    public void setOldPsid(String oldPsid) {
        this.oldPsid = oldPsid;
    }

    /** Same value as setOldPsid. */
    public void setLocalPsid(String localPsid) {
        this.oldPsid = localPsid;
    }

    /** The APP_ID sent to the server; the package (project) name when no app id was set. */
    public String getAppId() {
        return (appId == null || appId.length() == 0) ? packageName : appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getReceiverServerUrl() {
        return receiverServerUrl;
    }

    public void setReceiverServerUrl(String receiverServerUrl) {
        this.receiverServerUrl = receiverServerUrl;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setPolicy(String policy) {
        this.policy = policy;
    }

    public void setCustomerCode(String customerCode) {
        this.customerCode = customerCode;
    }
}

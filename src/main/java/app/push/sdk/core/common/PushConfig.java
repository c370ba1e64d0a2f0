package app.push.sdk.core.common;

import java.io.Serializable;

/**
 * Push settings read from the asset res/Manifest.xml by PushHandler.loadConfig. It travels with
 * the START_PUSHSERVICE intent, so it is Serializable.
 */
public class PushConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    /** "UPNS", "UPNC" (UPNS with data encryption) or "GCM". */
    private String pushType;
    /** The android-push-type as written: "UPNS", "GCM" or "ALL". */
    private String propertyPushType;
    private String securityIndexes;
    private boolean securityEnabled;
    private boolean fileLog;
    private boolean allowGuest = true;
    private boolean dataEncryption;
    private String page = "";
    private String receiverServerUrl;
    private String logServerUrl;
    private String receiverTimeout;
    private String deviceType = "mobile";
    private String version = "4.0";
    private String customerCode = "";
    private String policy = "user";
    private String fcmSenderId;
    private boolean usePermission;
    private String agentServiceType;
    private String agentApkName;
    private String agentPackageName;
    private String agentClassPath;
    private String restartInterval;
    private String receiveConfirmType;
    /** "inapp": the app holds its own push connection; "agent": a separate agent app does. */
    private String appType = "inapp";
    private String appId;
    private String appSecret;

    public String getPushType() {
        return pushType;
    }

    public void setPushType(String pushType) {
        this.pushType = pushType;
    }

    /** Same value as getPushType: the type stored as API_TYPE. */
    public String getApiType() {
        return pushType;
    }

    public String getPropertyPushType() {
        return propertyPushType;
    }

    public void setPropertyPushType(String propertyPushType) {
        this.propertyPushType = propertyPushType;
    }

    /** Same value as getPropertyPushType ("ALL" when both push systems are used). */
    public String getPushMode() {
        return propertyPushType;
    }

    /** Same value as getPropertyPushType ("ALL" when both push systems are used). */
    public String getServerType() {
        return propertyPushType;
    }

    public String getSecurityIndexes() {
        return securityIndexes;
    }

    public void setSecurityIndexes(String securityIndexes) {
        this.securityIndexes = securityIndexes;
    }

    public void setSecurityEnabled(boolean securityEnabled) {
        this.securityEnabled = securityEnabled;
    }

    public boolean isFileLog() {
        return fileLog;
    }

    public void setFileLog(boolean fileLog) {
        this.fileLog = fileLog;
    }

    /** Same value as isFileLog. */
    public boolean isLogEnabled() {
        return fileLog;
    }

    public boolean isAllowGuest() {
        return allowGuest;
    }

    public void setAllowGuest(boolean allowGuest) {
        this.allowGuest = allowGuest;
    }

    public boolean isDataEncryption() {
        return dataEncryption;
    }

    public void setDataEncryption(boolean dataEncryption) {
        this.dataEncryption = dataEncryption;
    }

    public void setPage(String page) {
        this.page = page;
    }

    /** The page a notification opens (the receiver's page tag); empty for none. */
    public String getTargetUrl() {
        return page;
    }

    public String getReceiverServerUrl() {
        return receiverServerUrl;
    }

    public void setReceiverServerUrl(String receiverServerUrl) {
        this.receiverServerUrl = receiverServerUrl;
    }

    public void setLogServerUrl(String logServerUrl) {
        this.logServerUrl = logServerUrl;
    }

    public void setReceiverTimeout(String receiverTimeout) {
        this.receiverTimeout = receiverTimeout;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    /** Same value as getDeviceType: how the device id is made ("mobile", "mobile_old", "stb"). */
    public String getDeviceIdType() {
        return deviceType;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getCustomerCode() {
        return customerCode;
    }

    public void setCustomerCode(String customerCode) {
        this.customerCode = customerCode;
    }

    public String getPolicy() {
        return policy;
    }

    public void setPolicy(String policy) {
        this.policy = policy;
    }

    /** Same value as getPolicy ("user" or "device"). */
    public String getRegistrationMode() {
        return policy;
    }

    /** Same value as getPolicy ("user" or "device"). */
    public String getServerPolicy() {
        return policy;
    }

    public String getFcmSenderId() {
        return fcmSenderId;
    }

    public void setFcmSenderId(String fcmSenderId) {
        this.fcmSenderId = fcmSenderId;
    }

    public boolean isUsePermission() {
        return usePermission;
    }

    public void setUsePermission(boolean usePermission) {
        this.usePermission = usePermission;
    }

    public String getAgentServiceType() {
        return agentServiceType;
    }

    public void setAgentServiceType(String agentServiceType) {
        this.agentServiceType = agentServiceType;
    }

    public void setAgentApkName(String agentApkName) {
        this.agentApkName = agentApkName;
    }

    public String getAgentPackageName() {
        return agentPackageName;
    }

    public void setAgentPackageName(String agentPackageName) {
        this.agentPackageName = agentPackageName;
    }

    public void setAgentClassPath(String agentClassPath) {
        this.agentClassPath = agentClassPath;
    }

    public String getRestartInterval() {
        return restartInterval;
    }

    public void setRestartInterval(String restartInterval) {
        this.restartInterval = restartInterval;
    }

    public String getReceiveConfirmType() {
        return receiveConfirmType;
    }

    public void setReceiveConfirmType(String receiveConfirmType) {
        this.receiveConfirmType = receiveConfirmType;
    }

    public String getAppType() {
        return appType;
    }

    /** Null until set; RegistrationInfo and DataMessage then send their package name instead. */
    public String getAppId() {
        return appId;
    }

    public String getAppSecret() {
        return appSecret;
    }
}

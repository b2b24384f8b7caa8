/*
 * Stand-in for the game platform's SDK, which can't be had here: the sign-in answer ("1000"
 * success, "1006" already signed in, "1101" back key, anything else a failure).
 */
package com.pritalio.platform.login.comm.bean;

public class LoginParameters {

    private String code;
    private String userId;
    private String sign;
    private String timestamp;
    private String emailMsn;
    private String region;
    private String fbId;
    private String thirdPlateId;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getEmailMsn() {
        return emailMsn;
    }

    public void setEmailMsn(String emailMsn) {
        this.emailMsn = emailMsn;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getFbId() {
        return fbId;
    }

    public void setFbId(String fbId) {
        this.fbId = fbId;
    }

    public String getThirdPlateId() {
        return thirdPlateId;
    }

    public void setThirdPlateId(String thirdPlateId) {
        this.thirdPlateId = thirdPlateId;
    }
}

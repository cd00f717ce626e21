package com.zaltaza.camera.smile.user;

/**
 * What the user actions decide on: the user's state and the remote config values.
 */
public class UserActionModel {
    public boolean isOnline;
    public boolean isPrefAdsOn;
    public boolean isRateShown;
    public boolean isPaymentShown;
    public long userClickCount;
    public long timeOfPreviousUserAction;
    public long remoteConfigClickCountBeforeShowAds;
    public long remoteConfigClickCountBeforeShowRate;
    public long remoteConfigMinTimeSecBetweenMessage;
    public long remoteConfigHoursBeforeShowRate;
    public long timeOfInstallation;
}

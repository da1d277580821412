/*
 * Holds a charging session's state as mapped from JSON by Gson, with the start and end times bound
 * to snake_case keys, and exposes it only through getters. getAsSession turns the snapshot into a
 * Session through Session.fromSessionState.
 */
package com.syvarex.android.polyfazer.model.location;

import com.google.gson.annotations.SerializedName;
import com.syvarex.android.polyfazer.model.Session;

import java.util.Date;

public class SessionState {
    @SerializedName("end_datetime")
    private Date endDatetime;
    @SerializedName("start_datetime")
    private Date startDateTime;
    private Session.Status status;
    private float kwh;
    private String currency;
    private Session.PolyfazerState polyfazerState;
    private int sessionID;
    private int userID;

    /**
     * Returns sessionID under the name getId.
     */
    public int getId(){
        return sessionID;
    }

    public int getUserID(){
        return userID;
    }

    public Session.Status getStatus() {
        return status;
    }

    public Session.PolyfazerState getPolyfazerState(){
        return polyfazerState;
    }

    public float getKwh() {
        return kwh;
    }

    public Date getStartDateTime() {
        return startDateTime;
    }

    public Date getEndDatetime() {
        return endDatetime;
    }

    public String getCurrency() {
        return currency;
    }

    /**
     * Each call builds a new Session, so changes to one result do not reach later calls.
     */
    public Session getAsSession(){
        Session session = new Session();
        session.fromSessionState(this);
        return session;
    }
}

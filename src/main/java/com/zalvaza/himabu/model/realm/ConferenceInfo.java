package com.zalvaza.himabu.model.realm;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

/**
 * A conference call, attached to a call post or a call message.
 */
public class ConferenceInfo extends RealmObject {

    private static final String CALL_TYPE_VIDEO = "vdo";

    @PrimaryKey
    private long id;
    private boolean active;
    /**
     * Sent by the API; not stored.
     */
    @Ignore
    private boolean isFull;
    private int conferenceCallUsersCount;
    /**
     * The participants the API lists (possibly fewer than the count); not stored.
     */
    @Ignore
    private RealmList<User> conferenceCallUsers = new RealmList<>();
    /**
     * "vdo" for a video call; null or anything else is a voice call.
     */
    private String callType;
    private String server;

    public long getId() {
        return id;
    }

    public boolean getActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isFull() {
        return isFull;
    }

    /**
     * All participants, including those not listed in conferenceCallUsers.
     */
    public int getParticipantCount() {
        return conferenceCallUsersCount;
    }

    public RealmList<User> getConferenceCallUsers() {
        return conferenceCallUsers;
    }

    public String getCallType() {
        return callType;
    }

    public void setCallType(String callType) {
        this.callType = callType;
    }

    public boolean isVideo() {
        return CALL_TYPE_VIDEO.equals(callType);
    }

    public String getServer() {
        return server;
    }
}

package com.zalvaza.himabu.model.realm;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

/**
 * A chat room, one-to-one or group. For a one-to-one room, friend is the other member; for a group,
 * owner is the member who created it. userId is the logged-in user the room was stored for.
 */
public class ChatRoom extends RealmObject {

    @PrimaryKey
    private long id;
    private long userId;
    private long friendId;
    private long ownerId;
    private String name;
    private String icon;
    private String iconThumbnail;
    private boolean isGroup;
    private Friend owner;
    private Friend friend;
    private RealmList<Friend> members = new RealmList<>();
    private String background;
    private int unreadCount;
    private long updatedAt;
    /**
     * Sent by the API with the room list; not stored.
     */
    @Ignore
    private Message lastMessage;

    public long getId() {
        return id;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public long getFriendId() {
        return friendId;
    }

    public void setFriendId(long friendId) {
        this.friendId = friendId;
    }

    public long getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(long ownerId) {
        this.ownerId = ownerId;
    }

    public String getName() {
        return name;
    }

    public String getIconThumbnail() {
        return iconThumbnail;
    }

    public boolean isGroup() {
        return isGroup;
    }

    public Friend getOwner() {
        return owner;
    }

    public Friend getFriend() {
        return friend;
    }

    public RealmList<Friend> getMembers() {
        return members;
    }

    /**
     * Null when the room uses the default background.
     */
    public String getBackground() {
        return background;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    /**
     * In seconds.
     */
    public long getUpdatedAt() {
        return updatedAt;
    }

    public Message getLastMessage() {
        return lastMessage;
    }

}

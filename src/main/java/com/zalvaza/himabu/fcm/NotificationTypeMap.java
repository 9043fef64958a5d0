/*
 * Holds five int tables, each indexed by NotificationType.ordinal() and each serving one switch,
 * that turn a notification type into that switch's own case label. All are sized from
 * NotificationType.values().length and filled once by the static initializer when the class first
 * loads, so a lookup by any constant's ordinal stays in range. Labels start at 1 in every table,
 * which leaves the array default 0 for types a table does not list, and those types reach no
 * labelled case. Numbers are local to one table: POST is 15, 1, 2 and 4 in the four tables that
 * list it.
 */
package com.zalvaza.himabu.fcm;

// Lookup tables from notification type ordinals to switch case labels, one per switch.
public final class NotificationTypeMap {
    /**
     * Widest table, with 31 labels; it is allocated at its declaration, which runs before the
     * static block below, so the writes there land in an existing array.
     */
    public static final int[] $SwitchMap$com$zalvaza$himabu$fcm$NotificationType = new int[NotificationType.values().length];
    /**
     * Blank final, assigned in the static block; it lists only POST, REPLY, INVITE_CALL and
     * REPOST, labelled 1 to 4.
     */
    public static final int[] $SwitchMap$com$zalvaza$himabu$fcm$NotificationType$;
    /**
     * Blank final for a switch over GROUP, GROUP_INFO and GROUP_REQUEST only.
     */
    public static final int[] $SwitchMap$com$zalvaza$himabu$fcm$NotificationType$$;
    /**
     * Blank final with 27 labels; it lists the same types as the first table except UNKNOWN, CALL,
     * MISSED_CALL and WEBRTC_CALL, which read 0 here.
     */
    public static final int[] $SwitchMap$com$zalvaza$himabu$fcm$NotificationType$$$;
    /**
     * Blank final with nine labels: REVIEW, WAKEUP, FOLLOW, POST, GROUP, MESSAGE and the three
     * LOCAL_ACTION types.
     */
    public static final int[] $SwitchMap$com$zalvaza$himabu$fcm$NotificationType$$$$;

    static {
        // Labels follow the order of these assignments, not the enum's order, so FOLLOW gets 1
        // whatever its ordinal is; reordering the enum changes only which slot each write lands
        // in.
        $SwitchMap$com$zalvaza$himabu$fcm$NotificationType[NotificationType.FOLLOW.ordinal()] = 1;
        $SwitchMap$com$zalvaza$himabu$fcm$NotificationType[NotificationType.FOLLOW_REQUEST.ordinal()] = 2;
        $SwitchMap$com$zalvaza$himabu$fcm$NotificationType[NotificationType.FOLLOW_ACCEPTED.ordinal()] = 3;
        $SwitchMap$com$zalvaza$himabu$fcm$NotificationType[NotificationType.ACTIVITY.ordinal()] = 4;
        $SwitchMap$com$zalvaza$himabu$fcm$NotificationType[NotificationType.ACTIVITY_IMPORTANT.ordinal()] = 5;
        $SwitchMap$com$zalvaza$himabu$fcm$NotificationType[NotificationType.FOOTPRINT.ordinal()] = 6;
        $SwitchMap$com$zalvaza$himabu$fcm$NotificationType[NotificationType.HIMA_FOLLOWER.ordinal()] = 7;
        $SwitchMap$com$zalvaza$himabu$fcm$NotificationType[NotificationType.REVIEW.ordinal()] = 8;
        $SwitchMap$com$zalvaza$himabu$fcm$NotificationType[NotificationType.ID_CARD_CHECK.ordinal()] = 9;
        $SwitchMap$com$zalvaza$himabu$fcm$NotificationType[NotificationType.MESSAGE.ordinal()] = 10;
        $SwitchMap$com$zalvaza$himabu$fcm$NotificationType[NotificationType.CALL.ordinal()] = 11;
        $SwitchMap$com$zalvaza$himabu$fcm$NotificationType[NotificationType.MISSED_CALL.ordinal()] = 12;
        $SwitchMap$com$zalvaza$himabu$fcm$NotificationType[NotificationType.INVITE_CALL.ordinal()] = 13;
        $SwitchMap$com$zalvaza$himabu$fcm$NotificationType[NotificationType.WEBRTC_CALL.ordinal()] = 14;
        $SwitchMap$com$zalvaza$himabu$fcm$NotificationType[NotificationType.POST.ordinal()] = 15;
        $SwitchMap$com$zalvaza$himabu$fcm$NotificationType[NotificationType.REPLY.ordinal()] = 16;
        $SwitchMap$com$zalvaza$himabu$fcm$NotificationType[NotificationType.LIKE.ordinal()] = 17;
        $SwitchMap$com$zalvaza$himabu$fcm$NotificationType[NotificationType.REPOST.ordinal()] = 18;
        $SwitchMap$com$zalvaza$himabu$fcm$NotificationType[NotificationType.GROUP.ordinal()] = 19;
        $SwitchMap$com$zalvaza$himabu$fcm$NotificationType[NotificationType.GROUP_MEMBER.ordinal()] = 20;
        $SwitchMap$com$zalvaza$himabu$fcm$NotificationType[NotificationType.GROUP_INFO.ordinal()] = 21;
        $SwitchMap$com$zalvaza$himabu$fcm$NotificationType[NotificationType.GROUP_REQUEST.ordinal()] = 22;
        // UNKNOWN gets a real label, 23, only in this first table; the other four tables leave it
        // at 0.
        $SwitchMap$com$zalvaza$himabu$fcm$NotificationType[NotificationType.UNKNOWN.ordinal()] = 23;
        $SwitchMap$com$zalvaza$himabu$fcm$NotificationType[NotificationType.WAKEUP.ordinal()] = 24;
        $SwitchMap$com$zalvaza$himabu$fcm$NotificationType[NotificationType.TIMELINE.ordinal()] = 25;
        $SwitchMap$com$zalvaza$himabu$fcm$NotificationType[NotificationType.GROUP_LIST.ordinal()] = 26;
        $SwitchMap$com$zalvaza$himabu$fcm$NotificationType[NotificationType.DISCOVER.ordinal()] = 27;
        $SwitchMap$com$zalvaza$himabu$fcm$NotificationType[NotificationType.VIP.ordinal()] = 28;
        $SwitchMap$com$zalvaza$himabu$fcm$NotificationType[NotificationType.LOCAL_ACTION_DISCOVER.ordinal()] = 29;
        $SwitchMap$com$zalvaza$himabu$fcm$NotificationType[NotificationType.LOCAL_ACTION_FOLLOWING_TIMELINE.ordinal()] = 30;
        // The first table ends here with labels running 1 to 31 without gaps.
        $SwitchMap$com$zalvaza$himabu$fcm$NotificationType[NotificationType.LOCAL_ACTION_GROUP.ordinal()] = 31;
        // Allocating here, just before its four writes, gives the blank final its one assignment;
        // a write placed above this line would not compile, because the field is not yet
        // definitely assigned.
        $SwitchMap$com$zalvaza$himabu$fcm$NotificationType$ = new int[NotificationType.values().length];
        // Worked lookup in this table: the slot at REPOST.ordinal() gives 4, while FOLLOW, which
        // is not listed, gives 0.
        $SwitchMap$com$zalvaza$himabu$fcm$NotificationType$[NotificationType.POST.ordinal()] = 1;
        $SwitchMap$com$zalvaza$himabu$fcm$NotificationType$[NotificationType.REPLY.ordinal()] = 2;
        $SwitchMap$com$zalvaza$himabu$fcm$NotificationType$[NotificationType.INVITE_CALL.ordinal()] = 3;
        $SwitchMap$com$zalvaza$himabu$fcm$NotificationType$[NotificationType.REPOST.ordinal()] = 4;
        // GROUP_MEMBER is left out of this table, so the switch reading it treats that type like
        // any other unlisted one.
        $SwitchMap$com$zalvaza$himabu$fcm$NotificationType$$ = new int[NotificationType.values().length];
        $SwitchMap$com$zalvaza$himabu$fcm$NotificationType$$[NotificationType.GROUP.ordinal()] = 1;
        $SwitchMap$com$zalvaza$himabu$fcm$NotificationType$$[NotificationType.GROUP_INFO.ordinal()] = 2;
        $SwitchMap$com$zalvaza$himabu$fcm$NotificationType$$[NotificationType.GROUP_REQUEST.ordinal()] = 3;
        // Numbering restarts at 1 and follows this block's own order, so REVIEW, labelled 8 in the
        // first table, is 1 here.
        $SwitchMap$com$zalvaza$himabu$fcm$NotificationType$$$ = new int[NotificationType.values().length];
        $SwitchMap$com$zalvaza$himabu$fcm$NotificationType$$$[NotificationType.REVIEW.ordinal()] = 1;
        $SwitchMap$com$zalvaza$himabu$fcm$NotificationType$$$[NotificationType.POST.ordinal()] = 2;
        $SwitchMap$com$zalvaza$himabu$fcm$NotificationType$$$[NotificationType.REPLY.ordinal()] = 3;
        $SwitchMap$com$zalvaza$himabu$fcm$NotificationType$$$[NotificationType.REPOST.ordinal()] = 4;
        $SwitchMap$com$zalvaza$himabu$fcm$NotificationType$$$[NotificationType.LIKE.ordinal()] = 5;
        $SwitchMap$com$zalvaza$himabu$fcm$NotificationType$$$[NotificationType.INVITE_CALL.ordinal()] = 6;
        $SwitchMap$com$zalvaza$himabu$fcm$NotificationType$$$[NotificationType.GROUP.ordinal()] = 7;
        $SwitchMap$com$zalvaza$himabu$fcm$NotificationType$$$[NotificationType.GROUP_MEMBER.ordinal()] = 8;
        $SwitchMap$com$zalvaza$himabu$fcm$NotificationType$$$[NotificationType.GROUP_INFO.ordinal()] = 9;
        $SwitchMap$com$zalvaza$himabu$fcm$NotificationType$$$[NotificationType.GROUP_REQUEST.ordinal()] = 10;
        $SwitchMap$com$zalvaza$himabu$fcm$NotificationType$$$[NotificationType.MESSAGE.ordinal()] = 11;
        $SwitchMap$com$zalvaza$himabu$fcm$NotificationType$$$[NotificationType.FOLLOW.ordinal()] = 12;
        $SwitchMap$com$zalvaza$himabu$fcm$NotificationType$$$[NotificationType.FOLLOW_REQUEST.ordinal()] = 13;
        $SwitchMap$com$zalvaza$himabu$fcm$NotificationType$$$[NotificationType.ACTIVITY.ordinal()] = 14;
        $SwitchMap$com$zalvaza$himabu$fcm$NotificationType$$$[NotificationType.FOLLOW_ACCEPTED.ordinal()] = 15;
        $SwitchMap$com$zalvaza$himabu$fcm$NotificationType$$$[NotificationType.ACTIVITY_IMPORTANT.ordinal()] = 16;
        $SwitchMap$com$zalvaza$himabu$fcm$NotificationType$$$[NotificationType.FOOTPRINT.ordinal()] = 17;
        $SwitchMap$com$zalvaza$himabu$fcm$NotificationType$$$[NotificationType.TIMELINE.ordinal()] = 18;
        $SwitchMap$com$zalvaza$himabu$fcm$NotificationType$$$[NotificationType.DISCOVER.ordinal()] = 19;
        $SwitchMap$com$zalvaza$himabu$fcm$NotificationType$$$[NotificationType.VIP.ordinal()] = 20;
        $SwitchMap$com$zalvaza$himabu$fcm$NotificationType$$$[NotificationType.GROUP_LIST.ordinal()] = 21;
        $SwitchMap$com$zalvaza$himabu$fcm$NotificationType$$$[NotificationType.LOCAL_ACTION_DISCOVER.ordinal()] = 22;
        $SwitchMap$com$zalvaza$himabu$fcm$NotificationType$$$[NotificationType.LOCAL_ACTION_FOLLOWING_TIMELINE.ordinal()] = 23;
        $SwitchMap$com$zalvaza$himabu$fcm$NotificationType$$$[NotificationType.WAKEUP.ordinal()] = 24;
        $SwitchMap$com$zalvaza$himabu$fcm$NotificationType$$$[NotificationType.LOCAL_ACTION_GROUP.ordinal()] = 25;
        $SwitchMap$com$zalvaza$himabu$fcm$NotificationType$$$[NotificationType.HIMA_FOLLOWER.ordinal()] = 26;
        $SwitchMap$com$zalvaza$himabu$fcm$NotificationType$$$[NotificationType.ID_CARD_CHECK.ordinal()] = 27;
        // In this last table REVIEW is again 1, but WAKEUP is 2 here against 24 in the previous
        // table, so a label has meaning only inside its own switch.
        $SwitchMap$com$zalvaza$himabu$fcm$NotificationType$$$$ = new int[NotificationType.values().length];
        $SwitchMap$com$zalvaza$himabu$fcm$NotificationType$$$$[NotificationType.REVIEW.ordinal()] = 1;
        $SwitchMap$com$zalvaza$himabu$fcm$NotificationType$$$$[NotificationType.WAKEUP.ordinal()] = 2;
        $SwitchMap$com$zalvaza$himabu$fcm$NotificationType$$$$[NotificationType.FOLLOW.ordinal()] = 3;
        $SwitchMap$com$zalvaza$himabu$fcm$NotificationType$$$$[NotificationType.POST.ordinal()] = 4;
        $SwitchMap$com$zalvaza$himabu$fcm$NotificationType$$$$[NotificationType.GROUP.ordinal()] = 5;
        $SwitchMap$com$zalvaza$himabu$fcm$NotificationType$$$$[NotificationType.MESSAGE.ordinal()] = 6;
        $SwitchMap$com$zalvaza$himabu$fcm$NotificationType$$$$[NotificationType.LOCAL_ACTION_DISCOVER.ordinal()] = 7;
        $SwitchMap$com$zalvaza$himabu$fcm$NotificationType$$$$[NotificationType.LOCAL_ACTION_FOLLOWING_TIMELINE.ordinal()] = 8;
        // LOCAL_ACTION_GROUP takes 9, the highest label in this table; any type not written above,
        // such as LIKE or REPLY, keeps 0.
        $SwitchMap$com$zalvaza$himabu$fcm$NotificationType$$$$[NotificationType.LOCAL_ACTION_GROUP.ordinal()] = 9;
    }
}

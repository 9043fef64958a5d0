/*
 * Lookup tables that turn enum constants into small case numbers, filled once when the class is
 * initialized. Each array is sized by its enum's values().length and indexed by ordinal(), so a
 * caller reads table[x.ordinal()] and branches on the result. Any constant not written below keeps
 * Java's default 0. Four tables cover Gender, SchoolType, LoginType and NotificationType.
 */
package com.zalvaza.himabu.analytic;

import com.zalvaza.himabu.account.AccountManager.LoginType;
import com.zalvaza.himabu.fcm.NotificationType;
import com.zalvaza.himabu.model.Gender;
import com.zalvaza.himabu.model.SchoolType;

public final class AnalyticsSwitchMap {
    /**
     * Created at its declaration, which runs before the static block, so the writes below find it
     * allocated; for example FEMALE reads back 2.
     */
    public static final int[] $SwitchMap$com$zalvaza$himabu$model$Gender = new int[Gender.values().length];
    public static final int[] $SwitchMap$com$zalvaza$himabu$model$SchoolType;
    public static final int[] $SwitchMap$com$zalvaza$himabu$auth$model$AuthProvider;
    public static final int[] $SwitchMap$com$zalvaza$himabu$fcm$NotificationType;

    static{
        $SwitchMap$com$zalvaza$himabu$model$Gender[Gender.MALE.ordinal()] = 1;
        $SwitchMap$com$zalvaza$himabu$model$Gender[Gender.FEMALE.ordinal()] = 2;
        $SwitchMap$com$zalvaza$himabu$model$Gender[Gender.NONE.ordinal()] = 3;
        // The other three arrays are blank finals, so each must be assigned here exactly once
        // before its entries are written.
        $SwitchMap$com$zalvaza$himabu$model$SchoolType = new int[SchoolType.values().length];
        $SwitchMap$com$zalvaza$himabu$model$SchoolType[SchoolType.JUNIOR_HIGH_SCHOOL.ordinal()] = 1;
        $SwitchMap$com$zalvaza$himabu$model$SchoolType[SchoolType.HIGH_SCHOOL.ordinal()] = 2;
        $SwitchMap$com$zalvaza$himabu$model$SchoolType[SchoolType.COLLEGE.ordinal()] = 3;
        $SwitchMap$com$zalvaza$himabu$model$SchoolType[SchoolType.UNIVERSITY.ordinal()] = 4;
        $SwitchMap$com$zalvaza$himabu$model$SchoolType[SchoolType.JUNIOR_COLLEGE.ordinal()] = 5;
        $SwitchMap$com$zalvaza$himabu$model$SchoolType[SchoolType.TECHNICAL_COLLEGE.ordinal()] = 6;
        $SwitchMap$com$zalvaza$himabu$model$SchoolType[SchoolType.FAILED_ENTRANCE_EXAM.ordinal()] = 7;
        $SwitchMap$com$zalvaza$himabu$model$SchoolType[SchoolType.NEET.ordinal()] = 8;
        $SwitchMap$com$zalvaza$himabu$auth$model$AuthProvider = new int[LoginType.values().length];
        $SwitchMap$com$zalvaza$himabu$auth$model$AuthProvider[LoginType.EMAIL.ordinal()] = 1;
        $SwitchMap$com$zalvaza$himabu$auth$model$AuthProvider[LoginType.TWITTER.ordinal()] = 2;
        $SwitchMap$com$zalvaza$himabu$auth$model$AuthProvider[LoginType.LINE.ordinal()] = 3;
        $SwitchMap$com$zalvaza$himabu$auth$model$AuthProvider[LoginType.UUID.ordinal()] = 4;
        $SwitchMap$com$zalvaza$himabu$fcm$NotificationType = new int[NotificationType.values().length];
        $SwitchMap$com$zalvaza$himabu$fcm$NotificationType[NotificationType.LIKE.ordinal()] = 1;
        $SwitchMap$com$zalvaza$himabu$fcm$NotificationType[NotificationType.FOLLOW.ordinal()] = 2;
        $SwitchMap$com$zalvaza$himabu$fcm$NotificationType[NotificationType.REPLY.ordinal()] = 3;
        $SwitchMap$com$zalvaza$himabu$fcm$NotificationType[NotificationType.REVIEW.ordinal()] = 4;
    }

}

/*
 * Groups four lookup tables, each an int array indexed by an enum ordinal and filled in one static
 * block in declaration order. Two cover SchoolGrade, one covers SchoolType and one covers
 * PhoneNumberCheckRequestsResponse.Status; a constant that a table does not list reads 0 and falls
 * to no case. The numbers belong to each table alone, so the same constant can map to different
 * numbers in different tables.
 */
package com.zalvaza.himabu.interactor;

import com.zalvaza.himabu.api.response.PhoneNumberCheckRequestsResponse;
import com.zalvaza.himabu.model.SchoolGrade;
import com.zalvaza.himabu.model.SchoolType;

/**
 * Switch lookup tables for school grades, school types and phone number check statuses.
 */
public final class SchoolGradeAndTypeMap {
    public static final int[] $SwitchMap$com$zalvaza$himabu$model$SchoolGrade = new int[SchoolGrade.values().length];
    public static final int[] $SwitchMap$com$zalvaza$himabu$model$SchoolGrade$;
    public static final int[] $SwitchMap$com$zalvaza$himabu$model$SchoolType;
    public static final int[] $SwitchMap$com$zalvaza$himabu$api$response$PhoneNumberCheckRequestsResponse$Status;

    static {
        $SwitchMap$com$zalvaza$himabu$model$SchoolGrade[SchoolGrade.JUNIOR.ordinal()] = 1;
        $SwitchMap$com$zalvaza$himabu$model$SchoolGrade[SchoolGrade.SENIOR.ordinal()] = 2;
        $SwitchMap$com$zalvaza$himabu$model$SchoolGrade[SchoolGrade.FIFTH_GRADER.ordinal()] = 3;
        $SwitchMap$com$zalvaza$himabu$model$SchoolGrade[SchoolGrade.SIXTH_GRADER.ordinal()] = 4;
        // The second grade table leaves out JUNIOR, so SENIOR, FIFTH_GRADER and SIXTH_GRADER shift
        // down to 1, 2 and 3, where the first table gives them 2, 3 and 4.
        $SwitchMap$com$zalvaza$himabu$model$SchoolGrade$ = new int[SchoolGrade.values().length];
        $SwitchMap$com$zalvaza$himabu$model$SchoolGrade$[SchoolGrade.SENIOR.ordinal()] = 1;
        $SwitchMap$com$zalvaza$himabu$model$SchoolGrade$[SchoolGrade.FIFTH_GRADER.ordinal()] = 2;
        $SwitchMap$com$zalvaza$himabu$model$SchoolGrade$[SchoolGrade.SIXTH_GRADER.ordinal()] = 3;
        // NONE and NEET are not listed here, so they read 0; FAILED_ENTRANCE_EXAM is 6 and
        // TECHNICAL_COLLEGE is 7, the reverse of their order in SchoolTypeMap.
        $SwitchMap$com$zalvaza$himabu$model$SchoolType = new int[SchoolType.values().length];
        $SwitchMap$com$zalvaza$himabu$model$SchoolType[SchoolType.JUNIOR_HIGH_SCHOOL.ordinal()] = 1;
        $SwitchMap$com$zalvaza$himabu$model$SchoolType[SchoolType.HIGH_SCHOOL.ordinal()] = 2;
        $SwitchMap$com$zalvaza$himabu$model$SchoolType[SchoolType.UNIVERSITY.ordinal()] = 3;
        $SwitchMap$com$zalvaza$himabu$model$SchoolType[SchoolType.COLLEGE.ordinal()] = 4;
        $SwitchMap$com$zalvaza$himabu$model$SchoolType[SchoolType.JUNIOR_COLLEGE.ordinal()] = 5;
        $SwitchMap$com$zalvaza$himabu$model$SchoolType[SchoolType.FAILED_ENTRANCE_EXAM.ordinal()] = 6;
        $SwitchMap$com$zalvaza$himabu$model$SchoolType[SchoolType.TECHNICAL_COLLEGE.ordinal()] = 7;
        // SUCCESS is 1 and PENDING is 2; any other status reads 0.
        $SwitchMap$com$zalvaza$himabu$api$response$PhoneNumberCheckRequestsResponse$Status = new int[PhoneNumberCheckRequestsResponse.Status.values().length];
        $SwitchMap$com$zalvaza$himabu$api$response$PhoneNumberCheckRequestsResponse$Status[PhoneNumberCheckRequestsResponse.Status.SUCCESS.ordinal()] = 1;
        $SwitchMap$com$zalvaza$himabu$api$response$PhoneNumberCheckRequestsResponse$Status[PhoneNumberCheckRequestsResponse.Status.PENDING.ordinal()] = 2;
    }
}

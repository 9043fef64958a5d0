/*
 * Lists the request codes used to tag navigation requests and match their results, and gives each
 * one an integer code.
 */
package com.zalvaza.himabu.navigation

enum class RequestCode {
    DEFAULT,
    POST_CREATE,
    POST_SHOW_SELECTED_IMAGES,
    POST_TAG_SEARCH,
    FIRST_POST_PROMOTE,
    CHAT_INVITE,
    LINE_CONNECT,
    LINE_LOGIN,
    REPORT_POST,
    REPORT_USER,
    REPORT_ROOM,
    REPORT_GROUP,
    REPORT_USER_SELECT,
    COVER_SEARCH,
    GROUP_UPDATE,
    GROUP_SHARE,
    GROUP_LEAVE,
    REVIEW_CREATE,
    REVIEW_DELETE,
    ID_CARD_CHECK_GUIDE,
    ID_CARD_CHECK_SUBMIT,
    ID_CARD_CHECK_SUPPORT_NO_BIRTHDATE,
    GET_IMAGE,
    GET_QR_IMAGE,
    GET_IMAGES,
    GET_IMAGE_FROM_CAMERA,
    GET_IMAGES_OR_VIDEO,
    YOUTUBE_PICK,
    SHARE_TWITTER,
    SHARE_LINE,
    PHONE_NUMBER_CHECK;

    /**
     * The code is the ordinal, so DEFAULT is 0, POST_CREATE is 1 and so on; inserting or
     * reordering constants shifts every later code.
     */
    val code = ordinal
}

/*
 * Runs a step-by-step identity check and sends the result to the server. The step list is picked
 * once from useSchoolType, and navigator holds the current step. isCheckable moves navigator back
 * one step and reset moves it forward one step, and both tell the view to redraw. submit first
 * checks its inputs. It then runs four calls in order: request a check, upload the card, create
 * the checking activity and reload the check request. On success it records the submit time and
 * count in prefs.
 */
package com.zalvaza.himabu.idcardcheck

import app.idcard.check.CardType
import app.idcard.check.IdCardCheckClient
import app.qr.util.TimeUtils
import com.zalvaza.himabu.AppPreferences
import com.zalvaza.himabu.account.AccountManager
import com.zalvaza.himabu.api.HimabuApi
import com.zalvaza.himabu.interactor.AccountRepository
import com.zalvaza.himabu.model.SchoolType
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import jp.bralevio.android.idcardcheck.api.response.IdCardCheckStatusResponse
import java.io.File
import java.util.Date

/**
 * useSchoolType picks both the step sequence and which submission call buildCheckRequest makes.
 */
class IdCardCheckPresenter(
        private val view: IdCardCheckSubmitContract.View,

        private val prefs: AppPreferences,

        private val userIdentityChecker: IdCardCheckClient,

        private val api: HimabuApi,

        private val userInteractor: AccountRepository,

        private val account: AccountManager,

        private val useSchoolType: Boolean
) : IdCardCheckSubmitContract.Presenter {
    /**
     * Pairs each SchoolType with the text label that submitStudentCard receives; schoolTypes keeps
     * this same order.
     */
    private val schoolTypeNames = listOf(
            SchoolType.JUNIOR_HIGH_SCHOOL to "中学",
            SchoolType.HIGH_SCHOOL to "高校",
            SchoolType.UNIVERSITY to "大学",
            SchoolType.COLLEGE to "専門学校",
            SchoolType.JUNIOR_COLLEGE to "短大",
            SchoolType.TECHNICAL_COLLEGE to "高専"
    )

    /**
     * Both flows start with CardPhoto and end with Confirm, so the starting navigator value is
     * always index 0 of whichever list is chosen.
     */
    private val steps = if (useSchoolType) {
        listOf(
                IdCardCheckStep.CardPhoto,
                IdCardCheckStep.CardIssueDate,
                IdCardCheckStep.BirthDate,
                IdCardCheckStep.SchoolType,
                IdCardCheckStep.Confirm
        )
    } else {
        listOf(
                IdCardCheckStep.CardPhoto,
                IdCardCheckStep.CardType,
                IdCardCheckStep.BirthDate,
                IdCardCheckStep.Confirm
        )
    }

    /**
     * Only set from elements of steps, so indexOf(navigator) is always a valid index.
     */
    override var navigator = IdCardCheckStep.CardPhoto
        private set

    override val schoolTypes = schoolTypeNames.map { it.first }

    // Student cards are listed first
    override val cardTypes: List<CardType> = CardType.values().sortedByDescending { it == CardType.StudentCard }

    /**
     * Moves back one step and returns whether it moved: in the school flow, BirthDate (index 2)
     * becomes CardIssueDate. At CardPhoto, getOrNull(-1) is null, so it returns false and the view
     * is not updated.
     */
    override fun isCheckable(): Boolean {
        val idx = steps.indexOf(navigator) - 1
        return steps.getOrNull(idx)?.also {
            navigator = it
            view.updateViews()
        } != null
    }

    /**
     * Moves forward one step: in the card flow, CardType (index 1) becomes BirthDate. At Confirm
     * the index is past the end, so nothing changes.
     */
    override fun reset() {
        val idx = steps.indexOf(navigator) + 1
        steps.getOrNull(idx)?.also {
            navigator = it
            view.updateViews()
        }
    }

    /**
     * Called while submit assembles its chain, so the user lookups here run before
     * requestIdCardCheck is subscribed; a missing user or uuid throws at that point.
     */
    private fun buildCheckRequest(file: File, date: Date, date2: Date?, cardType: CardType?, schoolType: SchoolType?): Single<IdCardCheckStatusResponse> {
        val user = account.currentUser!!
        val userId = user.uuid!!
        return if (useSchoolType) {
            // Any SchoolType from schoolTypes is found here; submit has already ensured schoolType
            // and date2 are non-null in this flow.
            val st = schoolTypeNames.firstOrNull { it.first == schoolType }!!
            userIdentityChecker.submitStudentCard(date, file, userId, st.second, date2!!)
        } else {
            userIdentityChecker.submitIdCard(cardType!!, date, file, userId)
        }
    }

    /**
     * Missing input returns silently, before any progress is shown. file and date are always
     * required; cardType is required only without school types; date2 and schoolType only with
     * them.
     */
    override fun submit(file: File?, date: Date?, date2: Date?, cardType: CardType?, schoolType: SchoolType?) {
        if (file == null || date == null) return
        if (cardType == null && !useSchoolType) return
        if (date2 == null && useSchoolType) return
        if (schoolType == null && useSchoolType) return

        // doFinally below hides this again on both success and error.
        view.showProgress()

        // Each call starts only after the previous one succeeds; a failure at any stage skips the
        // rest and goes to view::showError. The disposable is handed to the view.
        api.requestIdCardCheck(false)
                .andThen(buildCheckRequest(file, date, date2, cardType, schoolType))
                .flatMapCompletable { api.createIdCardCheckingActivity() }
                .andThen(userInteractor.getIdCardCheckRequest())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally { view.hideProgress() }
                .subscribe({
                    // Reached only after all four calls succeed.
                    prefs.lastIdCardCheckSubmitTime = TimeUtils.currentMillis()
                    prefs.idCardCheckSubmittedCount += 1
                    view.showSubmitted()
                }, view::showError)
                .apply { view.addDisposable(this) }
    }
}

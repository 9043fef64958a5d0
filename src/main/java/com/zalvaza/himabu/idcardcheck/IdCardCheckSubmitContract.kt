package com.zalvaza.himabu.idcardcheck

import com.zalvaza.himabu.base.ErrorHandler

/**
 * The id card submission screen: IdCardCheckSubmitActivity is the View and IdCardCheckPresenter
 * the Presenter, which walks the steps and sends the card.
 */
interface IdCardCheckSubmitContract {

    interface View : ErrorHandler {
        /**
         * Redraws the screen for the presenter's current step; called after every step change.
         */
        fun updateViews()

        fun showProgress()

        fun hideProgress()

        /**
         * Called once the card was sent and the check request was fetched again.
         */
        fun showSubmitted()
    }

    interface Presenter : IdCardCheckView
}

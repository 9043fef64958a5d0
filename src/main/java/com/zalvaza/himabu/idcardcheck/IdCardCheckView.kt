/*
 * Contract for an ID card check screen: it exposes a step navigator and the selectable card and
 * school types, and it accepts submissions.
 */
package com.zalvaza.himabu.idcardcheck

import app.idcard.check.CardType
import com.zalvaza.himabu.model.SchoolType
import java.io.File
import java.util.Date

interface IdCardCheckView {

    val navigator: IdCardCheckStep

    val cardTypes: List<CardType>

    val schoolTypes: List<SchoolType>

    fun reset()

    fun submit(file: File?, birthDate: Date?, entranceDate: Date?, cardType: CardType?, schoolType: SchoolType?)

    fun isCheckable(): Boolean
}

/*
 * Both methods pass their arguments unchanged to the AppUtils methods of the same name.
 */
package com.bravolor.util

/**
 * Card helpers for the card list; the work is done by AppUtils.
 */
object CardUtils {
    fun parseCardType(cardBrand: String?): CardType = AppUtils.parseCardType(cardBrand)

    fun maskCardNumber(cardNo: String?, type: CardType): String = AppUtils.maskCardNumber(cardNo, type)
}

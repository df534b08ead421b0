/*
 * AddCardActivity refuses a card whose brand maps to INVALID; every constant, INVALID included,
 * carries a drawable to show for it.
 */
package com.bravolor.util

import com.bravolor.user.R

/**
 * The card brands the app tells apart, with the icon of each.
 */
enum class CardType(val iconResId: Int) {
    VISA(R.drawable.ic_card_visa),
    MASTERCARD(R.drawable.ic_card_mastercard),
    DISCOVER(R.drawable.ic_card_discover),
    JCB(R.drawable.ic_card_jcb),
    AMEX(R.drawable.ic_card_amex),
    DINERS(R.drawable.ic_card_diners),
    INVALID(R.drawable.ic_card_invalid)
}

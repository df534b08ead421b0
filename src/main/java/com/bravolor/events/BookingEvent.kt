/*
 * Pairs an event type with an optional Bundle payload for bookings.
 */
package com.bravolor.events

import android.os.Bundle

data class BookingEvent(val type: EventType, val data: Bundle?)

/*
 * Kinds of change that BookingEvent and VehicleListEvent carry.
 */
package com.bravolor.events

enum class EventType {
    ADD, UPDATE, DELETE, DATA_CHANGED
}

/*
 * Pairs an event type with a required vehicle response payload.
 */
package com.bravolor.events

import com.network.model.VehicleResponseData

data class VehicleListEvent(val type: EventType, val data: VehicleResponseData)

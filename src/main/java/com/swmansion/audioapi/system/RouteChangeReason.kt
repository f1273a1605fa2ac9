/*
 * Holds the single route-change reason that the input router dispatches.
 */
package com.swmansion.audioapi.system

/** Why the audio route changed, as dispatched with AudioEvent.ROUTE_CHANGE. */
enum class RouteChangeReason {
  CONFIGURATION_CHANGE,
}

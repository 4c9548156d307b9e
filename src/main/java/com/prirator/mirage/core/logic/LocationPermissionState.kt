/*
 * Four location permission states: not determined, denied, when in use and always.
 */
package com.prirator.mirage.core.logic

enum class LocationPermissionState { NotDetermined, Denied, WhenInUse, Always }

/*
 * Ends the name step: the session stores the entered name, then the current profile's photo
 * decides the route, either setting the step to Photo or passing every permission, crew and
 * progress state unchanged to toPermissions.
 */
package com.prirator.mirage.ui.onboarding

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.prirator.mirage.AppServices
import kotlinx.coroutines.CoroutineScope

/**
 * Persists the name, then advances to Photo, or straight to permissions when a photo is
 * already set.
 */
internal suspend fun saveNameAndAdvance(
    services: AppServices,
    nameState: MutableState<String>,
    activity: Activity?,
    context: Context,
    locationSettledState: MutableState<Boolean>,
    notificationsDoneState: MutableState<Boolean>,
    batteryDoneState: MutableState<Boolean>,
    nearbyDoneState: MutableState<Boolean>,
    planState: MutableState<ArrayList<OnboardingStep>>,
    scope: CoroutineScope,
    workingState: MutableState<Boolean>,
    crewErrorState: MutableState<String?>,
    crewCountAtEntryState: MutableIntState,
    onFinish: () -> Unit,
    stepState: MutableState<OnboardingStep>,
    fixBarState: MutableState<Int>,
) {
    // Awaited before the profile is read, so if saving throws, the exception leaves this function
    // before any step changes.
    services.session.setName(nameState.value)
    val me = services.session.me.value
    // A null profile counts as having no photo and lands on Photo.
    if (me?.photoUrl != null) {
        toPermissions(
            services,
            activity,
            context,
            locationSettledState,
            notificationsDoneState,
            batteryDoneState,
            nearbyDoneState,
            planState,
            scope,
            workingState,
            crewErrorState,
            crewCountAtEntryState,
            onFinish,
            stepState,
            fixBarState,
        )
    } else {
        // Only the step state is written on this branch.
        stepState.value = OnboardingStep.Photo
    }
}

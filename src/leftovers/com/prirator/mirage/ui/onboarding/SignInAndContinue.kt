/*
 * Performs the sign-in step of onboarding and chooses the next step by writing stepState. The
 * state holders, scope and callbacks are only forwarded to toPermissions, so this parameter list
 * follows its signature.
 */
package com.prirator.mirage.ui.onboarding

import android.app.Activity
import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.prirator.mirage.AppServices

import kotlinx.coroutines.CoroutineScope

/**
 * Sign in with Google then continue: to the name step if the account has no
 * name, to the photo step if it has no photo yet, otherwise to permissions.
 */
private suspend fun signInAndContinue(
  context: Context,
  services: AppServices,
  nameState: MutableState<String>,
  stepState: MutableState<OnboardingStep>,
  activity: Activity,
  locationSettled: MutableState<Boolean>,
  notificationsDone: MutableState<Boolean>,
  batteryDone: MutableState<Boolean>,
  nearbyDone: MutableState<Boolean>,
  plan: MutableState<ArrayList<OnboardingStep>>,
  scope: CoroutineScope,
  working: MutableState<Boolean>,
  crewError: MutableState<String>,
  crewCountAtEntry: MutableIntState,
  onFinish: () -> Unit,
  fixBar: MutableState<Int>,
) {
  signInWithGoogle(context, services.session)
  // Reads the signed-in user only after signInWithGoogle returns; a null me counts as a blank name
  // and leads to the Name step.
  val me = services.session.me.value
  // Prefills the name field, using an empty string when no name is known.
  nameState.value = me?.name.orEmpty()
  if (!me?.name.isNullOrBlank()) {
    if (me?.photoUrl == null && !services.photoStepDone.value) {
      stepState.value = OnboardingStep.Photo
    } else {
      toPermissions(
        services, activity, context, locationSettled, notificationsDone,
        batteryDone, nearbyDone, plan, scope, working, crewError,
        crewCountAtEntry, onFinish, stepState, fixBar
      )
    }
  } else {
    stepState.value = OnboardingStep.Name
  }
}

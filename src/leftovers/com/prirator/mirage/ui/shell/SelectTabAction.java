/*
 * Packages MainShellKt.MainShell$select with five shell state holders as a one-argument Kotlin
 * function that takes a MirageTab. Callers go through the untyped Function1 entry, which casts the
 * argument and delegates to the typed invoke. That method forwards the captured holders plus the
 * chosen tab.
 */
package com.prirator.mirage.ui.shell;

import androidx.compose.runtime.MutableState;

import com.prirator.mirage.ui.schedule.ScheduleOpenRequest;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

/** Reference to MainShell's local {@code select}, bound to the shell's state. */
final class SelectTabAction extends FunctionReferenceImpl implements Function1 {
    final MutableState<String> focusStageId;
    final MutableState<ScheduleOpenRequest> scheduleOpen;
    final MutableState<String> stageFilterZoneId;
    final MutableState<String> lookingForYou;
    final MutableState<MirageTab> tab;

    SelectTabAction(MutableState<String> focusStageId, MutableState<ScheduleOpenRequest> scheduleOpen,
            MutableState<String> stageFilterZoneId, MutableState<String> lookingForYou,
            MutableState<MirageTab> tab) {
        // Arity 1 matches the single MirageTab parameter left after the five holders are bound.
        super(1, Intrinsics.Kotlin.class, "select",
                "MainShell$select(Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Lcom/prirator/mirage/ui/shell/MirageTab;)V",
                0);
        this.focusStageId = focusStageId;
        this.scheduleOpen = scheduleOpen;
        this.stageFilterZoneId = stageFilterZoneId;
        this.lookingForYou = lookingForYou;
        this.tab = tab;
    }

    @Override
    public Object invoke(Object selected) {
        invoke((MirageTab) selected);
        return Unit.INSTANCE;
    }

    /**
     * The captured holders come first and the tab last, in the order select declares its
     * parameters.
     */
    public final void invoke(MirageTab selected) {
        MainShellKt.MainShell$select(focusStageId, scheduleOpen, stageFilterZoneId, lookingForYou, tab, selected);
    }
}

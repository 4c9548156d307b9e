/*
 * Wraps a call to MainShellKt.CreateGroupSheet$create as a zero-argument Kotlin function object,
 * so it can be passed where a () -> Unit is expected. The constructor captures a coroutine scope,
 * the services and four state holders. Each invoke forwards them unchanged and in the same order,
 * then returns Unit.
 */
package com.prirator.mirage.ui.shell;

import androidx.compose.runtime.MutableState;

import com.prirator.mirage.AppServices;
import com.prirator.mirage.core.model.Group;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.coroutines.CoroutineScope;

/** Reference to CreateGroupSheet's local {@code create}, bound to the sheet's state. */
final class CreateGroupSheetAction extends FunctionReferenceImpl implements Function0 {
    final CoroutineScope scope;
    final MutableState<String> name;
    final MutableState<Boolean> creating;
    final MutableState<String> error;
    final AppServices services;
    final MutableState<Group> created;

    CreateGroupSheetAction(CoroutineScope scope, MutableState<String> name, MutableState<Boolean> creating,
            MutableState<String> error, AppServices services, MutableState<Group> created) {
        // Arity 0, together with the name and signature string, describes the referenced function
        // for reflection and for comparing references; none of it changes what invoke calls.
        super(0, Intrinsics.Kotlin.class, "create",
                "CreateGroupSheet$create(Lkotlinx/coroutines/CoroutineScope;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Lcom/prirator/mirage/AppServices;Landroidx/compose/runtime/MutableState;)V",
                0);
        this.scope = scope;
        this.name = name;
        this.creating = creating;
        this.error = error;
        this.services = services;
        this.created = created;
    }

    @Override
    public Object invoke() {
        // Every call passes the same captured holder objects, so repeated invokes read and write
        // shared state rather than a snapshot.
        MainShellKt.CreateGroupSheet$create(scope, name, creating, error, services, created);
        return Unit.INSTANCE;
    }
}

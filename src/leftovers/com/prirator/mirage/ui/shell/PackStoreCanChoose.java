/*
 * Turns a PackStore into a (String) -> Boolean, the shape that LinkOpening's canChoose parameter
 * takes, by calling canChoose on the bound store.
 */
package com.prirator.mirage.ui.shell;

import com.prirator.mirage.data.PackStore;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

/** Bound reference to {@link PackStore#canChoose(String)}. */
final class PackStoreCanChoose extends FunctionReferenceImpl implements Function1 {
    PackStoreCanChoose(Object store) {
        super(1, store, PackStore.class, "canChoose", "canChoose(Ljava/lang/String;)Z", 0);
    }

    public final Boolean invoke(String id) {
        return ((PackStore) receiver).canChoose(id);
    }

    /**
     * The untyped entry casts its argument to String and returns the typed result boxed as an
     * Object.
     */
    @Override
    public Object invoke(Object id) {
        return invoke((String) id);
    }
}

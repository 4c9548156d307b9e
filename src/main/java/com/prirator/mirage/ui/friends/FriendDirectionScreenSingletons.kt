package com.prirator.mirage.ui.friends

import androidx.compose.runtime.Composable

// Empty composable content used by the friend direction screen.
val friendDirectionEmptyContent: @Composable () -> Unit = {}

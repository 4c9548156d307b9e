package com.prirator.mirage.ui.friends

import androidx.compose.runtime.Composable

// Empty composable content used by the friend profile section.
val friendProfileEmptyContent: @Composable () -> Unit = {}

package com.prirator.mirage.core.model

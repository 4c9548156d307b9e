/*
 * Refreshes one gathering's packs from its id plus its pack and schedule revisions.
 */
package com.prirator.mirage

import com.prirator.mirage.core.model.Gathering

suspend fun AppServices.refreshPacks(gathering: Gathering) { packs.refresh(gathering.id, gathering.packRev, gathering.scheduleRev) }

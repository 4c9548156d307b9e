/*
 * Builds sheet rows either from explicit fields or by copying a Friend's id, name and photo.
 */
package com.prirator.mirage.ui.components

import com.prirator.mirage.data.Friend

/** A person row in a selection sheet. */
data class SheetPerson(val id: String, val name: String, val photoUrl: String?) {
  constructor(friend: Friend) : this(friend.id, friend.name, friend.photoUrl)
}

package com.prirator.mirage.ui.components

/** A selection sheet's [title] and the [people] to choose from. */
data class PeopleRequest(val title: String, val people: List<SheetPerson>)

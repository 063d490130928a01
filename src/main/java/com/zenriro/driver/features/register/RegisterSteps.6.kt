package com.zenriro.driver.features.register

import com.zenriro.driver.domain.RegisterDraft

// Helpers that update one employer's fields or remove an employer from the draft.

private fun updateCompanyName(model: RegisterModel, employer: RegisterDraft.Employer, v: String) =
    model.employer(employer.id) { it.copy(companyName = v) }

private fun updateStreet(model: RegisterModel, employer: RegisterDraft.Employer, v: String) =
    model.employer(employer.id) { it.copy(street = v) }

private fun updateCity(model: RegisterModel, employer: RegisterDraft.Employer, v: String) =
    model.employer(employer.id) { it.copy(city = v) }

private fun updateState(model: RegisterModel, employer: RegisterDraft.Employer, v: String) =
    model.employer(employer.id) { it.copy(state = v) }

private fun updateZip(model: RegisterModel, employer: RegisterDraft.Employer, v: String) =
    model.employer(employer.id) { it.copy(zip = v) }

private fun updatePhone(model: RegisterModel, employer: RegisterDraft.Employer, v: String) =
    model.employer(employer.id) { it.copy(phone = v) }

/**
 * As in the helpers above, only employer.id is read from the argument, so its other fields are
 * ignored.
 */
private fun updateCurrent(model: RegisterModel, employer: RegisterDraft.Employer, z: Boolean) =
    model.employer(employer.id) { it.copy(isCurrent = z) }

/**
 * Drops every entry whose id matches, so duplicate ids all go at once; an unknown id leaves the
 * list unchanged.
 */
private fun removeEmployer(model: RegisterModel, employer: RegisterDraft.Employer) =
    model.update { d -> d.copy(employment = d.employment.filterNot { it.id == employer.id }) }

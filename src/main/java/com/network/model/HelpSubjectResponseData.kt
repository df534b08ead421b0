/*
 * Pairs a help subject's id with its name; a null name shows as an empty entry.
 */
package com.network.model

import com.google.gson.annotations.SerializedName

/**
 * toString gives the name the subject spinner shows.
 */
data class HelpSubjectResponseData(
    @SerializedName("iHelpSubjectId") val helpSubjectId: Int? = null,
    @SerializedName("vHelpSubject") var helpSubjectName: String? = null
) {
    override fun toString(): String = helpSubjectName.orEmpty()
}

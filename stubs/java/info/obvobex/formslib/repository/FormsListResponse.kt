// Stand-in for the forms library's (info.obvobex.formslib, not served) answer to the forms list.
package info.obvobex.formslib.repository

import info.obvobex.formslib.models.FormDef

/** The answer of GET ajax/surveys.php?cmd=list (Api.fetchNormalForms). */
class FormsListResponse(val success: Boolean = false, val data: List<FormDef>? = null)

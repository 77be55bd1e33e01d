// Stand-in for the forms library's (info.obvobex.formslib, not served) repository: the forms the
// Application supplies (FormsModule) and where a filled form is kept until it is sent.
package info.obvobex.formslib.repository

import info.obvobex.formslib.models.FormDef
import info.obvobex.formslib.models.FormSummaryDAO
import kotlinx.coroutines.flow.Flow

interface FormsModule {
    val formsRepository: FormsRepository
}

interface FormsRepository {
    fun getForms(): List<FormSummaryDAO>
    fun getSimplifiedFormsDefinitionsByIds(ids: List<Long>): Flow<List<FormSummaryDAO>>
    fun getFormsByServerIds(ids: List<Long>): List<FormSummaryDAO>
    fun getFormDef(serverId: Long): FormDef?

    /**
     * Keeps the responses (as FormActivity2 returns them) of a form filled for a job, replacing the
     * draft with pendingFormId if there is one; the id it is kept under, or -1 when it could not be kept.
     */
    fun storeResponse(pendingFormId: Long, formId: Long, formName: String, responses: String, timestamp: Long, jobLocalId: Long): Long
}

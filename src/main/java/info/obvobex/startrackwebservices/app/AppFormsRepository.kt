package info.obvobex.startrackwebservices.app

import info.obvobex.formslib.models.FormDef
import info.obvobex.formslib.models.FormSummaryDAO
import info.obvobex.formslib.repository.FormsRepository
import info.obvobex.startrackwebservices.db.CompletedFormDao
import info.obvobex.startrackwebservices.db.CompletedFormEntity
import info.obvobex.startrackwebservices.db.PendingFormDao
import info.obvobex.startrackwebservices.db.PendingFormEntity
import info.obvobex.startrackwebservices.http.Api
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import timber.log.Timber

/**
 * The forms of the server (GET ajax/surveys.php?cmd=list) and the forms filled for jobs, kept in the
 * database: a filled form is a completed PendingFormEntity of the job and a CompletedFormEntity that the
 * job's completion then ties to its history event.
 */
class AppFormsRepository(
    private val api: () -> Api,
    private val pendingFormDao: PendingFormDao,
    private val completedFormDao: CompletedFormDao,
) : FormsRepository {
    /**
     * Fetches from the server on every call, with no cache; a null answer or null data gives no
     * forms.
     */
    private fun definitions(): List<FormDef> = api().fetchNormalForms()?.data ?: emptyList()

    override fun getForms(): List<FormSummaryDAO> = definitions().map { FormSummaryDAO(it.id, it.name) }

    /**
     * Cold: nothing is fetched until collected, and each collection fetches again.
     */
    override fun getSimplifiedFormsDefinitionsByIds(ids: List<Long>): Flow<List<FormSummaryDAO>> =
        flow { emit(getFormsByServerIds(ids)) }

    /**
     * Fetches every form, then keeps the listed ids; an id the server lacks is dropped.
     */
    override fun getFormsByServerIds(ids: List<Long>): List<FormSummaryDAO> = getForms().filter { it.serverID in ids }

    override fun getFormDef(serverId: Long): FormDef? = definitions().firstOrNull { it.id == serverId }

    override fun storeResponse(pendingFormId: Long, formId: Long, formName: String, responses: String, timestamp: Long, jobLocalId: Long): Long =
        try {
            // The id returned is the pending form's row id.
            val id = pendingFormDao.insert(
                PendingFormEntity(pendingFormId, timestamp, formId, formName, 0, responses, jobLocalId, null, timestamp, true, true)
            )
            // Not yet tied to a job or history event; the job's completion does that later.
            completedFormDao.insert(CompletedFormEntity(formId = formId, localJobId = null, historyEventId = null, sent = false))
            id
        } catch (e: Exception) {
            Timber.w(e, "Form not stored")
            -1
        }
}

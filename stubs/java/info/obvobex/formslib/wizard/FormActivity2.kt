// Stand-in for the forms library's (info.obvobex.formslib, not served) form screen: shows a form's
// questions, one text answer each, and returns the answers to the screen that opened it.
package info.obvobex.formslib.wizard

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import info.obvobex.formslib.models.ExternalPhone
import info.obvobex.formslib.models.FormDef

/**
 * Answers are kept as a JSON object of question id to text (extra_responses). Saving needs every
 * required question answered; it returns RESULT_OK with extra_form, id, name, extra_responses,
 * timestamp and extra_pending_form_id (0 for a form without a draft).
 */
class FormActivity2 : Activity() {
    private val gson = Gson()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val form = gson.fromJson(intent.getStringExtra(EXTRA_FORM_DEF), FormDef::class.java)
        title = form.name
        val phone = intent.getStringExtra(EXTRA_PHONE)
        val email = intent.getStringExtra(EXTRA_EMAIL)
        val previous: Map<String, String> = intent.getStringExtra(EXTRA_RESPONSES)
            ?.let { gson.fromJson(it, object : TypeToken<Map<String, String>>() {}.type) } ?: emptyMap()
        val content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 32, 32, 32) }
        val answers = form.questions.map { question ->
            content.addView(TextView(this).apply { text = if (question.required) "${question.text} *" else question.text })
            EditText(this).apply {
                setText(previous[question.id.toString()] ?: when (question.type) {
                    "phone" -> phone
                    "email" -> email
                    else -> null
                })
                content.addView(this)
            }
        }
        content.addView(Button(this).apply {
            text = getString(android.R.string.ok)
            setOnClickListener {
                val missing = form.questions.indices.filter { form.questions[it].required && answers[it].text.isBlank() }
                missing.forEach { answers[it].error = "Required" }
                if (missing.isEmpty()) {
                    val responses = form.questions.indices.associate { form.questions[it].id.toString() to answers[it].text.toString() }
                    setResult(RESULT_OK, Intent()
                        .putExtra("extra_form", true)
                        .putExtra("id", form.id)
                        .putExtra("name", form.name)
                        .putExtra("extra_responses", gson.toJson(responses))
                        .putExtra("timestamp", System.currentTimeMillis())
                        .putExtra("extra_pending_form_id", intent.getLongExtra(EXTRA_PENDING_FORM_ID, 0)))
                    finish()
                }
            }
        })
        setContentView(ScrollView(this).apply { addView(content) })
    }

    companion object {
        private const val EXTRA_FORM_DEF = "form_def"
        private const val EXTRA_PHONE = "prefilled_phone"
        private const val EXTRA_EMAIL = "prefilled_email"
        private const val EXTRA_RESPONSES = "responses"
        private const val EXTRA_PENDING_FORM_ID = "pending_form_id"
        const val EXTRA_JOB_ID = "job_id"
        const val EXTRA_LOCATION = "location"
        const val EXTRA_PAGE = "page"

        fun intent(
            context: Context,
            form: FormDef,
            deviceLocation: Location,
            preFilledPhone: ExternalPhone?,
            preFilledEmail: String?,
            preFilledJobId: Long?,
            overridingPageResponses: String?,
            overridingCurrentPage: Int?,
            pendingFormId: Long?,
        ): Intent = Intent(context, FormActivity2::class.java)
            .putExtra(EXTRA_FORM_DEF, Gson().toJson(form))
            .putExtra(EXTRA_LOCATION, deviceLocation)
            .putExtra(EXTRA_PHONE, preFilledPhone?.phone)
            .putExtra(EXTRA_EMAIL, preFilledEmail)
            .putExtra(EXTRA_JOB_ID, preFilledJobId ?: 0L)
            .putExtra(EXTRA_RESPONSES, overridingPageResponses)
            .putExtra(EXTRA_PAGE, overridingCurrentPage ?: 0)
            .putExtra(EXTRA_PENDING_FORM_ID, pendingFormId ?: 0L)
    }
}

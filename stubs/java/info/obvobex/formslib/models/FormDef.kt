// Stand-in for the forms library's (info.obvobex.formslib, not served) form definition and the phone a
// form may be prefilled with.
package info.obvobex.formslib.models

/**
 * A form of the server (an entry of GET ajax/surveys.php?cmd=list): its questions, each answered with
 * text; a question of type "phone" or "email" can be prefilled, a required one must be answered.
 */
data class FormDef(val id: Long, val name: String, val questions: List<Question> = emptyList()) {
    data class Question(val id: Long, val text: String, val type: String? = null, val required: Boolean = false)
}

/** A phone number a form offers for its phone questions, with what it is (e.g. "Contact number"). */
data class ExternalPhone(val label: String, val phone: String)

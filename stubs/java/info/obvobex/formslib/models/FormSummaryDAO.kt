// Stand-in for the forms library's (info.obvobex.formslib, not served) summary of a form; only what the
// jobs repository reads: the form's server id.
package info.obvobex.formslib.models

open class FormSummaryDAO(val serverID: Long)

// Stand-in for the forms library's (info.obvobex.formslib, not served) summary of a form: its server id
// and name.
package info.obvobex.formslib.models

open class FormSummaryDAO(val serverID: Long, val name: String = "")

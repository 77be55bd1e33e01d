// Stand-in for the forms library's (info.obvobex.formslib, not served) answer to the forms list; nothing in the app reads its members yet.
package info.obvobex.formslib.repository

/** The answer of GET ajax/surveys.php?cmd=list (Api.fetchNormalForms). */
class FormsListResponse

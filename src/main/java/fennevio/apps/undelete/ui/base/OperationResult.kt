/*
 * What a scan returns: whether it succeeded, a message and a retry flag.
 */
package fennevio.apps.undelete.ui.base

class OperationResult(val success: Boolean, val message: String, val retry: Boolean)

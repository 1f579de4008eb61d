/*
 * Package-private enum of five result constants for a login or access check.
 */
package com.zalsano.nextel.tasks;

enum GoToModuleCheckResult {
	NEED_EXTERNAL_LOGIN,
	NEED_LOCAL_LOGIN,
	LOGGED_IN,
	PUBLIC,
	ERROR
}

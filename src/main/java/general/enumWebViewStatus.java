/*
 * Lists four web view states: undefined, splash window, connectivity issues and OK.
 */
package general;

public enum enumWebViewStatus {
	UNDEFINED, SPLASH_WINDOW, CONNECTIVITY_ISSUES, OK
}

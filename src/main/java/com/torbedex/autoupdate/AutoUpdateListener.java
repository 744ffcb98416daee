/*
 * Callbacks for name/value attribute lines from the update file and for dialog button presses.
 */
package com.torbedex.autoupdate;

public interface AutoUpdateListener {
	
	public enum DialogButton {
	    YES, NO, SKIP, NEVER
	  }
	
	public void OnAttributeSet(String name, String value);
	public void OnDialogClick(DialogButton button);
}

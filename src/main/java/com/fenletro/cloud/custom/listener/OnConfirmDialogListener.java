/*
 * A callback pair for confirm dialogs; the id tells which dialog answered when one listener serves
 * several.
 */
package com.fenletro.cloud.custom.listener;

/**
 * Hears which button of a confirm dialog was pressed, with the dialog's id.
 */
public interface OnConfirmDialogListener {
	void positive(int id);

	void negative(int id);
}

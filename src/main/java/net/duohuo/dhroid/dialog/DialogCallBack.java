package net.duohuo.dhroid.dialog;

/**
 * Answer of a dialog: a DialogInterface button constant, or the index of the chosen item.
 */
public interface DialogCallBack {
	void onClick(int what);
}

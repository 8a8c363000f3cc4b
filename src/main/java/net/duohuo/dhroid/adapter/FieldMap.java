package net.duohuo.dhroid.adapter;

import android.view.View;

/**
 * Binds a row field to a view id; override fix to change the value before it is shown.
 */
public class FieldMap {
	String key;
	int refId;
	String tag;

	public FieldMap(String key, int refId) {
		this(key, refId, null);
	}

	FieldMap(String key, int refId, String tag) {
		this.key = key;
		this.refId = refId;
		this.tag = tag;
	}

	/** o is the field's value, jo the whole row. */
	public Object fix(View itemV, Integer position, Object o, Object jo) {
		return o;
	}
}

// Stand-in for the staggered grid's column callback: a grid cell learns which column it is in.
package com.etsy.android.grid;

public interface ColumnAware {
	void onColumn(int column);
}

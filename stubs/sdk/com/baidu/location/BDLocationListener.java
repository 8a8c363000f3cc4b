// Stand-in for Baidu's location listener (the older SDK that still has onReceivePoi).
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);

	void onReceivePoi(BDLocation location);
}

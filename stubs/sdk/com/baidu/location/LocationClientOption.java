// Stand-in for Baidu's location options: accepted, the stand-in fix does not depend on them.
package com.baidu.location;

public class LocationClientOption {
	public void setOpenGps(boolean openGps) {
	}

	public void setCoorType(String coorType) {
	}

	public void setScanSpan(int scanSpan) {
	}

	public void setIsNeedAddress(boolean isNeedAddress) {
	}
}

package net.duohuo.dhroid.adapter;

import net.duohuo.dhroid.net.Response;

/**
 * An adapter whose rows load page by page; list views drive it through these calls.
 */
public interface INetAdapter {
	String getTag();

	Boolean hasMore();

	void refresh();

	void removeOnLoadSuccess(LoadSuccessCallBack loadSuccessCallBack);

	void setOnLoadSuccess(LoadSuccessCallBack loadSuccessCallBack);

	void showNext();

	void showNextInDialog();

	/** Called on the UI thread after a successful load has been added to the rows. */
	public interface LoadSuccessCallBack {
		void callBack(Response response);
	}
}

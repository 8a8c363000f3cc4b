package net.duohuo.dhroid;

/**
 * Framework settings, assigned by the application at start.
 */
public class Const {
	/** Name of the page-number parameter NetJSONAdapter sends. */
	public static String netadapter_page_no = "p";
	/** Name of the page-size parameter NetJSONAdapter sends. */
	public static String netadapter_step = "step";
	public static int netadapter_step_default = 20;
	/** Item key of the paging timeline. */
	public static String netadapter_json_timeline = "pubdate";
	/** Root key of the response data. */
	public static String response_data = "data";
	public static int DATABASE_VERSION = 1;
	public static int net_pool_size = 10;
	public static boolean net_error_try = false;
	/** Packages whose classes Ioc makes on demand. */
	public static String[] ioc_instal_pkg = new String[0];
}

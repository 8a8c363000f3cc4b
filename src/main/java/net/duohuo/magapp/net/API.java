/*
 * Holds the server endpoint URLs, each formed from basePre plus an action name and grouped into
 * nested classes by feature. It also holds event names for the event bus and a helper that turns
 * relative paths into absolute URLs.
 */
package net.duohuo.magapp.net;

import android.text.TextUtils;

public class API {
	
	/**
	 * Ends with a slash, so every action name is appended with no separator. Since it and the
	 * suffixes are constant strings, each field below is a compile-time constant that is inlined
	 * into callers, and changing the prefix needs callers recompiled.
	 */
	public static final String basePre = "http://a.forum.example/";
	public static final String build = "3.1.0";
	
	public static class Global {
		public final static String uploadVoice = basePre + "mv3_attachment_uploadatt";
		public final static String uploadPic = basePre + "mv3_attachment_uploadpictrue";
		public final static String userreport = basePre + "mv3_index_userreport";
		public final static String mobilecode = basePre + "mv3_index_mobilecode";
		public final static String mobilecodeactive = basePre + "mv3_index_mobilecodeactive";
		public final static String bindphone = basePre + "mv3_index_bindphone";
		public final static String killsystmemsg = basePre + "mv3_user_killsystmemsg";
		
	
		public final static String sharecallback = basePre + "mv3_index_sharecallback";

			
		public final static String config = basePre+"mv3_index_config";
		/**
		 * Unlike the constants, this value is built on each call.
		 */
		public static String getAppAction(){
			return basePre+"mv3_index_appaction";
		}
		/**
		 * Points at the updateconfig action; the field's spelling is what callers use.
		 */
		public final static String upldatecheck= basePre+"mv3_index_updateconfig";
	}
	
	/**
	 * Account, profile, follow, message, chat and third-party login endpoints.
	 */
	public static class User {
		
		public static final String login = basePre + "mv3_user_login";

		public static final String info = basePre+"mv3_user_info";
		public static final String edit = basePre+"mv3_user_edit";
		public static final String regist = basePre+"mv3_user_regist";
		public static final String uploadheadpic = basePre+"mv3_user_uploadheadpic";

		public static final String sysmsgs = basePre+"mv3_msg_remindlist";
		public static final String attentionlist = basePre+"mv3_user_attentionlist";
		public static final String fanslist = basePre+"mv3_user_fanslist";

		public static final String fansadd = basePre+"mv3_user_fansadd";
		public static final String fanscancel = basePre+"mv3_user_fanscancel";

		public static final String collect = basePre+"mv3_user_collect";
		public static final String collectdel = basePre+"mv3_user_collectdel";
		public static final String threadslist = basePre+"mv3_user_threadslist";
		
		public static final String nearlist = basePre+"mv3_user_nearlist";
		public static final String qqlogin = basePre+"mv3_user_qqsynclogin";
		public static final String wxlogin = basePre+"mv3_user_wxsynclogin";
		
		/**
		 * The URL targets the attentiondnamic action, not one named after the field.
		 */
		public static final String friendsharelist = basePre+"mv3_user_attentiondnamic";
		public static final String mycollect = basePre+"mv3_user_collectlist";
		public static final String visitlist = basePre+"mv3_user_visitlist";
		public static final String uploadface = basePre+"mv3_user_uploadfaceimg";

		
		public static final String user_qqsyncedit=basePre+"mv3_user_qqsyncedit";
		public static final String user_wxsyncedit=basePre+"mv3_user_wxsyncedit";
		
		public static final String chatindex = basePre+"mv3_user_chatindex";
		/**
		 * The value is the chatadd action; kefuchatlist below is the chatlist action.
		 */
		public static final String kefuchat = basePre+"mv3_user_chatadd";
		public static final String kefuchatlist = basePre+"mv3_user_chatlist";
		public static final String userdiscuss = basePre+"mv3_user_postslist";
		public static final String loadbyids = basePre+"mv3_user_detailbyid";
		
		public static final String detail = basePre + "mv3_user_detail";
		/**
		 * A User field whose URL is in the wshare group.
		 */
		public static final String sharelist = basePre+"mv3_wshare_contentuserlist";

		
	}
	
	public static class Info {
		public static final String info_index = basePre + "mv3_index_home";
		public static final String newslist = basePre + "mv3_cms_newslist";
	}
	
	public static class Mail {
		/**
		 * The URL is the cms mallhome action.
		 */
		public static final String mail_index = basePre + "mv3_cms_mallhome";
		public static final String mobile_user_exchange = basePre + "mv3_user_exchange";
		
		
		
	}
	
	public static class House{
		public static final String flaglist=basePre+"mv3_house_home";

		public static final String mapxflist=basePre+"mv3_house_mapxflist";

		public static final String xinfanglist=basePre+"mv3_house_xflist";
		public static final String tuanlist=basePre+"mv3_house_grouplist";
		public static final String cmslist=basePre+"mv3_house_cmslist";

	}
	
	public static class Share{
		public static final String comment = basePre + "mv3_wshare_comment";
		public static final String delcomment = basePre + "mv3_wshare_commentdel";
		public static final String commentlist = basePre + "mv3_wshare_commentlist";
		public static final String lablelist = basePre + "mv3_wshare_lablelist";
		/**
		 * Same URL as headerlist, so either name reaches the same action.
		 */
		public static final String indexnavi = basePre + "mv3_wshare_headerlist";
		public static final String headerlist = basePre + "mv3_wshare_headerlist";
		public static final String indexlist = basePre + "mv3_wshare_indexlist";
		public static final String add = basePre + "mv3_wshare_add";
		public static final String del = basePre + "mv3_wshare_del";
		public static final String contentlist = basePre + "mv3_wshare_contentlist";
		public static final String applaud = basePre + "mv3_wshare_applaud";
		public static final String detailview = basePre + "mv3_wshare_view";
		public static final String contentnewlist = basePre + "mv3_wshare_contentnewlist";//新分享列表
		public static final String contenthotlist = basePre + "mv3_wshare_contenthotlist";//热门分享列表
		public static final String contentlabellist = basePre + "mv3_wshare_contentlabellist";//点击标签的
		
	}
	
	public static class Discuss{
		
		public static final String bbsadd=basePre+ "mv3_bbs_add";
		public static final String commentadd=basePre+ "mv3_bbs_commentadd";
		public static final String forumlist=basePre+ "mv3_bbs_forumlist";
		public static final String foruminfo=basePre+ "mv3_bbs_foruminfo";
		public static final String forumview=basePre + "mv3_bbs_forumview";
		public static final String follow=basePre + "mv3_bbs_follow";
		public static final String followlist=basePre + "mv3_bbs_followlist";
		public static final String forumindex=basePre + "mv3_bbs_forumindex";
		public static final String groupfollowlist=basePre + "mv3_bbs_groupfollowlist";
		public static final String grouplist = basePre + "mv3_bbs_grouplist";
		public static final String contentlist = basePre + "mv3_bbs_contentlist";
		public static final String helplist = basePre + "mv3_cms_helplist";
		/**
		 * Only a prefix, not a complete action; callers append the rest themselves.
		 */
		public static final String contentView = basePre + "bbs-";



		

		
		
	}
	
	public static class OtherList{
		public static final String dingcanlist = basePre+"mv3_cms_dingcanlist";
		public static final String picshowlist = basePre + "mv3_cms_picshowlist";
		public static final String expresslist = basePre+"mv3_cms_expresslist";
		public static final String activitylist = basePre +"mv3_cms_activitylist";
		public static final String grouplist = basePre +"mv3_cms_grouplist";
		public static final String servicelist = basePre+"mv3_cms_servicelist";
		public static final String serviceconfig = basePre+"mv3_cms_serviceconfig";
		public static final String takeoutlist=basePre+"mv3_cms_takeoutlist";

	}
	
	/**
	 * Plain event names rather than URLs; MyGolbalHander fires new_msg when the stored message
	 * count changes.
	 */
	public static class Event{
		public static final String share_new = "share_new";
		public static final String collect_del = "collect_del";
		public static final String logout_out = "logout_out";
		public static final String discuss_cat_change = "discuss_cat_change";
		public static final String new_msg = "new_msg";

	}
		
		
	public static String fixUrl(String url){
		if(TextUtils.isEmpty(url)){
			return "";
		}
		if(!url.startsWith("http://")&& !url.startsWith("https://")){
			if(url.startsWith("/")){
				url = "http://a.forum.example"+url;
			}else{
				url = "http://a.forum.example/"+url;
			}
		}
		return url;
	}
	
	
}

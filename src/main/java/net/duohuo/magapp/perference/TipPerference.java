/*
 * Boolean preference flags marking home-page, message-center and background indicators; all start
 * false.
 */
package net.duohuo.magapp.perference;

import net.duohuo.dhroid.util.Perference;

/**
 * TIP存储,用于判断首页的图标等
 */
public class TipPerference extends Perference {
    public boolean index = false;
    public boolean discussindex = false;
    public boolean showlist = false;
    /** 消息中心是否有未读 */
    public boolean msgindex = false;
    /** 背景图片是否有更新 */
    public boolean changebg = false;

}

// Stand-in for Umeng social's entity passed to listeners.
package com.umeng.socialize.bean;

public class SocializeEntity {
}

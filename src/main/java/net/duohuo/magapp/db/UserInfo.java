package net.duohuo.magapp.db;

/**
 * A cached user profile (DhDB row): id is the user id.
 */
public class UserInfo {
	String id;
	String name;
	String faceurl;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFaceurl() {
		return faceurl;
	}

	public void setFaceurl(String faceurl) {
		this.faceurl = faceurl;
	}
}

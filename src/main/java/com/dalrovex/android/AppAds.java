/*
 * Holds the content of one ad as plain strings: an image URL, a title, a description, a main and a
 * second link, and a link hint. Its text sizes and top margin are kept as strings too, so any
 * numeric parsing is left to the code that reads them.
 */
package com.dalrovex.android;

public class AppAds {
	/**
	 * All ten fields are package-private and start as null. Code in this package can therefore
	 * read or write them without the accessors, and each getter returns null until its setter has
	 * run.
	 */
	String imgurl,title,titlesize,desc,descsize,link,secondlink,linkhint,linksize,linkmargintop;

	public String getImgurl() {
		return imgurl;
	}

	public void setImgurl(String imgurl) {
		this.imgurl = imgurl;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitlesize() {
		return titlesize;
	}

	public void setTitlesize(String titlesize) {
		this.titlesize = titlesize;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getDescsize() {
		return descsize;
	}

	public void setDescsize(String descsize) {
		this.descsize = descsize;
	}

	public String getLink() {
		return link;
	}

	public String getSecondlink() {
		return secondlink;
	}

	public void setSecondlink(String secondlink) {
		this.secondlink = secondlink;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getLinkhint() {
		return linkhint;
	}

	public void setLinkhint(String linkhint) {
		this.linkhint = linkhint;
	}

	public String getLinksize() {
		return linksize;
	}

	public void setLinksize(String linksize) {
		this.linksize = linksize;
	}

	public String getLinkmarginTop() {
		return linkmargintop;
	}

	public void setLinkmarginTop(String linkmargintop) {
		this.linkmargintop = linkmargintop;
	}
}

/*
 * Carries a site id and a column id, both set together by the single constructor.
 */
package com.minonix.iportal.event;

public class SiteColumnChangeEvent 
{
	public long siteId;			//站点ID
	public long columnId;		//栏目ID
	
	public SiteColumnChangeEvent(long siteId, long columnId) {
		this.siteId = siteId;
		this.columnId = columnId;
	}
}

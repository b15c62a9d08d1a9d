/*
 * Holds a page number counted from 1 and a page size, 100 by default, for list queries; clone
 * builds a new instance from both fields, so it never throws CloneNotSupportedException.
 */
package com.peldatia.android.bandsdk.option;

/**
 * Page (from 1) and page size of a cached list.
 */
public class ListOption implements Cloneable {

	private int page = 1;
	private int pageSize = 100;

	public ListOption() {
	}

	public ListOption(int page, int pageSize) {
		this.page = page;
		this.pageSize = pageSize;
	}

	public int getPage() {
		return page;
	}

	public int getPageSize() {
		return pageSize;
	}

	@Override
	public Object clone() {
		return new ListOption(page, pageSize);
	}
}

package com.zalsano.nextel.adapters.sectionadapter;

/**
 * Items whose titles are equal share one section header, placed before the first such item.
 */
public interface Sectionizer<T> {

	/**
	 * @param data Data item
	 * @return Section title
	 */
	public String getSectionTitleForItem(T data);
}

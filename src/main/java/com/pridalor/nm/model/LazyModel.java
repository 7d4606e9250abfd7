package com.pridalor.nm.model;

/**
 * Paging and query state of the member list, read by MembersMessage. An id of -1 (the default)
 * asks for the list page described by search, filter, sort and startIndex; any other id asks for
 * that one member only.
 */
public class LazyModel {

	private int id = -1;
	private String search = "";
	/** A prospect state value as text; "" means no state filter. */
	private String filter = "";
	/** The sort option as the server numbers it (MemberSortType value + 1). */
	private int sort = Types.MemberSortType.MEMBER_SORT_LAST_NAME.getValue() + 1;
	/** The page to fetch, counted from 0. */
	private int startIndex = 0;

	public LazyModel() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getSearch() {
		return search;
	}

	public void setSearch(String search) {
		this.search = search;
	}

	public String getFilter() {
		return filter;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}

	public int getSort() {
		return sort;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}

	public int getStartIndex() {
		return startIndex;
	}

	public void setStartIndex(int startIndex) {
		this.startIndex = startIndex;
	}

	/**
	 * Starts the list over: back to the first page of the list query. Search, filter and sort
	 * stay, because they mirror what the list screen still shows in its search box and menu.
	 */
	public void clearModel() {
		id = -1;
		startIndex = 0;
	}
}

/*
 * Recursive category node: one CategoryInfo plus a list of child trees.
 */
package com.elvinex.waiws.bean;

import java.util.List;

public class CategoryTree {

	public CategoryInfo item;


	//子级标签
	public List<CategoryTree> subItems;
}

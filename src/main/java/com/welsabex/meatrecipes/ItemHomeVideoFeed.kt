/*
 * Holds six mutable String properties; as a plain class, instances compare by reference, not
 * content.
 */
package com.welsabex.meatrecipes

class ItemHomeVideoFeed(var storyurl:String, var storyimgurl:String, var storytitle:String, var storydesc:String, var auther:String, var autherimg:String)

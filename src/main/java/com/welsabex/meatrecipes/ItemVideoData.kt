/*
 * Has the same six String properties as ItemHomeVideoFeed but is a separate, unrelated type.
 */
package com.welsabex.meatrecipes

class ItemVideoData(var storyurl:String, var storyimgurl:String, var storytitle:String, var storydesc:String, var auther:String, var autherimg:String)

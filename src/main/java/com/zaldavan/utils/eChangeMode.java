/*
 * Direction selector for QiQiUtils.getStringWithChangeMode lookups.
 */
package com.zaldavan.utils;

public enum eChangeMode {
	PingYinToChinese,   //将汉语拼音转换成中文
	ChineseToPingYin,   //将中文转换成汉语拼音
}
